/*
 * Tests HttpManage.request end to end against the AppTest HTTP server. request hands a Flowable,
 * the Host and a Result to HttpManage.request, then waits until either success has recorded a
 * looper or error has recorded a code. Host supplies the CompositeDisposable and turns what it is
 * handed into real toasts, so ShadowToast shows what reached the host. The server records each
 * request, so the tests can check query parameters, headers and the cookie carried over between
 * calls. The last test clears the cached HttpManage.mHttpApi so that createApi reads the saved
 * server address again.
 */
package com.branovel.branovel.net;

import android.os.Looper;
import android.widget.Toast;

import com.branovel.branovel.AppTest;
import com.branovel.branovel.model.Const;
import com.branovel.branovel.model.Version;
import com.branovel.branovel.util.UserSession;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.disposables.CompositeDisposable;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class HttpManageTest extends AppTest {

    /** A request host as the screens are: it toasts what the subscriber hands it. */
    static class Host implements NetDisposableInterface {
        /**
         * Handed to HttpManage through getCompositeDisposable, which is where the request's
         * subscription is added.
         */
        final CompositeDisposable disposable = new CompositeDisposable();

        public CompositeDisposable getCompositeDisposable() {
            return disposable;
        }

        public void showToast(String message) {
            Toast.makeText(RuntimeEnvironment.getApplication(), message, Toast.LENGTH_SHORT).show();
        }

        public void showLoginExpires() {
        }
    }

    static class Result<O> implements HttpManage.ResultListener<O> {
        O data;
        Integer code;
        String message;
        /**
         * Set only by success, from Looper.myLooper, so a test can check which thread delivered
         * the data. A success with null data still ends the wait.
         */
        Looper looper;

        public void success(O model) {
            data = model;
            looper = Looper.myLooper();
        }

        /**
         * code is an Integer so that null can mean "no error yet", which the wait in request
         * relies on.
         */
        public void error(int code, String e) {
            this.code = code;
            message = e;
        }
    }

    /** Held as a screen holds itself: the request keeps only a weak reference to its host. */
    final Host host = new Host();

    /**
     * Blocks the test until one of the two callbacks has run. If neither runs, waitFor gives up.
     */
    private <O> Result<O> request(io.reactivex.Flowable<?> call) throws Exception {
        final Result<O> result = new Result<>();
        HttpManage.request(call, host, true, result);
        waitFor(() -> result.looper != null || result.code != null);
        return result;
    }

    @Test
    public void dataReachesSuccessOnTheMainThreadWithParametersCookieAndHeader() throws Exception {
        Result<Version> first = request(HttpManage.createApi().getVersion(UrlConfig.getBaseIP() + "v1/ver_app/android.json"));
        assertEquals(2, first.data.server_version);
        // The callback runs on the main looper even though the call itself runs off it.
        assertSame(Looper.getMainLooper(), first.looper);
        request(HttpManage.createApi().getVersion(UrlConfig.getBaseIP() + "v1/ver_app/android.json"));

        StubServer.Rec one = server.requests().get(0), two = server.requests().get(1);
        assertEquals("1", one.query.get("v"));
        assertEquals("1", one.query.get("devicetype"));
        // The V-t header is made of whole 172-character blocks, the block size SecurityUtilTest
        // checks for encryptLongText.
        assertEquals(0, one.header("V-t").length() % 172);
        // The first call carries no cookie. The sid the server set is saved under the cookie key
        // and sent as-is on the second call.
        assertNull(one.header("Cookie"));
        String sid = UserSession.PrefsHelper.getInstance().getStringSet("cookie", null).iterator().next();
        assertTrue(sid.startsWith("sid="));
        assertEquals(sid, two.header("Cookie"));
    }

    @Test
    public void serverErrorReachesErrorAndTheHostsToast() throws Exception {
        Result<Object> result = request(HttpManage.createApi().user_login(UrlConfig.getBaseUrl() + "v1/login/login/pwd", "13800000001", "wrong1", null));
        // The server's code and message reach error unchanged, and the host toasts the same
        // message.
        assertEquals(Integer.valueOf(1001), result.code);
        assertEquals("密码错误", result.message);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(result.data);
    }

    @Test
    public void bodyThatFailsToParseIsReported() throws Exception {
        // A 200 reply whose JSON body stops after an opening bracket, so parsing fails.
        server.get("/broken", r -> new StubServer.Reply(200, "application/json", "{\"code\":200,\"data\":[".getBytes()));
        Result<Object> result = request(HttpManage.createApi().getVersion(UrlConfig.getBaseIP() + "broken"));
        assertEquals("数据解析出错！", result.message);
    }

    @Test
    public void savedServerAddressIsUsedByTheNextApi() throws Exception {
        StubServer other = StubServer.start(0);
        try {
            UserSession.PrefsHelper.getInstance().putString(Const.SP_URL, other.base()).commit();
            // Clearing the cached API makes createApi build a new one from the SP_URL just saved.
            HttpManage.mHttpApi = null;
            // user_register takes no URL argument, so it goes to the saved base address.
            Result<Object> result = request(HttpManage.createApi().user_register("13900000009", "123456", "000000"));
            assertNotNull(result.code);
            // Exactly one request reached the other server and none reached the default one.
            assertEquals(1, other.requests().size());
            assertEquals(0, server.requests().size());
        } finally {
            other.stop();
        }
    }
}
