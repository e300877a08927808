/*
 * Robolectric tests for the account screens: profile rows, avatar capture and crop, birthday,
 * nickname, password, phone change, feedback, about and web pages. Most tests log in through the
 * shared login helper, build an activity, drive it with clicks and typing, then check toasts,
 * started intents, the user saved in preferences and the user record in Db. Network work finishes
 * asynchronously, so steps wait with waitFor or idle the main looper before they assert.
 * server.requests() records the app's calls, so a request count of zero proves that validation
 * stopped a save before it was sent.
 */
package com.branovel.branovel.activity.user;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.branovel.branovel.AppTest;
import com.branovel.branovel.R;
import com.branovel.branovel.activity.WebActivity;
import com.branovel.branovel.dialog.DateMenuDialog;
import com.branovel.branovel.model.Const;
import com.branovel.branovel.net.UrlConfig;
import com.branovel.branovel.util.UserSession.PrefsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import stub.server.Db;
import stub.server.StubServer.Rec;

import static com.branovel.branovel.activity.TaskActivityTest.login;
import static com.branovel.branovel.activity.TaskActivityTest.savedUser;
import static com.branovel.branovel.activity.user.AccountScreensTest.click;
import static com.branovel.branovel.activity.user.AccountScreensTest.next;
import static com.branovel.branovel.activity.user.AccountScreensTest.toast;
import static com.branovel.branovel.activity.user.AccountScreensTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyAccountTest extends AppTest {

    /**
     * Uuid of the user that login("13800000001") signs in; tests look this user up in Db and
     * expect it at the end of the level page URL.
     */
    static final String UUID = "7c9e6679f3a94b1d8e2a5b3c4d5e6f01";
    /**
     * Image bytes written into every camera and crop output file; the upload check expects exactly
     * these bytes stored as the avatar.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    /**
     * Reads a TextView's text by id; the cast throws if the id belongs to some other kind of view.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Runs main-looper tasks due within the next second, so posted dialog setup and callbacks have
     * run before the test reads views.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Counts recorded requests whose path starts with the prefix, so "/api/v1/user/edit/" matches
     * any edit call whatever follows it.
     */
    int requests(String path) {
        int n = 0;
        for (Rec r : server.requests()) {
            if (r.path.startsWith(path)) n++;
        }
        return n;
    }

    /**
     * Waits until the server holds a captcha of this type and a cookie set is saved in
     * preferences, then returns that captcha text for the test to type.
     */
    String captcha(String type) throws Exception {
        waitFor(() -> server.lastCaptcha(type) != null && PrefsHelper.getInstance().getStringSet("cookie", null) != null);
        return server.lastCaptcha(type);
    }

    /**
     * Idles first so the list dialog's view exists, since getView() is null before then;
     * performItemClick needs only the position here, so the view argument is null.
     */
    static void pick(MyDataActivity a, int position) {
        idle();
        ((ListView) a.listDialog.getView().findViewById(R.id.lvValue)).performItemClick(null, position, 0);
    }

    @Test
    public void myDataShowsTheUserRowsOpenTheirScreensAndSexIsSaved() throws Exception {
        login("13800000001");
        MyDataActivity a = Robolectric.buildActivity(MyDataActivity.class).setup().get();
        // The phone is masked to its first three and last four digits: 13800000001 shows as
        // 138****0001.
        assertEquals("球迷小王 男 1995-06-18 铁杆球迷 138****0001", text(a, R.id.tvNickName) + " " + text(a, R.id.tvSex)
                + " " + text(a, R.id.tvBirthday) + " " + text(a, R.id.tvLevel) + " " + text(a, R.id.tvPhone));
        int[] rows = {R.id.rlUserName, R.id.rlUserPhone, R.id.rlChangePwd};
        Class<?>[] screens = {SetNickNameActivity.class, ChangePhoneActivity.class, ChangePwdActivity.class};
        // rows and screens are parallel arrays; each click must start the screen at the same
        // index, and getNextStartedActivity removes that intent so the next check sees only its
        // own.
        for (int i = 0; i < rows.length; i++) {
            click(a, rows[i]);
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        click(a, R.id.rlLevel);
        Intent web = shadowOf(a).getNextStartedActivity();
        // The level page URL is GRADE_URL with the user's uuid appended, and the title extra is
        // passed along.
        assertEquals(UrlConfig.GRADE_URL + UUID, web.getStringExtra("url"));
        assertEquals("我的等级", web.getStringExtra("title"));

        click(a, R.id.rlUserSex);
        // Position 1 is the second sex choice; the label changes, and the stored value becomes "2"
        // both in the saved user and in Db.
        pick(a, 1);
        waitFor(() -> "女".equals(text(a, R.id.tvSex)));
        assertEquals("2", savedUser().sex);
        assertEquals("2", Db.userByUuid(UUID).sex);

        // a user saved without a phone number
        Db.userByUuid(UUID).phone = null;
        // Rewrites the saved user JSON from the Db record with phone now null, so a freshly built
        // screen reads it and must show an empty phone field.
        PrefsHelper.getInstance().putString(Const.SP_USER_DATA, Db.userByUuid(UUID).toJson().toString()).apply();
        assertEquals("", text(Robolectric.buildActivity(MyDataActivity.class).setup().get(), R.id.tvPhone));
    }

    @Test
    public void avatarFromCameraOrAlbumIsCroppedAndUploaded() throws Exception {
        login("13800000001");
        // Permissions are granted before the choice, so picking a source launches the camera or
        // album directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        MyDataActivity a = Robolectric.buildActivity(MyDataActivity.class).setup().get();
        click(a, R.id.rlUserHead);
        // Position 0 is the camera choice.
        pick(a, 0);
        IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes through the app's FileProvider uri, whose path is the camera_temp root
        // plus the name of avatarFile.
        assertEquals("com.branovel.branovel.provider", photo.getAuthority());
        assertEquals("/camera_temp/" + a.avatarFile.getName(), photo.getPath());
        // Puts the image bytes into avatarFile before RESULT_OK is returned, as a camera would
        // have done.
        write(Uri.fromFile(a.avatarFile));
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);

        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop input file sits in the external cache directory under branovel/Camera_temp.
        assertEquals(a.getExternalCacheDir() + "/branovel/Camera_temp", new File(crop.intent.getData().getPath()).getParent());
        // The crop result is written to the EXTRA_OUTPUT uri the crop intent carried; returning
        // RESULT_OK then triggers the upload.
        write(crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, null);
        toast("修改成功");
        // Db must hold exactly the PNG bytes under this uuid, and head_pic must point at the
        // uploaded file.
        assertArrayEquals(PNG, Db.avatars.get(UUID));
        assertTrue(Db.userByUuid(UUID).head_pic.contains("/api/avatar/" + UUID + ".png"));

        // 相册：系统相册给回 MediaStore 的 content 地址，路径从媒体库查出
        final File picked = new File(a.getExternalCacheDir(), "picked.png");
        write(Uri.fromFile(picked));
        // Registers a provider for the "media" authority whose query answers with one row holding
        // picked's path in whatever column the app asks for, so the album's content uri can be
        // resolved to a file.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(p);
                c.addRow(new Object[]{picked.getPath()});
                return c;
            }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        click(a, R.id.rlUserHead);
        // Position 1 is the album choice.
        pick(a, 1);
        IntentForResult album = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        shadowOf(a).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        crop = shadowOf(a).getNextStartedActivityForResult();
        // The crop must receive picked as a file uri, which shows that the path came from the
        // media query.
        assertEquals(Uri.fromFile(picked), crop.intent.getData());
    }

    /**
     * Opens the uri's path directly, so only file uris work here; the PNG bytes are written to it.
     */
    static void write(Uri file) throws Exception {
        try (OutputStream out = new FileOutputStream(file.getPath())) {
            out.write(PNG);
        }
    }

    @Test
    public void birthdayDialogOpensOnTheSavedDateAndSavesEpochSeconds() throws Exception {
        login("13800000001");
        MyDataActivity a = Robolectric.buildActivity(MyDataActivity.class).setup().get();
        click(a, R.id.rlUserBirthday);
        idle();
        DateMenuDialog dialog = null;
        // Takes the DateMenuDialog among the shown fragments; if none were shown, dialog stays
        // null and the click below throws.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof DateMenuDialog) dialog = (DateMenuDialog) f;
        }
        // Confirms without turning any wheel, so the date sent is the one the dialog opened on.
        dialog.getView().findViewById(R.id.btnCityOK).performClick();
        waitFor(() -> requests("/api/v1/user/edit/") == 1);
        // The birthday goes out as epoch seconds of local midnight on the saved date: the parsed
        // milliseconds divided by 1000.
        long seconds = new SimpleDateFormat("yyyy-MM-dd").parse("1995-06-18").getTime() / 1000;
        // The last recorded request is the edit just sent.
        assertEquals(String.valueOf(seconds), server.requests().get(server.requests().size() - 1).params.get("birthday"));
        toast("修改成功");
        assertEquals("1995-06-18", savedUser().birthday);
    }

    @Test
    public void nicknameIsFilteredAndOneToEightCharacters() throws Exception {
        login("13800000001");
        SetNickNameActivity a = Robolectric.buildActivity(SetNickNameActivity.class).setup().get();
        assertEquals("球迷小王", text(a, R.id.etNickName));
        // Clears the field; saving an empty nickname shows the 1 to 8 length toast.
        click(a, R.id.ivEmpty);
        a.rightText.performClick();
        assertEquals("昵称由1-8位字符组成", ShadowToast.getTextOfLatestToast());
        // Underscores and punctuation are dropped as the text is typed, so "abc_defgh!i" becomes
        // "abcdefghi", nine characters and still one over the limit.
        type(a, R.id.etNickName, "abc_defgh!i");
        assertEquals("abcdefghi", text(a, R.id.etNickName));
        // Reset so the next assertion reads a fresh toast and not the one left from the empty
        // case.
        ShadowToast.reset();
        a.rightText.performClick();
        assertEquals("昵称由1-8位字符组成", ShadowToast.getTextOfLatestToast());
        assertEquals(0, requests("/api/v1/user/edit/"));

        // Spaces are dropped too: "老王 Go 9" becomes the seven-character "老王Go9", which is
        // accepted, saved on both sides and closes the screen.
        type(a, R.id.etNickName, "老王 Go 9");
        a.rightText.performClick();
        waitFor(a::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("老王Go9", savedUser().nickname);
        assertEquals("老王Go9", Db.userByUuid(UUID).nickname);
    }

    @Test
    public void passwordRulesAreCheckedBeforeTheServerWhichChecksTheOldOne() throws Exception {
        login("13800000001");
        ChangePwdActivity a = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
        // Each case is old, new and confirm passwords plus the expected toast: a five-character
        // old password, a five-character new one outside 6 to 14, then a confirm that differs.
        String[][] cases = {{"12345", "abcdef", "abcdef", "请输入正确的原密码"},
                {"123456", "abcde", "abcde", "密码长度必须为6-14位"},
                {"123456", "abcdef", "abcdeg", "两次密码不一致"}};
        for (String[] c : cases) {
            type(a, R.id.etOldPwd, c[0]);
            type(a, R.id.etPwd, c[1]);
            type(a, R.id.etConfirmPwd, c[2]);
            click(a, R.id.btnChange);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, requests("/api/v1/user/up_pwd"));

        // Fields keep their text between steps: the new password is still "abcdef" from the last
        // case, so only old and confirm are retyped; the server refuses the wrong old password and
        // the screen stays open.
        type(a, R.id.etOldPwd, "654321");
        type(a, R.id.etConfirmPwd, "abcdef");
        click(a, R.id.btnChange);
        toast("原密码错误");
        assertFalse(a.isFinishing());
        // With the correct old password the change is accepted, the screen finishes and Db stores
        // the new password.
        type(a, R.id.etOldPwd, "123456");
        click(a, R.id.btnChange);
        waitFor(a::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("abcdef", Db.userByUuid(UUID).pwd);
    }

    @Test
    public void phoneChangeVerifiesTheOldPhoneThenSavesTheNewOne() throws Exception {
        login("13800000001");
        ChangePhoneActivity a = show(Robolectric.buildActivity(ChangePhoneActivity.class));
        assertEquals("138****0001", text(a, R.id.tvPhone));
        // The old-phone step reads captcha type "22" and the new-phone step type "23", each after
        // the server has issued it.
        type(a, R.id.etImageCode, captcha("22"));
        click(a, R.id.btnGetCode);
        toast("验证码已发送，请注意查看");
        String sms = server.lastSms("13800000001");
        // Types a code certain to differ from the one sent, so the server rejects it and no screen
        // starts.
        type(a, R.id.etCode, sms.equals("111111") ? "222222" : "111111");
        click(a, R.id.btnNext);
        toast("短信验证码错误");
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        type(a, R.id.etCode, sms);
        click(a, R.id.btnNext);
        // Waits with peek so the started intent stays queued for next() to build the new-phone
        // screen from it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);

        ChangePhoneNewActivity b = next(a, ChangePhoneNewActivity.class);
        assertEquals("更换手机号", b.titleText.getText().toString());
        type(b, R.id.etPhone, "13911112222");
        type(b, R.id.etImageCode, captcha("23"));
        click(b, R.id.btnGetCode);
        toast("验证码已发送，请注意查看");
        type(b, R.id.etCode, server.lastSms("13911112222"));
        click(b, R.id.btnChange);
        waitFor(b::isFinishing);
        // Finishing the new-phone screen also finishes the old-phone screen.
        assertTrue(a.isFinishing());
        assertEquals("13911112222", savedUser().phone);
        assertEquals("13911112222", Db.userByUuid(UUID).phone);

        ChangePhoneSuccessActivity c = next(b, ChangePhoneSuccessActivity.class);
        assertEquals("139****2222", text(c, R.id.tvPhone));
        click(c, R.id.btnSuccess);
        assertTrue(c.isFinishing());
        // the two countdowns would tick on into the next tests' frames
        a.countDownSubscriber.dispose();
        b.countdownSubscriber.dispose();
    }

    @Test
    public void feedbackCarriesTheDeviceAndNeedsALogin() throws Exception {
        // Without a login, submitting opens LoginActivity instead of sending; the same screen is
        // submitted again after logging in.
        FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        type(a, R.id.etFeedback, "直播卡顿");
        type(a, R.id.etPhone, "13800000001");
        click(a, R.id.btnOK);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        login("13800000001");
        click(a, R.id.btnOK);
        waitFor(a::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // The stored feedback row is the uuid, a text block of app version, Android SDK level,
        // device model and the typed content, then the contact phone; under Robolectric the model
        // reads robolectric and the level 35.
        assertEquals(Arrays.asList(UUID, "app版本：1.0\nandroid版本：35\n机型:robolectric\n内容:直播卡顿", "13800000001"),
                Arrays.asList(Db.feedback.get(0)));
    }

    @Test
    public void aboutShowsTheVersionName() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("版本号:1.0", text(a, R.id.tvVersion));
    }

    @Test
    public void webPagesWithTitleOrFloatingBackAndRetryAfterAnError() {
        // start() builds an intent with url and title extras; it is taken from the application's
        // started queue to build the activity.
        WebActivity.start(RuntimeEnvironment.getApplication(), UrlConfig.GRADE_URL + UUID, "我的等级");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WebActivity a = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView web = a.findViewById(R.id.mWebView);
        assertEquals(UrlConfig.GRADE_URL + UUID, shadowOf(web).getLastLoadedUrl());
        // With a title extra the title bar shows and the floating back button is hidden.
        assertEquals(View.VISIBLE, a.titleLayout.getVisibility());
        assertEquals("我的等级", a.titleText.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.ivContentBack).getVisibility());

        web.loadUrl("http://m.webapp.example:66/h5/grade/detail.html");
        // One-element array so the anonymous request can report a main-frame flag the test flips
        // later.
        final boolean[] mainFrame = {false};
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://m.webapp.example:66/h5/grade/detail.html"); }
            public boolean isForMainFrame() { return mainFrame[0]; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError lookup = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        View error = a.findViewById(R.id.errorLayout);
        // 页面已显示，其中一张图片加载失败：页面照常显示
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).getWebViewClient().onReceivedError(web, request, lookup);
        assertEquals(View.GONE, error.getVisibility());
        // 页面打不开：主框架的请求出错（域名解析失败），之后进度到 100 也不盖住错误页
        mainFrame[0] = true;
        shadowOf(web).getWebViewClient().onReceivedError(web, request, lookup);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(a.getString(R.string.data_net_error), text(a, R.id.tvErrorText1));
        // The retry button reloads the original URL, and the next full progress hides the error
        // page.
        click(a, R.id.btnTrackProgress);
        assertEquals(UrlConfig.GRADE_URL + UUID, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, error.getVisibility());

        // Without a title extra the title bar is hidden, the title from the page fills the title
        // text, and the floating back button finishes the activity.
        intent = new Intent(a, WebActivity.class).putExtra("url", UrlConfig.RANK_URL);
        WebActivity b = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        web = b.findViewById(R.id.mWebView);
        assertEquals(UrlConfig.RANK_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, b.titleLayout.getVisibility());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "排行榜");
        assertEquals("排行榜", b.titleText.getText().toString());
        click(b, R.id.ivContentBack);
        assertTrue(b.isFinishing());
    }
}
