package com.baidu.social.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokenStoreTest {

    private Context context;
    private BaiduAccessTokenHelper helper;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        helper = new BaiduAccessTokenHelper(context);
        Utility.getSupportPlatforms().clear();
        Utility.initPlatformsConfig(context);
    }

    static Bundle token(String mediaType, String accessToken, String expiresIn) {
        Bundle b = new Bundle();
        b.putString("media_type", mediaType);
        b.putString("access_token", accessToken);
        b.putString("expires_in", expiresIn);
        return b;
    }

    @Test
    public void savedTokenIsReadBackUnderItsMediaTypeAndValid() {
        long before = System.currentTimeMillis();
        helper.saveToken(token("renren", "tok-renren", "3600"));

        BaiduAccessTokenHelper.Access2Token stored = helper.getAccessToken("renren");
        assertEquals("tok-renren", stored.getAccess_token());
        assertTrue(stored.getExpires_time() >= before + 3600 * 1000L);
        assertTrue(helper.isAccessTokenValid("renren"));
        assertFalse(helper.isAccessTokenValid("kaixin"));
        assertNull(helper.getAccessToken("kaixin"));
    }

    @Test
    public void tokenWhoseExpiryHasPassedIsNotValid() {
        helper.saveToken(token("kaixin", "old", "-1"));
        assertEquals("old", helper.getAccessToken("kaixin").getAccess_token());
        assertFalse(helper.isAccessTokenValid("kaixin"));
    }

    @Test
    public void emptyBundleSavesNothing() {
        helper.saveToken(new Bundle());
        helper.saveToken(null);
        assertEquals("", helper.getTokenList(Utility.getSupportPlatforms().toArray(new String[0])));
    }

    @Test
    public void tokenListsJoinStoredTokensAndSkipPlatformsWithout() {
        helper.saveToken(token("sinaweibo", "a", "60"));
        helper.saveToken(token("baidu", "b", "60"));
        String[] platforms = {"sinaweibo", "qqweibo", "baidu"};

        assertEquals("a,b", helper.getTokenList(platforms));
        assertEquals("a,b", Utility.getTokenList(context, platforms));
        assertEquals("", helper.getTokenList(new String[0]));
        assertEquals("", Utility.getTokenList(context, new String[] {"qqweibo"}));
    }

    @Test
    public void cleanRemovesOneOrAllTokensAndApiKeyIsKept() {
        helper.saveToken(token("sinaweibo", "a", "60"));
        helper.saveToken(token("renren", "r", "60"));
        helper.saveToken(token("baidu", "b", "60"));
        helper.putApi_Key("key-1");

        helper.cleanAccessToken("sinaweibo");
        assertNull(helper.getAccessToken("sinaweibo"));
        assertEquals("r", helper.getAccessToken("renren").getAccess_token());

        helper.cleanAllAccessToken();
        assertNull(helper.getAccessToken("renren"));
        assertNull(helper.getAccessToken("baidu"));
        assertEquals("key-1", new BaiduAccessTokenHelper(context).getApi_key());
    }
}
