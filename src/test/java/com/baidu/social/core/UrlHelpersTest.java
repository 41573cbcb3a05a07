package com.baidu.social.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlHelpersTest {

    @Test
    public void parseUrlJoinsQueryAndFragmentAndTheFragmentWins() {
        Bundle b = Utility.parseUrl("https://host/path?a=1&shared=query#shared=fragment&b=%E4%B8%AD");
        assertEquals("1", b.getString("a"));
        assertEquals("fragment", b.getString("shared"));
        assertEquals("中", b.getString("b"));
        assertTrue(Utility.parseUrl("not a url").isEmpty());

        Bundle blank = Utility.parseUrl("https://host/cb?code=&state#token=1");
        assertEquals("", blank.getString("code"));
        assertEquals("", blank.getString("state"));
    }

    @Test
    public void encodedValuesDecodeBackToThemselves() {
        Bundle params = new Bundle();
        params.putString("text", "a b&c=d/中文");
        params.putString("plain", "x");
        Bundle back = Utility.decodeUrl(Utility.encodeUrl(params));

        assertEquals("a b&c=d/中文", back.getString("text"));
        assertEquals("x", back.getString("plain"));
        assertEquals("", Utility.encodeUrl(null));
    }

    @Test
    public void authUrlAsksForAMobileTokenForThePlatform() {
        String url = Utility.getAuthUrlWithShareType("key 1", "renren");
        assertTrue(url.startsWith(Utility.AUTH_URL + "?"));
        Bundle params = Utility.parseUrl(url);
        assertEquals("key 1", params.getString("client_id"));
        assertEquals("renren", params.getString("media_type"));
        assertEquals("token", params.getString("response_type"));
        assertEquals("oob", params.getString("redirect_uri"));
        assertEquals("mobile", params.getString("display"));
    }
}
