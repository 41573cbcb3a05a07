/*
 * Checks Utility's screen and system helpers under Robolectric: alerts with and without a title,
 * dp and px conversion at a set density, orientation from the configuration, and connectivity from
 * ConnectivityManager's active network.
 */
package com.baidu.social.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void alertWithTitleShowsTitleAndText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The title and message are read through the Robolectric shadow, not from the dialog's
        // views.
        Utility.showAlert(activity, "标题", "内容");

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("标题", shadowOf(alert).getTitle().toString());
        assertEquals("内容", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void alertWithMessageDismissesItselfAfterASecond() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utility.showAlert(activity, "消息");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());

        // The one-argument alert dismisses itself through the main looper. The looper is idled
        // every 100 ms until the alert closes, giving up after 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (alert.isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(alert.isShowing());
    }

    @Test
    @Config(qualifiers = "land-hdpi")
    public void pixelsFollowTheDensityAndLandscapeIsNotPortrait() {
        assertEquals(5, Utility.dip2px(context, 3F));
        assertEquals(7, Utility.px2dip(context, 10F));
        assertFalse(Utility.isPortraitOritation(context));
    }

    @Test
    @Config(qualifiers = "port")
    public void portraitIsPortrait() {
        assertTrue(Utility.isPortraitOritation(context));
    }

    @Test
    public void networkIsConnectedOnlyWithAnActiveNetwork() {
        assertTrue(Utility.isNetworkConnected(context));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the helper reports no connection. A null context also gives false
        // instead of throwing.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Utility.isNetworkConnected(context));
        assertFalse(Utility.isNetworkConnected(null));
    }
}
