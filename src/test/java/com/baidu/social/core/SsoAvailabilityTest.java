/*
 * Checks when Utility treats a client app's SSO as usable. The package must be installed, the
 * platform's opt-in must be set through setWeiboSsoEnable or setQQSsoEnable, and its versionName
 * must be new enough. The opt-ins are static, so @After switches both off again.
 */
package com.baidu.social.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SsoAvailabilityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void disable() {
        Utility.setWeiboSsoEnable(false);
        Utility.setQQSsoEnable(false);
    }

    private void install(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void checkApkExistFindsInstalledPackagesOnly() {
        // Package names must match exactly, and an empty name is never found.
        install("com.example.client", "1.0");
        assertTrue(Utility.checkApkExist(context, "com.example.client"));
        assertFalse(Utility.checkApkExist(context, "com.example.other"));
        assertFalse(Utility.checkApkExist(context, ""));
    }

    @Test
    public void weiboSsoNeedsTheOptInAndVersionThreeOrLater() {
        // "2.9.1" fails even with the opt-in. Installing "3.0" under the same package replaces the
        // entry, which then passes.
        install("com.sina.weibo", "2.9.1");
        Utility.setWeiboSsoEnable(true);
        assertFalse(Utility.checkSinaSSOSupport(context));

        install("com.sina.weibo", "3.0");
        assertTrue(Utility.checkSinaSSOSupport(context));
        Utility.setWeiboSsoEnable(false);
        assertFalse(Utility.checkSinaSSOSupport(context));
    }

    @Test
    public void qqSsoNeedsTheOptInAndAThreePartVersionFourOrLater() {
        install("com.tencent.mobileqq", "3.9.0");
        Utility.setQQSsoEnable(true);
        assertFalse(Utility.checkTencentSSOSupport(context));

        // "4.2" fails despite its major version of 4 because it has only two parts. "3.9.0" is too
        // low. Only "4.2.1" passes, and clearing the opt-in makes it fail too.
        install("com.tencent.mobileqq", "4.2");
        assertFalse(Utility.checkTencentSSOSupport(context));

        install("com.tencent.mobileqq", "4.2.1");
        assertTrue(Utility.checkTencentSSOSupport(context));
        Utility.setQQSsoEnable(false);
        assertFalse(Utility.checkTencentSSOSupport(context));
    }
}
