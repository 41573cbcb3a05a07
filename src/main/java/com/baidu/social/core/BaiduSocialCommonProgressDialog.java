/*
 * A Dialog that owns a second, non-cancelable ProgressDialog showing "Loading...", which
 * subclasses show and hide through startShowingProgress and stopShowingProgress. When the owning
 * dialog stops, the progress dialog is dismissed and released, and both methods then do nothing.
 * Pressing back while the progress dialog has focus dismisses the owning dialog, which takes the
 * progress dialog with it.
 */
package com.baidu.social.core;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class BaiduSocialCommonProgressDialog extends Dialog {

    private WaitingProgressDialog mProgressDialog = null;

    public BaiduSocialCommonProgressDialog(Context context) {
        super(context);
        init(context);               
    }

    public BaiduSocialCommonProgressDialog(Context context, int theme) {
        super(context, theme);
        init(context);
    }

    /**
     * Description: 开始显示进度条
     */
    public void startShowingProgress() {
        if (null != mProgressDialog) {
            mProgressDialog.show();
        }       
    }
    
    /**
     * Description: 停止显示进度条
     */
    public void stopShowingProgress() {
        if (null != mProgressDialog) {
            mProgressDialog.hide();
        }       
    }
    
    /**
     * Description: 初始化进度条
     */
    private void init(Context context) {
        mProgressDialog = new WaitingProgressDialog(context);
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setCancelable(false);
        // Starts hidden; startShowingProgress is the only place that shows it.
        mProgressDialog.hide();
        
        // The window pans instead of resizing when the soft keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
    
    private void dismissDialog() {
        dismiss();
    }
    @Override
    protected void onStop() {      
        super.onStop();
        if (null != mProgressDialog) { 
            mProgressDialog.dismiss();
            // Nulling the field makes later start and stop calls no-ops.
            mProgressDialog = null;           
        }
    }
    
    class WaitingProgressDialog extends ProgressDialog {

        public WaitingProgressDialog(Context context) {
            super(context);
        }
        public WaitingProgressDialog(Context context, int theme) {
            super(context, theme);
        }
        
        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {

            // setCancelable(false) keeps back from cancelling the progress dialog on its own; back
            // instead dismisses the owning dialog, whose onStop dismisses this one.
            if (KeyEvent.KEYCODE_BACK == keyCode) { 
                dismissDialog();
            }
            return super.onKeyUp(keyCode, event);
        }
    }

}
