package com.baidu.social.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebLoginTest {

    /** Records every callback the library makes. */
    static class RecordingListener implements BaiduSocialListener {
        final List<Bundle> auths = new ArrayList<>();
        final List<String> apis = new ArrayList<>();
        final List<BaiduSocialException> errors = new ArrayList<>();

        @Override
        public synchronized void onApiComplete(String json) {
            apis.add(json);
        }

        @Override
        public synchronized void onError(BaiduSocialException e) {
            errors.add(e);
        }

        @Override
        public synchronized void onAuthComplete(Bundle values) {
            auths.add(values);
        }

        synchronized int count() {
            return auths.size() + apis.size() + errors.size();
        }

        /** Waits, bounded, for that many callbacks, running the main looper meanwhile. */
        void awaitCallbacks(int count) throws InterruptedException {
            for (long end = System.currentTimeMillis() + 20000; count() < count && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
        }
    }

    private Activity activity;
    private RecordingListener listener;
    private AuthDialog dialog;
    private String url;

    @Before
    public void openDialog() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        listener = new RecordingListener();
        dialog = new AuthDialog("app-key", listener);
        url = Utility.getAuthUrlWithShareType("app-key", "renren");
        dialog.startAuthDialog(activity, url, "renren", false, listener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private WebViewClient client() {
        return shadowOf(dialog.mWebView).getWebViewClient();
    }

    @Test
    public void dialogShowsTitleBarBackImageAndWebViewOnTheAuthorizeUrl() {
        assertTrue(dialog.authDialog.isShowing());
        assertNotNull(dialog.titleLayout.getBackground());
        assertNotNull(dialog.cancelimg.getDrawable());
        assertEquals("帐号授权", dialog.textview.getText().toString());
        assertEquals(url, shadowOf(dialog.mWebView).getLastLoadedUrl());
    }

    @Test
    public void loginSuccessRedirectSavesTheTokenAndCompletes() {
        client().onPageFinished(dialog.mWebView, "http://openapi.baidu.com/social/oauth/2.0/login_success"
                + "#expires_in=3600&access_token=tok-1&media_type=renren");

        assertEquals(1, listener.auths.size());
        assertEquals("tok-1", listener.auths.get(0).getString("access_token"));
        assertTrue(new BaiduAccessTokenHelper(activity).isAccessTokenValid("renren"));
        assertFalse(dialog.authDialog.isShowing());
        assertTrue(listener.errors.isEmpty());
    }

    @Test
    public void loginAgainstTheServerThenShowsTheUsersInfo() throws Exception {
        OpenApi.awaitServer();
        AuthDialog withInfo = new AuthDialog("app-key", listener);
        withInfo.startAuthDialog(activity, url, "renren", true, listener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // The test plays the browser: it loads the page the WebView was given and follows the
        // server's redirect by handing its Location to the WebView's client.
        String loaded = shadowOf(withInfo.mWebView).getLastLoadedUrl();
        HttpURLConnection conn = (HttpURLConnection) new URL(loaded).openConnection();
        conn.setInstanceFollowRedirects(false);
        assertEquals(302, conn.getResponseCode());
        String location = conn.getHeaderField("Location");
        shadowOf(withInfo.mWebView).getWebViewClient().onPageFinished(withInfo.mWebView, location);
        listener.awaitCallbacks(2);

        assertEquals("renren", listener.auths.get(0).getString("media_type"));
        assertEquals(1, listener.apis.size());
        JSONObject user = new JSONObject(listener.apis.get(0));
        assertEquals("renren", user.getString("media_type"));
        assertEquals(listener.auths.get(0).getString("access_token"), user.getString("access_token"));
    }

    @Test
    public void errorPageReportsItsCodeAndDescription() {
        client().onPageStarted(dialog.mWebView, Utility.ERROR_URL + "?error_code=111", null);

        assertEquals(1, listener.errors.size());
        assertEquals(111, listener.errors.get(0).getErrorCode());
        assertEquals("access_token过期", listener.errors.get(0).getMessage());
        assertFalse(dialog.authDialog.isShowing());
        assertTrue(listener.auths.isEmpty());

        BaiduSocialException unknown = dialog.getErrorException(activity, 999);
        assertEquals(999, unknown.getErrorCode());
        assertEquals("", unknown.getMessage());
        for (int code : new int[] {2, 3, 4, 100, 111, 112}) {
            assertFalse(dialog.getErrorException(activity, code).getMessage().isEmpty());
        }
        assertEquals("错误码: 0\n描述: io", new BaiduSocialException("io").toString());
    }

    @Test
    public void otherPagesKeepTheDialogOpen() {
        client().onPageStarted(dialog.mWebView, url, null);
        client().onPageFinished(dialog.mWebView, url);

        assertTrue(dialog.authDialog.isShowing());
        assertTrue(listener.auths.isEmpty() && listener.errors.isEmpty());
    }

    @Test
    public void backImageClosesTheDialogWithoutCallback() {
        dialog.cancelimg.performClick();

        assertFalse(dialog.authDialog.isShowing());
        assertTrue(listener.auths.isEmpty() && listener.errors.isEmpty() && listener.apis.isEmpty());
    }

    @Test
    public void dismissBeforeSetupCancelsIt() {
        AuthDialog early = new AuthDialog("app-key", listener);
        early.startAuthDialog(activity, url, "renren", false, listener);
        early.authDialog.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(early.mWebView);
    }
}
