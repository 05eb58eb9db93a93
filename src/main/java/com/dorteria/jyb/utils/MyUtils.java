package com.dorteria.jyb.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.InetAddress;

public class MyUtils {
    // The portal's own server answers the ping
    private static final String PING_HOST = "portal.example";

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    // 判断网络是否真正可用: a host that can't be resolved or doesn't answer within 3 s means no
    public static boolean isNetPingUsable() {
        try {
            return InetAddress.getByName(PING_HOST).isReachable(3000);
        } catch (IOException e) {
            return false;
        }
    }
}
