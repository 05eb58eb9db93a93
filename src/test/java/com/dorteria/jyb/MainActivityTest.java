/*
 * Robolectric tests for MainActivity's start-up and key handling. A MainActivity built directly
 * shows a three-page introduction whose last page opens the web fragment. Launches through
 * TestApp.startHome load the portal home, or the bundled asset page when no network is active.
 * Back while loading shows a two-item exit sheet, and back on a loaded page first asks the page
 * through phoneBack. Returning to the foreground and a finished load with a cutout both call into
 * the page.
 */
package com.dorteria.jyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dorteria.jyb.notch.NotchUtil;
import com.dorteria.jyb.notch.i.OnCutoutListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstLaunchShowsIntroductionAndItsLastPageLeadsHome() {
        // The last-click time is static, so it is reset to 0 before the page taps below.
        TestApp.setLastClickTime(MainActivity.CheckDoubleClick.class, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Idling lets the posted start-up work build the introduction pager before it is read.
        TestApp.idle(200);
        ViewPager pager = activity.findViewById(R.id.page_view);
        assertEquals(3, pager.getAdapter().getCount());

        // A tap on the first page keeps the introduction fragment in place under tag f0.
        pager.getChildAt(0).performClick();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("f0") instanceof IntroductionFragment);

        pager.setCurrentItem(2, false);
        TestApp.idle(0);
        // ViewPager children are not kept in page order, so after the jump to item 2 the child
        // laid out furthest right is taken as the last page.
        View lastPage = pager.getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() > lastPage.getLeft()) {
                lastPage = pager.getChildAt(i);
            }
        }
        lastPage.performClick();
        TestApp.idle(0);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("f1") instanceof WebViewFragment);
        assertEquals("https://portal.example/app", TestApp.page(activity).getLastLoadedUrl());
    }

    @Test
    public void laterLaunchGoesStraightToWebPage() {
        MainActivity activity = TestApp.startHome().get();
        assertFalse(activity.isFirst);
        assertEquals("https://portal.example/app", TestApp.page(activity).getLastLoadedUrl());
    }

    @Test
    public void withoutNetworkLoadsBundledPage() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the activity load the bundled index.html asset in place of
        // the portal.
        shadowOf(manager).setActiveNetworkInfo(null);
        MainActivity activity = TestApp.startHome().get();
        assertEquals("file:///android_asset/index.html", TestApp.page(activity).getLastLoadedUrl());
    }

    @Test
    public void backWhileLoadingShowsExitSheetWhoseCancelKeepsAppRunning() {
        MainActivity activity = TestApp.startHome().get();
        // Progress 50 counts as still loading, so back opens the exit sheet. Its title and two
        // items are checked, then the second item is tapped, which closes the sheet without
        // finishing the activity.
        TestApp.loadProgress(activity, 50);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("确定退出 jyb 程序吗？", ((TextView) sheet.findViewById(R.id.txt_title)).getText().toString());
        ViewGroup items = sheet.findViewById(R.id.lLayout_content);
        assertEquals(2, items.getChildCount());
        assertEquals("确认退出", ((TextView) items.getChildAt(0)).getText().toString());
        assertEquals("取消", ((TextView) items.getChildAt(1)).getText().toString());

        items.getChildAt(1).performClick();
        TestApp.idle(0);
        assertFalse(sheet.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOnLoadedPageAsksThePageFirst() {
        MainActivity activity = TestApp.startHome().get();
        TestApp.loadProgress(activity, 100);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:phoneBack()", TestApp.page(activity).getLastEvaluatedJavascript());
        // The page's reply to phoneBack decides the outcome: after "1" no dialog appears, while
        // after "null" the exit sheet shows.
        TestApp.answer(activity, "1");
        assertNull(ShadowDialog.getLatestDialog());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestApp.answer(activity, "null");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void returnToForegroundTellsThePage() {
        ActivityController<MainActivity> controller = TestApp.startHome();
        // The full cycle passes through restart, after which the page receives
        // appWillEnterForeground.
        controller.pause().stop().restart().start().resume();
        assertEquals("javascript:appWillEnterForeground()", TestApp.page(controller.get()).getLastEvaluatedJavascript());
    }

    @Test
    public void cutoutIsToldToThePageOnceLoaded() {
        MainActivity activity = TestApp.startHome().get();
        // The flag starts as true, so the false seen after idling proves the callback ran and
        // reported no cutout.
        boolean[] reported = {true};
        NotchUtil.isHasCutout(activity, new OnCutoutListener() {
            public void isHasCutout(boolean result) {
                reported[0] = result;
            }
        });
        TestApp.idle(0);
        assertFalse(reported[0]);

        // With isHasCutout forced to true, a load reaching 100 calls setCutOut() in the page and
        // hides the loading text.
        activity.isHasCutout = true;
        TestApp.loadProgress(activity, 100);
        assertEquals("setCutOut()", TestApp.page(activity).getLastEvaluatedJavascript());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingTxt).getVisibility());
    }
}
