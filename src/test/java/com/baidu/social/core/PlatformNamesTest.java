/*
 * Checks Utility's static lookups from display names and type strings to types, icon names, logo
 * names and share-choice icons. Unknown, empty or null input gives null rather than an error.
 */
package com.baidu.social.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformNamesTest {

    @Test
    public void displayNamesMapToTypesWithOrWithoutCase() {
        // getTypeByDisplayName accepts "qq空间", but getPlatformFromDisplayName returns null for it
        // and needs DISPLAY_NAME_QZONE.
        assertEquals("qqdenglu", Utility.getTypeByDisplayName("qq空间"));
        assertNull(Utility.getPlatformFromDisplayName("qq空间"));
        assertEquals("qqdenglu", Utility.getPlatformFromDisplayName(Utility.DISPLAY_NAME_QZONE));
        assertEquals("sms", Utility.getTypeByDisplayName(Utility.DISPLAY_NAME_SMS));
        assertNull(Utility.getTypeByDisplayName(""));
        assertNull(Utility.getTypeByDisplayName("人人网"));
    }

    @Test
    public void iconsAndLogosFollowThePlatform() {
        assertEquals(Utility.ICON_WEIXINQUAN, Utility.getIconNameByName(Utility.DISPLAY_NAME_WEIXINQUAN));
        // "SinaWeibo" in mixed case still maps to ICON_SINA. "renren" has no icon, and a null name
        // has no logo or icon.
        assertEquals(Utility.ICON_SINA, Utility.getPlatformIconName("SinaWeibo"));
        assertEquals(Utility.LOGO_EMAIL, Utility.getPlatformLogoName("email"));
        assertNull(Utility.getPlatformIconName("renren"));
        assertNull(Utility.getPlatformLogoName(null));
        assertNull(Utility.getIconNameByName(null));
    }

    @Test
    public void shareChoiceIconsExistOnlyForBaiduRoutedPlatforms() {
        // The boolean picks the enabled or the disabled icon. Types that are not Baidu-routed,
        // such as weixin, email or sms, have neither.
        assertEquals(Utility.ICON_SHARE_CHOICE_KAIXIN, Utility.getShareChoiceIconByType("kaixin", true));
        assertEquals(Utility.ICON_SHARE_CHOICE_KAIXIN_DISABLE, Utility.getShareChoiceIconByType("kaixin", false));
        assertNull(Utility.getShareChoiceIconByType("weixin_session", true));
        assertNull(Utility.getShareChoiceIconByType("email", true));
        assertNull(Utility.getShareChoiceIconByType("sms", false));

        // The weixin timeline type is refused even in upper case. Any other string, even
        // "anything", is accepted.
        assertFalse(Utility.isBaiduPlatformSupport("WEIXIN_TIMELINE"));
        assertTrue(Utility.isBaiduPlatformSupport("renren"));
        assertTrue(Utility.isBaiduPlatformSupport("anything"));
    }
}
