package com.dorteria.jyb.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImageUtil {
    // 压缩后的图片不超过 200KB
    private static final int MAX_SIZE = 200 * 1024;

    /**
     * The quality is lowered in steps of 10 until the image fits MAX_SIZE or reaches 10. The
     * format is a Bitmap.CompressFormat name such as "JPEG".
     */
    public static String compressImage(String path, String format) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.valueOf(format);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(compressFormat, quality, baos);
        while (baos.size() > MAX_SIZE && quality > 10) {
            baos.reset();
            quality -= 10;
            bitmap.compress(compressFormat, quality, baos);
        }
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }
}
