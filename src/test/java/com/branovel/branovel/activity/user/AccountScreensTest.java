/*
 * Tests the account screens against the stub server and its Db: password login, SMS-code login
 * with an image captcha and a countdown that survives a relaunch, registration followed by setting
 * a nickname, and a password reset. The helpers type into fields, click views, wait for a given
 * toast, and follow an intent that one screen started into a new activity. Others wait for a
 * captcha answer and count SMS requests. Each flow asserts both what the UI shows and what was
 * stored, in preferences through UserManager and on the server in Db.
 */
package com.branovel.branovel.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.branovel.branovel.AppTest;
import com.branovel.branovel.R;
import com.branovel.branovel.model.Const;
import com.branovel.branovel.model.EvenbusMessage;
import com.branovel.branovel.util.UserSession.PrefsHelper;
import com.branovel.branovel.util.UserSession.UserManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stub.server.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountScreensTest extends AppTest {

    /**
     * Collects the action of each EvenbusMessage in posting order; a test registers it and
     * unregisters it when done.
     */
    public static class Events {
        final List<String> actions = new ArrayList<>();

        @Subscribe
        public void on(EvenbusMessage message) {
            actions.add(message.action);
        }
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void toast(String text) throws Exception {
        // Waits until the latest toast has exactly this text; a toast shown earlier with other
        // text does not count.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The screen that `from` opened, started from the intent it sent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Consumes the next intent that `from` started, checks its target class, then builds the
        // screen from that intent so its extras reach the new activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return show(Robolectric.buildActivity(type, intent));
    }

    /** Waits for the captcha image of the type (Fresco, session cookie stored) and answers its text. */
    String captcha(String type) throws Exception {
        // Waits for the server to have issued a captcha of this type and for the cookie set to be
        // saved, then returns the captcha's answer text.
        waitFor(() -> server.lastCaptcha(type) != null && PrefsHelper.getInstance().getStringSet("cookie", null) != null);
        return server.lastCaptcha(type);
    }

    int smsRequests() {
        int n = 0;
        for (stub.server.StubServer.Rec r : server.requests()) {
            // Only send_sms requests are counted, so a check can prove that rejected input never
            // sent an SMS.
            if (r.path.startsWith("/api/v1/send_sms/")) n++;
        }
        return n;
    }

    @Test
    public void loginWithPasswordSavesTheUserAndPostsTheEvent() throws Exception {
        Events events = new Events();
        EventBus.getDefault().register(events);
        LoginActivity a = show(Robolectric.buildActivity(LoginActivity.class));
        type(a, R.id.etPhone, "13800000001");
        type(a, R.id.etPwd, "wrong1");
        click(a, R.id.btnLogin);
        toast("密码错误");
        assertNull(PrefsHelper.getInstance().getString(Const.SP_USER_DATA, null));
        // A wrong password shows the server's message, saves no user and leaves the screen open.
        assertFalse(a.isFinishing());

        type(a, R.id.etPwd, "123456");
        click(a, R.id.btnLogin);
        waitFor(a::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals("7c9e6679f3a94b1d8e2a5b3c4d5e6f01", UserManager.getUserInfo().uuid);
        // A good login finishes the screen, saves the stub user with its uuid and posts
        // ACTION_LOGIN as the first event.
        assertEquals(LoginActivity.ACTION_LOGIN, events.actions.get(0));
        EventBus.getDefault().unregister(events);
    }

    @Test
    public void loginWithSmsCodeChecksInputCaptchaAndCodeAndKeepsTheCountdown() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class);
        LoginActivity a = show(controller);
        click(a, R.id.rbtnLoginForCode);
        // Switching to code login loads a type "20" captcha, whose answer is kept to spot the next
        // one.
        String first = captcha("20");
        type(a, R.id.etPhone, "1380000000");
        click(a, R.id.btnGetCode);
        toast("请输入正确的手机号码");
        type(a, R.id.etPhone, "13800000001");
        click(a, R.id.btnGetCode);
        toast("请输入图片中的验证码");
        // A 10-digit phone and then an empty image code are both rejected on the client, so no SMS
        // request went out.
        assertEquals(0, smsRequests());

        type(a, R.id.etCode, "0000");
        click(a, R.id.btnGetCode);
        toast("图片验证码错误");
        // A wrong answer makes a new captcha appear, and waiting until it differs from the first
        // ensures the answer typed next is the current one.
        waitFor(() -> !first.equals(server.lastCaptcha("20")));
        type(a, R.id.etCode, server.lastCaptcha("20"));
        click(a, R.id.btnGetCode);
        toast("验证码已发送，请注意查看");
        assertFalse(a.findViewById(R.id.btnGetCode).isEnabled());
        // After a send, the button is disabled and the send time is saved under LOING_CODE_TIME,
        // so it is above 0.
        assertTrue(PrefsHelper.getInstance().getLong(Const.CodeTime.LOING_CODE_TIME, 0) > 0);

        // 重新打开登录页：倒计时接着走
        controller.pause().stop().destroy();
        LoginActivity b = show(Robolectric.buildActivity(LoginActivity.class));
        TextView getCode = b.findViewById(R.id.btnGetCode);
        // A new instance reads the saved time and keeps counting down, showing a label such as
        // "59秒"; the pattern accepts 0 to 69 seconds.
        waitFor(() -> getCode.getText().toString().matches("[1-6]?\\d秒"));
        assertFalse(getCode.isEnabled());

        click(b, R.id.rbtnLoginForCode);
        type(b, R.id.etPhone, "13800000001");
        String sms = server.lastSms("13800000001");
        // Picks a code that surely differs from the real one: 222222 if the SMS was 111111, else
        // 111111.
        type(b, R.id.etPwd, sms.equals("111111") ? "222222" : "111111");
        click(b, R.id.btnLogin);
        toast("短信验证码错误");
        type(b, R.id.etPwd, sms);
        click(b, R.id.btnLogin);
        waitFor(b::isFinishing);
        assertEquals("13800000001", UserManager.getUserInfo().phone);
    }

    @Test
    public void registerChecksTheRulesThenSetsTheNickname() throws Exception {
        LoginActivity login = show(Robolectric.buildActivity(LoginActivity.class));
        click(login, R.id.tvRegister);
        RegisterActivity r = next(login, RegisterActivity.class);
        assertEquals("注册账号", r.titleText.getText().toString());
        type(r, R.id.etPhone, "13900000009");
        type(r, R.id.etImageCode, captcha("21"));
        click(r, R.id.btnGetCode);
        toast("验证码已发送，请注意查看");

        type(r, R.id.etCode, server.lastSms("13900000009"));
        type(r, R.id.etPwd, "abc123");
        type(r, R.id.etConfirmPwd, "abc123");
        click(r, R.id.btnRegister);
        // The checks run in this order: agreement first, then length, then the match, since
        // "abc12" with "abc124" reports the length rather than the mismatch.
        toast("未同意《》");
        ((CheckBox) r.findViewById(R.id.cbRule)).setChecked(true);
        type(r, R.id.etConfirmPwd, "abc124");
        click(r, R.id.btnRegister);
        toast("两次密码不一致");
        type(r, R.id.etPwd, "abc12");
        click(r, R.id.btnRegister);
        toast("密码为6-14位");
        type(r, R.id.etPwd, "abc123");
        type(r, R.id.etConfirmPwd, "abc123");
        click(r, R.id.btnRegister);
        waitFor(r::isFinishing);
        // A successful registration finishes both the register screen and the login screen that
        // opened it, and saves the new user.
        assertTrue(login.isFinishing());
        assertEquals("13900000009", UserManager.getUserInfo().phone);

        RegisterSuccessfulActivity s = next(r, RegisterSuccessfulActivity.class);
        type(s, R.id.etNickName, "新 球迷!9");
        // The nickname filter drops the space and '!': "新 球迷!9" becomes "新球迷9", which is stored
        // both locally and in Db.
        assertEquals("新球迷9", ((EditText) s.findViewById(R.id.etNickName)).getText().toString());
        click(s, R.id.btnOK);
        waitFor(s::isFinishing);
        assertEquals("新球迷9", UserManager.getUserInfo().nickname);
        assertEquals("新球迷9", Db.userByPhone("13900000009").nickname);
    }

    @Test
    public void forgetPasswordResetsItWithTheSmsCode() throws Exception {
        LoginActivity login = show(Robolectric.buildActivity(LoginActivity.class));
        click(login, R.id.btnForgetPwd);
        ForgetPwdActivity f = next(login, ForgetPwdActivity.class);
        type(f, R.id.etPhone, "13800000002");
        type(f, R.id.etImageCode, captcha("24"));
        click(f, R.id.btnGetCode);
        toast("验证码已发送，请注意查看");
        type(f, R.id.etCode, server.lastSms("13800000002"));
        type(f, R.id.etPwd, "newpass1");
        type(f, R.id.etConfimPwd, "newpass1");
        click(f, R.id.btnNext);
        waitFor(f::isFinishing);
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        // The reset changes the stored password in the stub Db.
        assertEquals("newpass1", Db.userByPhone("13800000002").pwd);
    }
}
