package com.branovel.branovel;

import android.app.Activity;
import android.os.Looper;
import android.view.WindowManagerGlobal;

import com.branovel.branovel.db.greendao.DaoManager;
import com.branovel.branovel.net.HttpManage;
import com.branovel.branovel.util.UserSession;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stub.server.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the stub API server on 127.0.0.1:83 (the hosts file maps the app's hosts
 * there), fresh seed and fresh app statics for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // The stub server is started fresh for every test.
        server = StubServer.start(83);
        // App statics survive between tests in the same JVM. Nulling them makes each test build
        // them again.
        HttpManage.mHttpApi = null;
        UserSession.UserManager.userInfo = null;
        clear(UserSession.UserManager.class, "userJson");
        clear(UserSession.PrefsHelper.class, "instance");
        clear(EventBus.class, "defaultInstance");
        clear(DaoManager.class, "instance");
    }

    @After
    public void stopServer() {
        server.stop();
        // Windows left open would draw late answers (images, IM) in the next test's first frames.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) windows.removeView(windows.getRootView(name), true);
    }

    /**
     * Only for static fields, because the target object is null.
     */
    private static void clear(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the condition holds: answers arrive from OkHttp's threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten seconds before the wait fails.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs work that OkHttp threads posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            // Gives background threads time to answer between checks.
            Thread.sleep(10);
        }
    }

    /**
     * Sets the activity up as a shown screen. Robolectric leaves the window's app visibility off,
     * so no view counts as visible and Fresco's drawees load nothing; this turns it on.
     */
    public static <T extends Activity> T show(ActivityController<T> controller) {
        T activity = controller.setup().get();
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                "handleAppVisibility", ClassParameter.from(boolean.class, true));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
