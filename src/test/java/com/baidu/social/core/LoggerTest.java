/*
 * Checks that BaiduSocialLogger writes nothing while it is off. Once on, it must write
 * tab-separated lines to sslog1.txt or sslog2.txt in a folder it fixes when its class loads.
 * Writing happens in the background, so the test polls the files instead of reading them once.
 */
package com.baidu.social.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /**
     * Reads whichever of the two log files exist, in order, so the count covers lines written to
     * either one.
     */
    private static List<String> logLines(File dir) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String name : new String[] {"sslog1.txt", "sslog2.txt"}) {
            File f = new File(dir, name);
            if (f.exists()) {
                lines.addAll(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
            }
        }
        return lines;
    }

    @Test
    public void linesAreWrittenInBatchesOfThirtyOnceTheLoggerIsOn() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The logger fixes its folder when its class loads, which may have been in an earlier test.
        Field path = BaiduSocialLogger.class.getDeclaredField("LOG_FILE_NAME_PATH");
        path.setAccessible(true);
        File dir = new File((String) path.get(null));
        dir.mkdirs();

        for (int i = 0; i < 30; i++) {
            BaiduSocialLogger.d("Test", "off " + i);
        }
        // The pause gives any background write time to happen before the test asserts that the
        // files are still empty.
        Thread.sleep(300);
        assertTrue(logLines(dir).isEmpty());

        BaiduSocialLogger.on();
        for (int i = 0; i < 29; i++) {
            BaiduSocialLogger.i("Test", "line " + i);
        }
        // This is the 30th line (29 from the loop plus 1). The endsWith check below shows that
        // debug uses the tag "BaiduSSLog".
        BaiduSocialLogger.debug("last");
        List<String> lines = logLines(dir);
        // Rereads every 100 ms until 30 lines appear or 10 s pass. The count assertion then fails
        // if the lines never came.
        for (long end = System.currentTimeMillis() + 10000; lines.size() < 30 && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            lines = logLines(dir);
        }

        assertEquals(30, lines.size());
        // Each line is "yyyy-MM-dd HH:mm:ss", a tab, a tag with no spaces, a tab, then the
        // message.
        assertTrue(lines.stream().allMatch(l -> l.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\t\\S+\t.*")));
        assertTrue(lines.stream().anyMatch(l -> l.endsWith("BaiduSSLog\tlast")));
        assertFalse(lines.stream().anyMatch(l -> l.contains("off")));
    }
}
