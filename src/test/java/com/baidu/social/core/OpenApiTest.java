/*
 * Exercises Utility's HTTP calls against the local server: getUserInfo reporting to a
 * WebLoginTest.RecordingListener, openUrl with GET and POST, and uploadPic from a file or from
 * bytes. Most tests first issue a token for their own media uid, so the answers can be told apart.
 * An error answer from the server comes back as a body or as onError. Only a connection that
 * cannot be made throws BaiduSocialException.
 */
package com.baidu.social.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** User info, API requests and picture upload against the open API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OpenApiTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs before every test, so no request is sent before the server listens.
     */
    @Before
    public void server() throws InterruptedException {
        OpenApi.awaitServer();
    }

    /**
     * expires_in is in seconds: 2592000 / 86400 = 30 days. getUserInfo echoes both values into the
     * user JSON, as the first test checks.
     */
    private static Bundle tokenParams(String token) {
        Bundle params = new Bundle();
        params.putString("access_token", token);
        params.putString("expires_in", "2592000");
        return params;
    }

    @Test
    public void userInfoOfAnIssuedTokenCompletesWithTheUserAndToken() throws Exception {
        String token = OpenApi.issueToken("renren", "7001").getString("access_token");
        WebLoginTest.RecordingListener listener = new WebLoginTest.RecordingListener();

        // The listener is checked right after the call with no wait. This shows its single
        // callback has already arrived when getUserInfo returns.
        Utility.getUserInfo(tokenParams(token), listener);

        assertEquals(1, listener.apis.size());
        JSONObject user = new JSONObject(listener.apis.get(0));
        assertEquals("renren", user.getString("media_type"));
        assertEquals("7001", user.getString("media_uid"));
        assertEquals(token, user.getString("access_token"));
        assertEquals("2592000", user.getString("expires_in"));
    }

    @Test
    public void userInfoOfAnUnknownTokenReportsTheServersError() {
        WebLoginTest.RecordingListener listener = new WebLoginTest.RecordingListener();

        // A token the server never issued yields exactly one onError and no api callback.
        Utility.getUserInfo(tokenParams("never-issued"), listener);

        assertEquals(1, listener.errors.size());
        assertEquals(110, listener.errors.get(0).getErrorCode());
        assertFalse(listener.errors.get(0).getMessage().isEmpty());
        assertTrue(listener.apis.isEmpty());
    }

    @Test
    public void userInfoReportsAFailedConnection() throws Exception {
        // The default socket factory is process-wide, so it is kept here and restored in finally
        // to stop later tests from failing their handshakes.
        SSLSocketFactory trusting = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext trustsNothing = SSLContext.getInstance("TLS");
        // An empty trust-manager array accepts no server certificate, so the TLS handshake and the
        // connection fail.
        trustsNothing.init(null, new TrustManager[0], null);
        WebLoginTest.RecordingListener listener = new WebLoginTest.RecordingListener();
        HttpsURLConnection.setDefaultSSLSocketFactory(trustsNothing.getSocketFactory());
        try {
            Utility.getUserInfo(tokenParams("any"), listener);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
        }

        assertEquals(1, listener.errors.size());
        assertTrue(listener.apis.isEmpty());
    }

    @Test
    public void openUrlSendsGetParamsInTheQueryAndPostParamsInTheBody() throws Exception {
        String token = OpenApi.issueToken("kaixin", "7002").getString("access_token");
        Bundle params = new Bundle();
        params.putString("access_token", token);

        // Both calls send the same token, once in the query and once in the body, and must get the
        // same user back.
        JSONObject byGet = new JSONObject(Utility.openUrl(Utility.USERINFO_URL, "GET", params));
        JSONObject byPost = new JSONObject(Utility.openUrl(Utility.USERINFO_URL, "POST", params));

        assertEquals("7002", byGet.getString("media_uid"));
        assertEquals(byGet.toString(), byPost.toString());
    }

    @Test
    public void openUrlReturnsTheBodyOfAnErrorAnswerAndThrowsWhenNothingListens() throws Exception {
        // An error answer is returned as its body rather than thrown, so the JSON can be
        // inspected.
        String notFound = Utility.openUrl(Utility.BIND_URL, "POST", new Bundle());
        assertTrue(new JSONObject(notFound).has("error_code"));
        // A bad authorize request is redirected to an http page, which is not followed: no body.
        assertEquals("", Utility.openUrl(Utility.AUTH_URL, "GET", new Bundle()));

        try {
            // Nothing listens on port 1 of localhost, so the connection fails and openUrl throws.
            Utility.openUrl("https://localhost:1/social/api/2.0/user/info", "GET", new Bundle());
            fail("expected BaiduSocialException");
        } catch (BaiduSocialException expected) {
        }
    }

    @Test
    public void uploadPicSendsAFileOrBytesAndSkipsAMissingFile() throws Exception {
        String token = OpenApi.issueToken("sinaweibo", "7003").getString("access_token");
        File file = tmp.newFile("photo.jpg");
        // 150 * 1024 = 153600 zero bytes. The server echoes back the filename and byte count it
        // received.
        Files.write(file.toPath(), new byte[150 * 1024]);

        Bundle fromFile = new Bundle();
        fromFile.putString("access_token", token);
        fromFile.putString("local_uri", file.getPath());
        JSONObject sent = new JSONObject(Utility.uploadPic(Utility.UPLOAD_URL, fromFile));
        assertEquals(file.getPath(), sent.getString("filename"));
        assertEquals(150 * 1024, sent.getInt("size"));

        Bundle fromBytes = new Bundle();
        fromBytes.putString("access_token", token);
        // Without local_uri the bytes are sent under the name "rawimage.png". They include CR and
        // LF (13, 10), and the size of 5 shows they arrive unchanged.
        fromBytes.putByteArray("pic", new byte[] {1, 2, 3, 13, 10});
        sent = new JSONObject(Utility.uploadPic(Utility.UPLOAD_URL, fromBytes));
        assertEquals("rawimage.png", sent.getString("filename"));
        assertEquals(5, sent.getInt("size"));

        // local_uri names a missing file, and even with pic bytes present uploadPic returns "".
        Bundle missing = new Bundle();
        missing.putString("access_token", token);
        missing.putString("local_uri", new File(tmp.getRoot(), "none.jpg").getPath());
        missing.putByteArray("pic", new byte[] {1});
        assertEquals("", Utility.uploadPic(Utility.UPLOAD_URL, missing));
    }

    @Test
    public void uploadPicReturnsTheBodyOfAnErrorAnswer() throws Exception {
        Bundle fromFile = new Bundle();
        fromFile.putString("local_uri", tmp.newFile("photo.jpg").getPath());
        Bundle fromBytes = new Bundle();
        fromBytes.putByteArray("pic", new byte[] {1});
        for (Bundle params : new Bundle[] {fromFile, fromBytes}) {
            // An unknown endpoint makes both the file path and the byte path return the server's
            // error body, not an exception.
            assertEquals(3, new JSONObject(Utility.uploadPic(Utility.UPLOAD_URL + "/none", params)).getInt("error_code"));
        }
    }
}
