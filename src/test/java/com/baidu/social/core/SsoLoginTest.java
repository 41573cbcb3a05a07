/*
 * Runs whole SSO logins through AuthDialog.startAuthDialog for "sinaweibo" and "qqdenglu". The
 * client apps exist only as package entries, a bound RemoteSSO stub and canned activity results.
 * startAuthDialog starts PlatformSsoCallBackActivity for result, and that activity starts the
 * client's activity for result; for Weibo it first binds the client's SSO service. On a good
 * answer the token is exchanged at the token endpoint and stored through BaiduAccessTokenHelper,
 * then onComplete and the user-info api callback follow. Any failure ends in one onError and the
 * activity finishing. App keys and opt-ins are static, so setUp sets the keys and tearDown
 * disables the opt-ins.
 */
package com.baidu.social.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.baidu.social.core.sinasso.WeiboSsoHandler;
import com.sina.sso.RemoteSSO;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

/** Weibo and QQ SSO logins; the client apps are stood in for through Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class SsoLoginTest {

    private static final String WEIBO = "com.sina.weibo";
    private static final String WEIBO_SSO_ACTIVITY = "com.sina.weibo.SSOActivity";
    private static final String QQ = "com.tencent.mobileqq";
    private static final String QQ_AGENT_ACTIVITY = "com.tencent.open.agent.AgentActivity";
    /**
     * Intent action used to bind the Weibo SSO service. Tests make it unbindable or register it
     * for another package.
     */
    private static final String WEIBO_SSO_ACTION = "com.sina.weibo.remotessoservice";

    /**
     * Host activity that starts each login; the first started-for-result intent is read from its
     * shadow.
     */
    private Activity app;
    private WebLoginTest.RecordingListener listener;
    /**
     * Binder the shadow application hands out when the library binds the Weibo service. Its
     * package and activity names become the component that the library starts for result.
     */
    private final RemoteSSO.Stub weiboService = new RemoteSSO.Stub() {
        @Override
        public String getPackageName() {
            return WEIBO;
        }

        @Override
        public String getActivityName() {
            return WEIBO_SSO_ACTIVITY;
        }
    };

    @Before
    public void setUp() {
        app = Robolectric.buildActivity(Activity.class).setup().get();
        listener = new WebLoginTest.RecordingListener();
        OssUtility.setWeiboSsoAppKey("weibo-key");
        OssUtility.setQQSsoAppKey("qq-app-id");
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // On a device unbinding does not report a disconnect.
        application.setUnbindServiceCallsOnServiceDisconnected(false);
        // Registers the stub for the client's own service so that binding succeeds by default.
        // Single tests take it away.
        application.setComponentNameAndServiceForBindService(new ComponentName(WEIBO, WEIBO + ".SsoService"), weiboService);
    }

    @After
    public void tearDown() {
        Utility.setWeiboSsoEnable(false);
        Utility.setQQSsoEnable(false);
    }

    /**
     * Reads the private signature constant the handler compares against, so the installed package
     * can carry a matching certificate.
     */
    private static String weiboSignature() throws Exception {
        Field f = WeiboSsoHandler.class.getDeclaredField("SinaWeiboSignature");
        f.setAccessible(true);
        return (String) f.get(null);
    }

    /**
     * Installs a package with one activity and, if given, one signing certificate. A null
     * signature leaves signatures unset, which the QQ path and the web-dialog test accept.
     */
    private static void install(String packageName, String versionName, String activity, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        if (signature != null) {
            info.signatures = new Signature[] {signature};
        }
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.packageName = packageName;
        activityInfo.name = activity;
        info.activities = new ActivityInfo[] {activityInfo};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static Intent weiboToken() {
        // A good Weibo answer carries both access_token and uid. An answer without uid is one of
        // the error cases below.
        return new Intent().putExtra("access_token", "weibo-token").putExtra("uid", "5001");
    }

    private static void installWeibo(Signature signature) {
        // Version "3.2.0" meets the minimum of 3 that SsoAvailabilityTest covers.
        install(WEIBO, "3.2.0", WEIBO_SSO_ACTIVITY, signature);
        Utility.setWeiboSsoEnable(true);
    }

    /** The app starts a login; the library's SSO activity comes up and reaches the client. */
    private Activity startSso(AuthDialog dialog, String platform) {
        dialog.startAuthDialog(app, Utility.getAuthUrlWithShareType("app-key", platform), platform, true, listener);
        // The intent is only recorded by the shadow, not launched. The next step replays it into a
        // Robolectric-built activity so the login runs in its onCreate.
        Intent started = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(PlatformSsoCallBackActivity.class.getName(), started.getComponent().getClassName());
        Activity sso = Robolectric.buildActivity(PlatformSsoCallBackActivity.class, started).setup().get();
        // Idling the main looper delivers the service-binding callbacks before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return sso;
    }

    /** The client app answers the library's request with this result; returns the request. */
    private static Intent answer(Activity sso, int resultCode, Intent result) {
        // Takes the request the SSO activity started and delivers the given result to it, as the
        // client app's reply would arrive.
        ShadowActivity.IntentForResult request = shadowOf(sso).getNextStartedActivityForResult();
        shadowOf(sso).receiveResult(request.intent, resultCode, result);
        return request.intent;
    }

    private void assertLoggedIn(Activity sso, String platform, String uid) throws Exception {
        // Waits for two callbacks, onComplete with the token bundle and the user-info api result,
        // because they can arrive after the answer is delivered.
        listener.awaitCallbacks(2);
        assertTrue(listener.errors.toString(), listener.errors.isEmpty());
        Bundle values = listener.auths.get(0);
        assertEquals(platform, values.getString("media_type"));
        assertEquals(uid, values.getString("media_uid"));
        // A new BaiduAccessTokenHelper reads what the login stored, so this checks that the token
        // persisted, not just the callback.
        BaiduAccessTokenHelper tokens = new BaiduAccessTokenHelper(app);
        assertEquals(values.getString("access_token"), tokens.getAccessToken(platform).getAccess_token());
        assertTrue(tokens.isAccessTokenValid(platform));
        assertTrue(sso.isFinishing());
        assertEquals(uid, new JSONObject(listener.apis.get(0)).getString("media_uid"));
    }

    @Test
    public void weiboSsoExchangesTheClientsTokenAndCompletes() throws Exception {
        OpenApi.awaitServer();
        installWeibo(new Signature(weiboSignature()));
        Activity sso = startSso(new AuthDialog("app-key", listener), "sinaweibo");

        // The request goes to the client's SSO activity and carries the Weibo app key set in setUp
        // as "appKey".
        Intent toWeibo = answer(sso, Activity.RESULT_OK, weiboToken());
        assertEquals(new ComponentName(WEIBO, WEIBO_SSO_ACTIVITY), toWeibo.getComponent());
        assertEquals("weibo-key", toWeibo.getStringExtra("appKey"));

        assertLoggedIn(sso, "sinaweibo", "5001");
    }

    @Test
    public void qqSsoExchangesTheClientsTokenAndCompletes() throws Exception {
        OpenApi.awaitServer();
        install(QQ, "4.6.2", QQ_AGENT_ACTIVITY, null);
        Utility.setQQSsoEnable(true);
        Activity sso = startSso(new AuthDialog("app-key", listener), "qqdenglu");

        // QQ answers with a JSON string under key_response. Its openid becomes media_uid.
        Intent toQQ = answer(sso, Activity.RESULT_OK, new Intent().putExtra("key_response",
                "{\"access_token\":\"qq-token\",\"openid\":\"OPENID42\"}"));
        assertEquals(new ComponentName(QQ, QQ_AGENT_ACTIVITY), toQQ.getComponent());
        // The QQ app id from setUp travels as client_id inside the key_params bundle.
        assertEquals("qq-app-id", toQQ.getBundleExtra("key_params").getString("client_id"));

        assertLoggedIn(sso, "qqdenglu", "OPENID42");
    }

    @Test
    public void withoutWeiboSsoEnabledTheWebDialogOpens() {
        // The client is installed but the opt-in is off and false is passed. No activity starts,
        // and the AuthDialog's own web dialog shows instead.
        install(WEIBO, "3.2.0", WEIBO_SSO_ACTIVITY, null);
        AuthDialog dialog = new AuthDialog("app-key", listener);
        dialog.startAuthDialog(app, Utility.getAuthUrlWithShareType("app-key", "sinaweibo"), "sinaweibo", false, listener);

        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(dialog.authDialog.isShowing());
    }

    @Test
    public void weiboSignedWithAnotherCertificateIsRefused() throws Exception {
        // This certificate does not match the handler's constant, so the client is never started.
        // The login ends with code 100, "SSOConnectionNotEstablished", and the SSO activity
        // finishes.
        installWeibo(new Signature("3082"));
        Activity sso = startSso(new AuthDialog("app-key", listener), "sinaweibo");

        assertNull(shadowOf(sso).getNextStartedActivityForResult());
        assertEquals(1, listener.errors.size());
        assertEquals(100, listener.errors.get(0).getErrorCode());
        assertEquals("SSOConnectionNotEstablished", listener.errors.get(0).getMessage());
        assertTrue(sso.isFinishing());
    }

    @Test
    public void weiboWithoutItsServiceFailsToBind() throws Exception {
        installWeibo(new Signature(weiboSignature()));
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // With the action unbindable, binding fails and onError reports "SSOBindServiceFailed".
        application.declareActionUnbindable(WEIBO_SSO_ACTION);
        Activity sso = startSso(new AuthDialog("app-key", listener), "sinaweibo");

        assertEquals(1, listener.errors.size());
        assertEquals("SSOBindServiceFailed", listener.errors.get(0).getMessage());
        assertTrue(sso.isFinishing());
    }

    @Test
    public void weiboSsoServiceOfAnotherPackageIsBoundWhenTheClientsFails() throws Exception {
        installWeibo(new Signature(weiboSignature()));
        // The client's own service is made unbindable while another package declares the same
        // action. The stub registered for that package answers, so the login still reaches the
        // client's activity.
        ComponentName other = new ComponentName("com.sina.weibog3", "com.sina.weibog3.SsoService");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addServiceIfNotPresent(other);
        packages.addIntentFilterForService(other, new IntentFilter(WEIBO_SSO_ACTION));
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        application.declareComponentUnbindable(new ComponentName(WEIBO, WEIBO + ".SsoService"));
        application.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(WEIBO_SSO_ACTION).setPackage(other.getPackageName()), other, weiboService);
        Activity sso = startSso(new AuthDialog("app-key", listener), "sinaweibo");

        // RESULT_CANCELED with a null intent ends the login without an onError.
        assertEquals(new ComponentName(WEIBO, WEIBO_SSO_ACTIVITY), answer(sso, Activity.RESULT_CANCELED, null).getComponent());
        assertTrue(listener.errors.isEmpty());
    }

    /** A client's answer with no token or uid, or with the client's error, ends the login with onError. */
    @Test
    public void clientAnswersWithoutATokenEndTheLoginWithAnError() throws Exception {
        installWeibo(new Signature(weiboSignature()));
        install(QQ, "4.6.2", QQ_AGENT_ACTIVITY, null);
        Utility.setQQSsoEnable(true);
        // The rounds are Weibo without uid, QQ with no extras, QQ with key_response that is not
        // JSON, and QQ with the client's error code and message. Every round uses a new dialog and
        // activity but the same listener, so round i leaves i + 1 errors.
        String[] platforms = {"sinaweibo", "qqdenglu", "qqdenglu", "qqdenglu"};
        Intent[] answers = {new Intent().putExtra("access_token", "weibo-token"), new Intent(),
                new Intent().putExtra("key_response", "no json"),
                new Intent().putExtra("key_error_code", -6).putExtra("key_error_cmsg", "denied")};
        for (int i = 0; i < answers.length; i++) {
            Activity sso = startSso(new AuthDialog("app-key", listener), platforms[i]);
            answer(sso, Activity.RESULT_OK, answers[i]);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(sso.isFinishing());
            assertEquals(i + 1, listener.errors.size());
        }
        // The last error carries the client's own key_error_cmsg as its message.
        assertEquals("denied", listener.errors.get(3).getMessage());
        assertTrue(listener.auths.isEmpty());
    }

    @Test
    public void weiboAccessDeniedEndsWithoutCallback() throws Exception {
        installWeibo(new Signature(weiboSignature()));
        Activity sso = startSso(new AuthDialog("app-key", listener), "sinaweibo");

        // An "access_denied" answer finishes the activity with neither onComplete nor onError.
        answer(sso, Activity.RESULT_OK, new Intent().putExtra("error", "access_denied"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(sso.isFinishing());
        assertTrue(listener.auths.isEmpty() && listener.errors.isEmpty());
    }

    @Test
    public void tokenEndpointErrorIsReported() throws Exception {
        OpenApi.awaitServer();
        installWeibo(new Signature(weiboSignature()));
        // With an empty app key the token endpoint answers with an error. It is reported as
        // onError code 100, and no onComplete follows.
        Activity sso = startSso(new AuthDialog("", listener), "sinaweibo");

        answer(sso, Activity.RESULT_OK, weiboToken());
        // Only one callback is awaited, because a failed exchange produces onError alone.
        listener.awaitCallbacks(1);

        assertEquals(1, listener.errors.size());
        assertEquals(100, listener.errors.get(0).getErrorCode());
        assertNotNull(listener.errors.get(0).getMessage());
        assertTrue(listener.auths.isEmpty());
        assertTrue(sso.isFinishing());
    }
}
