/*
 * Checks that SecurityUtil.encryptLongText turns each piece of input of at most 117 bytes into one
 * 172-character block, joined with no newlines. 117 'a' characters give one block of 172
 * characters, and 118 give two blocks, 344 characters.
 */
package com.branovel.branovel.util;

import com.branovel.branovel.AppTest;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class SecurityUtilTest extends AppTest {

    @Test
    public void longTextIsEncryptedIn172CharacterBlocksPer117Characters() {
        char[] text = new char[118];
        Arrays.fill(text, 'a');
        String one = SecurityUtil.encryptLongText(new String(text, 0, 117));
        String two = SecurityUtil.encryptLongText(new String(text));
        assertEquals(172, one.length());
        assertEquals(344, two.length());
        assertFalse(two.contains("\n"));
        // 118 three-byte characters: pieces of 39 characters fill 117 bytes, so four blocks
        assertEquals(4 * 172, SecurityUtil.encryptLongText(new String(text).replace('a', '中')).length());
    }
}
