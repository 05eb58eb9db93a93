/*
 * Robolectric tests for BlankWebViewActivity, each opening it through open() with a url extra.
 * They check that the page loads and that the share button shows only for the invitation page or a
 * link with share=true. They check that close calls blankWebViewFinish in the page and finishes
 * the activity. They check that each of three sharing buttons sends one request carrying the page
 * url, a fixed title and the received page title as its description. TestApp helpers read the last
 * loaded url and the last evaluated script from the shadowed web view.
 */
package com.dorteria.jyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlankWebViewActivityTest {
    private static final String INVITATION = "https://portal.example/front/yaoqinghanInfo?id=7";

    private static BlankWebViewActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlankWebViewActivity.class).putExtra("url", url);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views and page exist before any assertion.
        return Robolectric.buildActivity(BlankWebViewActivity.class, intent).setup().get();
    }

    @Test
    public void loadsItsUrlAndSharesOnlyInvitationsOrShareLinks() {
        BlankWebViewActivity activity = open(INVITATION);
        assertEquals(INVITATION, TestApp.page(activity).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.close).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.share).getVisibility());

        // Routing a plain news link returns false, hides share, and makes the link the fragment's
        // currentUrl. The same link with share=true shows share again.
        assertFalse(TestApp.route(activity, "https://portal.example/news"));
        assertEquals(View.GONE, activity.findViewById(R.id.share).getVisibility());
        assertEquals("https://portal.example/news", activity.getWebViewFragment().currentUrl);
        TestApp.route(activity, "https://portal.example/news?share=true");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.share).getVisibility());
    }

    @Test
    public void closeTellsThePageAndFinishes() {
        BlankWebViewActivity activity = open("https://portal.example/news");
        assertEquals(View.GONE, activity.findViewById(R.id.share).getVisibility());
        activity.findViewById(R.id.close).performClick();
        assertEquals("javascript:blankWebViewFinish()", TestApp.page(activity).getLastEvaluatedJavascript());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsThePageToEachWeChatScene() {
        BlankWebViewActivity activity = open(INVITATION);
        TestApp.page(activity).getWebChromeClient().onReceivedTitle(TestApp.innerView(activity), "邀请函");
        List<BaseReq> sent = new ArrayList<>();
        // A dynamic proxy replaces the sharing API. It records each sendReq argument and returns
        // true for boolean methods and null for all others, so sending needs no client app.
        activity.api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
            if (method.getName().equals("sendReq")) {
                sent.add((BaseReq) args[0]);
            }
            return method.getReturnType() == boolean.class ? true : null;
        });

        int[] buttons = {R.id.weichat, R.id.weichat_circle, R.id.weichat_fav};
        int[] scenes = {SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline, SendMessageToWX.Req.WXSceneFavorite};
        // Each round opens a new sheet from the share button and taps one button. It then checks
        // that the sheet closed and that the i-th recorded request has the matching scene, the
        // page url, the title, the received title as description and a non-empty thumbnail.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(R.id.share).performClick();
            Dialog sheet = ShadowDialog.getLatestDialog();
            sheet.findViewById(buttons[i]).performClick();
            assertFalse(sheet.isShowing());
            SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(i);
            assertEquals(scenes[i], req.scene);
            assertEquals(INVITATION, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            assertEquals("示例最新活动", req.message.title);
            assertEquals("邀请函", req.message.description);
            assertTrue(req.message.thumbData.length > 0);
        }

        // Cancel closes the sheet without sending, so the count stays at the three requests from
        // the loop.
        activity.findViewById(R.id.share).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.cancel).performClick();
        assertFalse(sheet.isShowing());
        assertEquals(3, sent.size());
    }
}
