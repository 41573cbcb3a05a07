/*
 * Checks how Utility.initPlatformsConfig fills its static list of supported platforms. Without
 * assets/platforms.xml it uses six defaults; otherwise it uses exactly the listed platform
 * elements, in order. getTypeByPos indexes that list and returns SHARE_TYPE_UNKNOW past its end.
 * isCheckMediaType accepts a type only when it is both configured and Baidu-routed.
 */
package com.baidu.social.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlatformConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The list lives in Utility for the whole process, so without this reset one test's platforms
     * would carry into the next.
     */
    @Before
    public void unconfigured() {
        Utility.getSupportPlatforms().clear();
    }

    /** An app whose assets hold this platforms.xml. */
    private ContextWrapper appWithPlatformsXml(String xml) throws Exception {
        File apk = tmp.newFile("app.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/platforms.xml"));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    @Test
    public void withoutPlatformsXmlTheSixDefaultsAreSupported() {
        Utility.initPlatformsConfig(RuntimeEnvironment.getApplication());

        assertEquals(Arrays.asList("sinaweibo", "qqweibo", "kaixin", "qqdenglu", "renren", "baidu"),
                Utility.getSupportPlatforms());
        // Index 2 of the six defaults is "kaixin". Index 6 is one past the last entry.
        assertEquals("kaixin", Utility.getTypeByPos(2));
        assertEquals(Utility.SHARE_TYPE_UNKNOW, Utility.getTypeByPos(6));
    }

    @Test
    public void platformsXmlGivesExactlyItsPlatformsInOrder() throws Exception {
        // This XML has a declaration and the next test's does not, so both forms are shown to
        // parse.
        Utility.initPlatformsConfig(appWithPlatformsXml("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<platforms><platform>renren</platform><platform>weixin_session</platform>"
                + "<platform>sinaweibo</platform></platforms>"));

        assertEquals(Arrays.asList("renren", "weixin_session", "sinaweibo"), Utility.getSupportPlatforms());
        assertEquals("sinaweibo", Utility.getTypeByPos(2));
        assertEquals(Utility.SHARE_TYPE_UNKNOW, Utility.getTypeByPos(3));
    }

    @Test
    public void onlyConfiguredBaiduRoutedTypesPassTheMediaTypeCheck() throws Exception {
        Utility.initPlatformsConfig(appWithPlatformsXml(
                "<platforms><platform>renren</platform><platform>weixin_session</platform></platforms>"));

        assertTrue(Utility.isCheckMediaType("renren"));
        // "weixin_session" is configured but refused, so configuration alone is not enough.
        // "sinaweibo" is routed but not configured. null and "" also give false.
        assertFalse(Utility.isCheckMediaType("weixin_session"));
        assertFalse(Utility.isCheckMediaType("sinaweibo"));
        assertFalse(Utility.isCheckMediaType(null));
        assertFalse(Utility.isCheckMediaType(""));
    }
}
