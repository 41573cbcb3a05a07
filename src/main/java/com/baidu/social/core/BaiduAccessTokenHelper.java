/*
 * Persists tokens in the private SharedPreferences file "baidu_social_sdk", one entry per platform
 * name. Each entry is a JSON string holding the token and its absolute expiry time in
 * milliseconds. saveToken writes an entry from a callback Bundle and getAccessToken reads it back
 * into an Access2Token; the validity check, token list and clean methods build on those two. The
 * API key is stored in the same file under "apikey". Writes use commit, so they finish before the
 * method returns.
 */
package com.baidu.social.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduAccessTokenHelper {

    private SharedPreferences sp;
    private static final String EXPIRES = "expires_in";

    public BaiduAccessTokenHelper(Context context) {
        super();
        sp = context.getSharedPreferences("baidu_social_sdk", Context.MODE_PRIVATE);
    }

    /* key保存到本地 */
    public void putApi_Key(String api_key) {
        sp.edit().putString("apikey", api_key).commit();
    }

    public String getApi_key() {
        return sp.getString("apikey", null);
    }

    /* 保存token信息 */
    public void saveToken(Bundle values) {
        // A null or empty bundle writes nothing.
        if (values == null || values.isEmpty()) {
            return;
        }
        JSONObject saveToken = new JSONObject();
        try {
            saveToken.put("access_token", values.getString("access_token"));
            // expires_in arrives as seconds from now and is stored as an absolute time: "3600" at
            // time T stores T + 3,600,000. A missing or non-numeric value throws
            // NumberFormatException, which the JSONException catch does not handle.
            saveToken.put(EXPIRES, System.currentTimeMillis()
                    + Long.valueOf(values.getString(EXPIRES)) * 1000L);
        } catch (JSONException e) {
        }

        // The entry key is the bundle's media_type, the same name later passed as platform to
        // getAccessToken.
        sp.edit().putString(values.getString("media_type"), saveToken.toString()).commit();
    }

    /**
     * Returns null only when no entry exists. If the stored JSON is missing a field, the returned
     * object keeps whatever was read before the failure, such as a null token with expiry 0.
     * media_type is never set here.
     */
    public Access2Token getAccessToken(String platform) {
        if (sp.getString(platform, null) == null) {
            return null;
        }

        Access2Token access2Token = new Access2Token();
        try {
            JSONObject json = new JSONObject(sp.getString(platform, null));
            access2Token.setAccess_token(json.getString("access_token"));
            access2Token.setExpires_time(json.getLong(EXPIRES));
        } catch (JSONException e) {
        }

        return access2Token;
    }

    public class Access2Token {
        private String media_type;
        private String access_token;
        private long expires_time;

        public String getMedia_type() {
            return media_type;
        }

        public void setMedia_type(String media_type) {
            this.media_type = media_type;
        }

        public String getAccess_token() {
            return access_token;
        }

        public void setAccess_token(String access_token) {
            this.access_token = access_token;
        }

        public long getExpires_time() {
            return expires_time;
        }

        public void setExpires_time(long expires_time) {
            this.expires_time = expires_time;
        }
    }

    public void cleanAccessToken(String platform) {
        sp.edit().remove(platform).commit();
    }

    /* 验证token是否有效 */
    public boolean isAccessTokenValid(String platform) {
        Access2Token accessToken = getAccessToken(platform);

        if (null == accessToken) {
            return false;
        }

        // An entry with no readable expiry gives 0 here and so counts as expired; a token is valid
        // strictly before its expiry instant.
        long expiresTime = accessToken.getExpires_time();
        long currentTime = System.currentTimeMillis();
        return currentTime < expiresTime;
    }

    /**
     * Example: {"a","b"} with stored tokens "x" and "y" gives "x,y". Platforms with no entry, or
     * an entry without a token, are skipped. An empty array, or no stored tokens, gives "".
     */
    public String getTokenList(String[] medias) {
        String accessToken = "";
        if (medias.length > 0) {
            for (String platform : medias) {
                Access2Token storedAccess2Token = getAccessToken(platform);
                if (storedAccess2Token != null && storedAccess2Token.getAccess_token() != null) {
                    accessToken = accessToken.concat(storedAccess2Token.getAccess_token()).concat(",");
                }
            }
            if (!"".equals(accessToken)) {
                // Drops the trailing comma added after the last token.
                accessToken = accessToken.substring(0, accessToken.length() - 1);
            }
        }
        return accessToken;
    }

    public void cleanAllAccessToken() {
        // Removes only entries for the names Utility.getSupportPlatforms returns; the apikey entry
        // stays.
        for (String platform : Utility.getSupportPlatforms()) {
            cleanAccessToken(platform);
        }
    }
}
