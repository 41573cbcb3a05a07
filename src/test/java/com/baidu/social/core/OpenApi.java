package com.baidu.social.core;

import android.os.Bundle;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

/** Test helper: waits for the open API stand-in that the build starts, and asks it for tokens. */
final class OpenApi {

    /**
     * Tries a 1 s connect every 250 ms and throws AssertionError with the last failure after 30 s.
     * The socket is closed at once because only reachability matters.
     */
    static void awaitServer() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", 443), 1000);
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("open API stand-in not listening on 127.0.0.1:443", e);
                }
                Thread.sleep(250);
            }
        }
    }

    /** A token issued for that user, through the token endpoint as the SSO login calls it. */
    static JSONObject issueToken(String mediaType, String mediaUid) throws Exception {
        // media_token and client_id are fixed values. Only the platform type and user id change
        // from test to test.
        Bundle params = new Bundle();
        params.putString("grant_type", "media_token");
        params.putString("media_token", "platform-token");
        params.putString("media_uid", mediaUid);
        params.putString("media_type", mediaType);
        params.putString("client_id", "app-key");
        return new JSONObject(Utility.openUrl(Utility.TOKEN_URL, "POST", params));
    }
}
