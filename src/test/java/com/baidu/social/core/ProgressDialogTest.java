/*
 * Checks that BaiduSocialCommonProgressDialog drives a separate spinner dialog.
 * startShowingProgress shows the spinner and stopShowingProgress hides it. Back on the spinner
 * closes both dialogs, and once the outer dialog is closed, later starts show nothing.
 */
package com.baidu.social.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogTest {

    @Test
    public void spinnerShowsAndHidesAndItsBackKeyClosesTheDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaiduSocialCommonProgressDialog dialog = new BaiduSocialCommonProgressDialog(activity);
        dialog.show();
        dialog.startShowingProgress();
        // The latest dialog is the spinner, not the outer dialog, as the identity check confirms.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner != dialog && spinner.isShowing());

        dialog.stopShowingProgress();
        assertFalse(spinner.isShowing());

        dialog.startShowingProgress();
        // Sending only the key-up event is enough to close both dialogs.
        spinner.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        assertFalse(spinner.isShowing());
        // Once the dialog has stopped, the spinner is gone for good.
        dialog.startShowingProgress();
        assertFalse(spinner.isShowing());
    }
}
