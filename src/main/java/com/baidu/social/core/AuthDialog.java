/*
 * Starts an authorization flow in one of two ways. For the share types "sinaweibo" or "qqdenglu",
 * when Utility reports single-sign-on support, it hands off to PlatformSsoCallBackActivity.
 * Otherwise it shows a full-screen dialog hosting a WebView on the given URL: the dialog and its
 * progress indicator appear first, and the layout is built 100 ms later on the Handler. The
 * WebViewClient then watches page URLs. An error page's code goes to listener.onError; a
 * login-success URL carrying access_token is saved through BaiduAccessTokenHelper and reported to
 * onAuthComplete. OAuthDialog.onStop uses the shared dialog, WebView and pending-setup fields to
 * stop loading and cancel setup.
 */
package com.baidu.social.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.social.R.DrawableUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 授权弹出窗口
 */
@SuppressLint("SetJavaScriptEnabled")
public class AuthDialog implements View.OnClickListener {

    /**
     * Created in setupAuthDialog, so it is null until the delayed setup has run;
     * OAuthDialog.onStop checks for that.
     */
    protected WebView mWebView;
    protected LinearLayout layout;
    protected LinearLayout webLayout;
    protected RelativeLayout titleLayout;
    /**
     * Recreated on every setupAuthDialog call; the WebViewClient saves received tokens through it.
     */
    protected BaiduAccessTokenHelper tokenHelper = null;
    /**
     * Holds the dialog from the latest web-based start; the WebViewClient, onClick and setup all
     * act on whatever it holds when they run.
     */
    protected BaiduSocialCommonProgressDialog authDialog;
    protected TextView textview;
    protected ImageView cancelimg;
    protected BaiduSocialListener mListener;
    private static final int ID_TITLELAYOUT = 1;
    private static final int ID_CANCELIMAGE = 2;
    /**
     * Arrow image size in dp; the converted values are passed to DrawableUtils.resizeImage.
     */
    private static final int CANCEL_BUTTON_DP_WIDTH = 19;
    private static final int CANCEL_BUTTON_DP_HEIGHT = 17;
    /** Title栏的高度 */
    private static final int TITLEBAR_HEIGHT = 47;
    /** “返回”按钮：添加padding提高可操作性 */
    private static final int BACKBUTTON_PADDING = 12;
    /** 界面初始化间隔 */
    private static final int INTERVAL_TO_SETUPUI = 100;

    private Animation animShow;
    private ScrollView scrView;
    /**
     * new Handler() binds to the constructing thread's Looper, so AuthDialog must be created on a
     * thread that has one, normally the UI thread; the delayed setup runs on that thread.
     */
    private Handler mHandler = null;
    /**
     * Kept so OAuthDialog.onStop can remove the pending setup if the dialog stops within the 100
     * ms delay.
     */
    private Runnable mSetupListener = null;
    private String mAppKey;

    /**
     * Runs the user-info request off the UI thread; a cached pool creates threads on demand and
     * reuses idle ones.
     */
    private Executor pool = Executors.newCachedThreadPool();

    public AuthDialog(String mAppKey, BaiduSocialListener mListener) {
        super();
        this.mAppKey = mAppKey;
        this.mListener = mListener;
        this.mHandler = new Handler();
    }

    /**
     * shareType is matched case-insensitively and must not be null. isShowUserInfo is unboxed by
     * putBoolean and later by the page callback, so it must not be null either. Both SSO branches
     * pass listener through a static field of PlatformSsoCallBackActivity, so a later SSO start
     * replaces an earlier one's listener.
     */
    public void startAuthDialog(final Activity mContext, final String url, final String shareType, final Boolean isShowUserInfo, final BaiduSocialListener listener) {
        if (shareType.equalsIgnoreCase("sinaweibo") && (Utility.checkSinaSSOSupport(mContext))) {
            PlatformSsoCallBackActivity.authLisenter = listener;
            Intent intent = new Intent(mContext, PlatformSsoCallBackActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("platform", shareType);
            bundle.putString("client_id", mAppKey);
            bundle.putBoolean("isShowUserInfo", isShowUserInfo);
            intent.putExtras(bundle);
            mContext.startActivity(intent);
        } else if (shareType.equalsIgnoreCase("qqdenglu") && (Utility.checkTencentSSOSupport(mContext))) {
            PlatformSsoCallBackActivity.authLisenter = listener;
            Intent intent = new Intent(mContext, PlatformSsoCallBackActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("platform", shareType);
            bundle.putString("client_id", mAppKey);
            bundle.putBoolean("isShowUserInfo", isShowUserInfo);
            intent.putExtras(bundle);
            mContext.startActivity(intent);
        } else {
            // A new OAuthDialog replaces any earlier one in authDialog; the title feature is
            // requested before show() because requestWindowFeature must precede content being
            // added.
            authDialog = new OAuthDialog(mContext, android.R.style.Theme_Light_NoTitleBar);
            authDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            authDialog.show();
            // The indicator covers the still-empty dialog until setup runs and the first page
            // starts.
            authDialog.startShowingProgress();

            mSetupListener = new Runnable() {
                @Override
                public void run() {
                    // 初始化界面
                    setupAuthDialog(mContext, url, shareType, isShowUserInfo, listener);
                }
            };

            // The WebView build is deferred by INTERVAL_TO_SETUPUI (100 ms) so the dialog and its
            // progress indicator appear first.
            mHandler.postDelayed(mSetupListener, INTERVAL_TO_SETUPUI);
        }
    }

    /**
     * CookieSyncManager.createInstance must come before getInstance, which throws otherwise.
     * removeSessionCookie clears only session cookies, so each web login starts without an earlier
     * session. sync then pushes the change to storage.
     */
    private void cleanCookies(Activity activity) {
        CookieSyncManager.createInstance(activity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Assumes authDialog was already created by startAuthDialog, since it sets that dialog's
     * content and shows it. It builds a vertical layout with the title bar on top and a ScrollView
     * holding the WebView below, then slides that layout in.
     */
    public void setupAuthDialog(final Activity mContext, final String url, final String shareType, final Boolean isShowUserInfo, final BaiduSocialListener listener) {
        // Must run before loadUrl below so the first request already goes out without old session
        // cookies.
        cleanCookies(mContext);
        this.tokenHelper = new BaiduAccessTokenHelper(mContext);

        this.layout = new LinearLayout(mContext);
        this.layout.setOrientation(LinearLayout.VERTICAL);

        // 界面大小发生变化时，通过ScrollView滚动显示
        scrView = new ScrollView(mContext);

        this.titleLayout = new RelativeLayout(mContext);
        this.titleLayout.setBackgroundDrawable(DrawableUtils
                .getDrawable(mContext,
                        "title_background"));
        this.titleLayout.setId(ID_TITLELAYOUT);

        // 创建返回按钮
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        // 直接指定ImageView大小
        int minPadding = Utility.dip2px(mContext, 20F);
        params.height = Utility.dip2px(mContext, TITLEBAR_HEIGHT);
        params.width = minPadding + params.height;

        this.cancelimg = new ImageView(mContext);
        this.cancelimg.setId(ID_CANCELIMAGE);

        int cancelButtonWidth = Utility.dip2px(mContext, CANCEL_BUTTON_DP_WIDTH);
        int cancelButtonHeight = Utility.dip2px(mContext, CANCEL_BUTTON_DP_HEIGHT);

        this.cancelimg.setImageDrawable(DrawableUtils.resizeImage(mContext, "returnbutton", cancelButtonWidth, cancelButtonHeight));
        int paddingValue = Utility.dip2px(mContext, BACKBUTTON_PADDING);
        this.cancelimg.setPadding(minPadding + paddingValue, paddingValue, paddingValue, paddingValue);

        this.titleLayout.addView(this.cancelimg, params);
        // A tap goes to onClick, which dismisses the dialog.
        this.cancelimg.setOnClickListener(this);

        // 创建Title文本
        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        textViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        textview = new TextView(mContext);
        textview.setText(DrawableUtils.getString(mContext, "auth_account"));
        textview.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP, 20F);

        titleLayout.addView(this.textview, textViewParams);

        // 设置Title
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                Utility.dip2px(mContext, TITLEBAR_HEIGHT));

        this.titleLayout.setLayoutParams(titleParams);

        this.mWebView = new WebView(mContext);
        this.mWebView.getSettings().setJavaScriptEnabled(true);
        this.mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            // 跳转到错误页面时回调错误信息并关闭窗口
            @Override
            public void onPageStarted(final WebView view, String url, final Bitmap favicon) {
                // The error page is caught when it starts loading, before it renders. error_code
                // must be present and numeric, or Integer.parseInt throws NumberFormatException
                // inside this callback. The listener gets the mapped exception first; dismiss then
                // runs OAuthDialog.onStop, and loading stops.
                if (url.startsWith("http://openapi.baidu.com/social/oauth/2.0/error")) {
                    Bundle values = Utility.parseUrl(url);
                    int errorCode = Integer.parseInt(values.getString("error_code"));
                    listener.onError(getErrorException(mContext, errorCode));

                    authDialog.dismiss();
                    view.stopLoading();
                } else {
                    super.onPageStarted(view, url, favicon);
                    // Every other page start shows the progress indicator again; onPageFinished
                    // hides it.
                    authDialog.startShowingProgress();
                }
            }

            /**
             * Description: 页面加载完毕
             */
            @Override
            public void onPageFinished(final WebView view, String url) {
                // Success is detected only when a page finishes loading and its URL contains both
                // markers. The parsed parameters are saved, keyed by their media_type, before
                // onAuthComplete runs, so the listener can already read the stored token.
                if (url.indexOf("login_success") >= 0 && url.indexOf("access_token=") >= 0) {
                    Bundle values = Utility.parseUrl(url);
                    tokenHelper.saveToken(values);
                    listener.onAuthComplete(values);
                    // isShowUserInfo is unboxed here; Utility.getUserInfo is called on a pool
                    // thread, not the UI thread.
                    if (isShowUserInfo) {
                        pool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Utility.getUserInfo(values, listener);
                            }
                        });
                    }
                    authDialog.dismiss();
                    view.stopLoading();
                } else {
                    super.onPageFinished(view, url);
                    authDialog.stopShowingProgress();
                }
            }

            /**
             * Description: 证书校验失败时取消加载
             */
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load without notifying the listener.
                handler.cancel();
            }

            /**
             * Description: 页面加载出错时触发此方法
             */
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

        });
        this.mWebView.loadUrl(url);
        this.mWebView.requestFocus();

        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mParams.gravity = Gravity.CENTER_HORIZONTAL;
        this.mWebView.setLayoutParams(mParams);

        this.webLayout = new LinearLayout(mContext);
        // 处理布局
        this.webLayout.setOrientation(LinearLayout.VERTICAL);
        this.webLayout.addView(this.mWebView);

        // 处理ScrollView
        this.scrView.addView(this.webLayout);

        // 把Title和内容添加到主布局
        this.layout.addView(this.titleLayout);
        this.layout.addView(this.scrView);

        // The slide animation must exist before it is started below.
        initAnim();
        this.authDialog.setContentView(this.layout);

        // clearAnimation drops any running animation so the slide-up starts from its beginning.
        this.layout.clearAnimation();
        this.layout.startAnimation(animShow);

        this.authDialog.show();
    }

    /**
     * Y moves from one full own height below (1.0 relative to self) to 0 over 300 ms, so the
     * content slides up into place; X stays at 0.
     */
    private void initAnim() {
        animShow = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0F,
                Animation.RELATIVE_TO_SELF, 0F,
                Animation.RELATIVE_TO_SELF, 1F,
                Animation.RELATIVE_TO_SELF, 0F);
        animShow.setDuration(300L);
    }

    /**
     * 取消授权操作
     */
    public void onClick(View v) {
        // Dismissing runs OAuthDialog.onStop, which stops the WebView and cancels a pending setup;
        // the listener is not called.
        if (v.equals(this.cancelimg)) {
            this.authDialog.dismiss();
        }
    }

    /**
     * Six codes get a description from the string resource named like their constant; any other
     * code, such as 110 or -1, keeps its number with an empty description. Example: 111 yields an
     * exception with code 111 and the Error_Session_Experid text.
     */
    public BaiduSocialException getErrorException(Activity mContext, int errorCode) {
        String errorDesc = "";
        switch (errorCode) {
            case BaiduSocialErrorCode.Error_Service_Not_Available:
                errorDesc = DrawableUtils.getString(mContext, "Error_Service_Not_Available");
                break;
            case BaiduSocialErrorCode.Error_More_Frequent_Invoke_API:
                errorDesc = DrawableUtils.getString(mContext, "Error_More_Frequent_Invoke_API");
                break;
            case BaiduSocialErrorCode.Error_Thirdparty_Platform_Error:
                errorDesc = DrawableUtils.getString(mContext, "Error_Thirdparty_Platform_Error");
                break;
            case BaiduSocialErrorCode.Error_Session_Experid:
                errorDesc = DrawableUtils.getString(mContext, "Error_Session_Experid");
                break;
            case BaiduSocialErrorCode.Error_Miss_Parameter:
                errorDesc = DrawableUtils.getString(mContext, "Error_Miss_Parameter");
                break;
            case BaiduSocialErrorCode.Error_No_Active_Platform:
                errorDesc = DrawableUtils.getString(mContext, "Error_No_Active_Platform");
                break;
        }

        return new BaiduSocialException(errorCode, errorDesc);
    }

    /**
     * When the dialog stops (as on dismiss), it stops page loading and cancels a setup that has
     * not run yet. Only then does the superclass dismiss the progress indicator.
     */
    private class OAuthDialog extends BaiduSocialCommonProgressDialog {

        public OAuthDialog(Context context) {
            super(context);
        }

        public OAuthDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        protected void onStop() {
            // mWebView is null when the dialog stops before setup has run.
            if (null != mWebView) {
                mWebView.stopLoading();
            }
            if (null != mSetupListener) {
                mHandler.removeCallbacks(mSetupListener);
            }
            super.onStop();
        }
    }

}
