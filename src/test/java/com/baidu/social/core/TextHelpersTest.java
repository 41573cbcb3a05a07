package com.baidu.social.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.baidu.social.core.sinasso.MD5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextHelpersTest {

    @Test
    public void lengthCountsAsciiAsHalfAndOtherCharactersWhole() {
        assertEquals(2, Utility.calculateLength("ab中"));
        assertEquals(1, Utility.calculateLength("a"));
        assertEquals(3, Utility.calculateLength("中文字"));
        assertEquals(0, Utility.calculateLength(""));
    }

    @Test
    public void minusKeepsOrderAndDropsDuplicates() {
        assertArrayEquals(new String[] {"a", "c"},
                Utility.minus(new String[] {"a", "b", "a", "c"}, new String[] {"b", "x"}));
    }

    @Test
    public void decodeUnicodeTurnsEscapesIntoCharacters() {
        assertEquals("中A\t\n\\q", Utility.decodeUnicode("\\u4e2d\\u0041\\t\\n\\\\q"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void malformedUnicodeEscapeThrows() {
        Utility.decodeUnicode("\\u12zz");
    }

    @Test
    public void md5HexdigestMatchesTheKnownDigest() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.hexdigest("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.hexdigest(new byte[0]));
    }
}
