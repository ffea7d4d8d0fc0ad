/*
 * Base for Robolectric tests of the host app. Before each test it resets the SDK singletons and
 * the login statics, prepares the device, starts MainActivity through resume and settles. Helpers
 * then set up SDK state, read what was sent to Unity through the log, and inspect or drive the
 * newest dialog, including calls to the page's JavaScript interface.
 */
package com.dortavan.g023g.prod;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.solnonia.myplaysdk.business.MatchPayment;
import com.solnonia.myplaysdk.service.MyplayService;
import com.solnonia.myplaysdk.service.OnlineService;
import com.solnonia.myplaysdk.ui.WebViewDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import myplay1.backend.MyplayBackend;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts MainActivity as the start does, on a device whose SDK singletons begin anew. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostCase {
    protected static final String KEY = "com.dortavan.g023g.prod";
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // In these four classes, every static field whose type is the class itself is set to null,
        // so each getInstance builds a fresh object instead of reusing one from an earlier test.
        for (Class<?> type : new Class<?>[] {MyplaySdk.class, MyplayService.class, OnlineService.class, MatchPayment.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // The login statics are cleared too, so one test's login does not carry into the next.
        LoginInfo.setPgid("");
        LoginInfo.setPassword("");
        LoginInfo.setBundling(false);
        // The device is prepared before the activity is built, so MainActivity starts on the
        // prepared device.
        Start.prepareDevice();
        // setup drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Start.settle();
    }

    protected static MyplayBackend backend() throws Exception {
        return MyplayBackend.start(RuntimeEnvironment.getApplication());
    }

    protected void initSdk() throws Exception {
        activity.initAosMyPlaySdk(KEY, "zh_tw", "1001", "900001", "5");
        Start.settle();
    }

    /** Init, then the bundled account M10000001 is logged in, as after the member page. */
    protected void loggedIn() throws Exception {
        initSdk();
        // Sets the login fields directly instead of going through the backend.
        LoginInfo.setPgid("M10000001");
        LoginInfo.setPassword("lk-pass-1");
        LoginInfo.setBundling(true);
    }

    protected static List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Strips the 17-character "UnitySendMessage " prefix, so "UnitySendMessage
            // BootingScript.OnResponsePermission true" becomes "BootingScript.OnResponsePermission
            // true".
            if (item.msg.startsWith("UnitySendMessage ")) messages.add(item.msg.substring(17));
        }
        return messages;
    }

    protected static String lastUnity() {
        List<String> messages = unity();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** The newest dialog that is showing. */
    protected static Dialog dialog() {
        return Start.openDialog();
    }

    protected static String alertMessage() {
        // String.valueOf turns a null message into "null"; the cast fails if the newest dialog is
        // not an AlertDialog.
        return String.valueOf(shadowOf((AlertDialog) dialog()).getMessage());
    }

    protected static String pageUrl() {
        return shadowOf(((WebViewDialog) dialog()).getWebView()).getLastLoadedUrl();
    }

    /** The open web page's script calls its JavaScript interface, from the bridge's thread. */
    protected static void js(String method, String... args) throws Exception {
        Object page = shadowOf(((WebViewDialog) dialog()).getWebView()).getJavascriptInterface(WebViewDialog.JS_INTERFACE_NAME);
        // The call runs on a separate thread that is joined before settling, so the test goes on
        // only after the method has returned.
        Thread bridge = new Thread(() -> Start.call(page, method, Arrays.asList(args), null));
        bridge.start();
        bridge.join();
        Start.settle();
    }

    protected static void chooseItem(int which) throws Exception {
        ((AlertDialog) dialog()).getListView().performItemClick(null, which, which);
        Start.settle();
    }
}
