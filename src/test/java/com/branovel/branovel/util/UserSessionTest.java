package com.branovel.branovel.util;

import com.branovel.branovel.AppTest;
import com.branovel.branovel.model.Const;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UserSessionTest extends AppTest {

    @Test
    public void savedUserIsReadBackChangedAndLoggedOut() {
        assertFalse(UserSession.UserManager.isLoggedIn());
        UserSession.PrefsHelper.getInstance().putString(Const.SP_USER_DATA, "{\"uuid\":\"u1\",\"nickname\":\"小王\",\"ticket\":5}").apply();
        assertEquals("小王", UserSession.UserManager.getUserInfo().nickname);

        UserSession.UserManager.getUserInfo().ticket = 9;
        UserSession.UserManager.saveUserInfo();
        UserSession.UserManager.userInfo = null;
        UserSession.PrefsHelper.getInstance().putString(Const.SP_USER_DATA, UserSession.PrefsHelper.getInstance().getString(Const.SP_USER_DATA, null) + " ").apply();
        assertEquals(9, UserSession.UserManager.getUserInfo().ticket);

        UserSession.UserManager.logout();
        assertNull(UserSession.UserManager.getUserInfo());
        assertNull(UserSession.PrefsHelper.getInstance().getString(Const.SP_USER_DATA, null));
    }

    @Test
    public void longTextIsEncryptedIn172CharacterBlocksPer117Characters() {
        char[] text = new char[118];
        Arrays.fill(text, 'a');
        String one = SecurityUtil.encryptLongText(new String(text, 0, 117));
        String two = SecurityUtil.encryptLongText(new String(text));
        assertEquals(172, one.length());
        assertEquals(344, two.length());
        assertFalse(two.contains("\n"));
    }

    @Test
    public void base64SkipsWhiteSpace() {
        assertArrayEquals("hello!".getBytes(), Base64Codec.decode("aGVs bG8h\n"));
        assertTrue(Base64Codec.encode(new byte[100]).indexOf('\n') < 0);
    }
}
