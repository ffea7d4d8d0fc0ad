/*
 * Runs the host activity under Robolectric as an interactive session. run() prepares the device
 * and reads commands from standard input. Each line is split by words(), carried out by perform()
 * and followed by report(). perform() takes the newest showing dialog from openDialog() and calls
 * methods by name through call(). report() settles, then prints new dialog states, opens started
 * screens of this package, runs registration services, and prints new log lines, backend calls and
 * changed alarm or notification lists. The counters and the seen map are what limit report() to
 * news, and the wait verb advances now() so due alarms fire.
 */
package com.dortavan.g023g.prod;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import com.android.vending.billing.BillingStandIn;
import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.ui.WebViewDialog;
import com.solnonia.myplaysdk.widget.AssistiveTouch;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import myplay1.backend.MyplayBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start: plays the hosts of MainActivity. Android is Robolectric's; the myPlay1 backend and
 * Play's billing are the stand-ins; and Unity is played by the lines on standard input:
 *   METHOD ARG...       calls MainActivity's public method by name (ints, booleans, "strings")
 *   press LABEL         presses the open dialog's button
 *   item N              chooses item N of the open dialog's list, or of the open list screen
 *   back                cancels the open dialog
 *   js METHOD ARG...    the open web page's script calls its JavaScript interface
 *   touch               taps the floating myPlay1 button
 *   pick FILE           the image chooser returns FILE
 *   wait SECONDS        time passes; due alarms fire
 *   sleep SECONDS       the person pauses (for real)
 *   host pause|stop|restart|start|resume|destroy   the activity's lifecycle
 *   allow | deny        the person answers the permission request
 *   wifi RSSI | mobile RSSI | offline   the device's network changes (a Wi-Fi scan or signal reading follows)
 *   referrer TEXT       the Play Store's install referrer broadcast
 *   sdk METHOD ARG...   a game calls MyplaySdk's public method by name (a Context is the game's activity)
 * It prints what each call returns, each UnitySendMessage, each dialog, page, screen, alarm and
 * notification that comes up, the stand-ins' calls and each call that the backend accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Authority of the Images provider; a URI on it names a file on this machine by its path.
     */
    public static final String IMAGES = "com.dortavan.g023g.prod.start.images";
    /**
     * Set by prepareDevice(); tests read it to get a paid purchase.
     */
    public static BillingStandIn billing;
    /**
     * Set by prepareDevice(); report() reads its call list.
     */
    private static MyplayBackend backend;

    /**
     * Last description printed for each dialog, keyed by identity so that two equal dialogs still
     * count apart. Null marks a dialog that was hidden, so it prints again when shown.
     */
    private final Map<Object, String> seen = new IdentityHashMap<>();
    private ActivityController<MainActivity> controller;
    /**
     * The screen in front: the host at first, then the last own-package screen that report()
     * opened. The item, wifi, mobile and referrer verbs act on it.
     */
    private Activity top;
    /**
     * The last started intent; pick sends its result here, so the chooser must be the last screen
     * started.
     */
    private Intent lastStarted;
    /**
     * Last printed alarm and notification lists; a list prints again only when it changes.
     */
    private String lastAlarms = "[]";
    private String lastNotifications = "[]";
    /**
     * Milliseconds added by wait; now() adds them to the wall clock.
     */
    private long waited;
    /**
     * How many log lines and backend calls report() has already gone through; only later ones are
     * printed.
     */
    private int logsShown;
    private int callsShown;
    // the ad, attribution and payment stand-ins, whose calls are printed
    private static final List<String> STAND_IN_TAGS = java.util.Arrays.asList("AppsFlyer", "Chartboost", "Facebook", "FreeMyCard", "TWMGameCash");

    // the wall clock, with the time that "wait" let pass
    private long now() {
        return System.currentTimeMillis() + waited;
    }

    /** A phone with a SIM on LTE, Play services, the Play Store's billing and the myPlay1 backend. */
    public static Application prepareDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        backend = MyplayBackend.start(app);
        // A ready SIM with a line number and "tw" country codes.
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setLine1Number("0912345678");
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setSimCountryIso("tw");
        shadowOf(phone).setNetworkCountryIso("tw");
        network(app, ConnectivityManager.TYPE_MOBILE, "MOBILE", TelephonyManager.NETWORK_TYPE_LTE, "LTE");
        // A random ANDROID_ID on every run, so each run looks like a new device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new java.util.Random().nextLong()));
        // Installs a package under the Play services name, so a lookup of that package finds it.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        billing = new BillingStandIn();
        // Binding to the billing service intent is answered with the billing object, which the
        // tests then reach through billing.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        // Registers Images under IMAGES so that content URIs on it resolve.
        Robolectric.buildContentProvider(Images.class).create(IMAGES);
        return app;
    }

    /** The active network as a phone reports it; a null type name is no network. */
    private static void network(Context context, int type, String typeName, int subtype, String subtypeName) {
        // newInstance sets no type or subtype names, so they are set by reflection; the telephony
        // network type is set to the subtype too.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
        // Example: offline passes a null type name, and then there is no active network at all.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(typeName == null ? null : info);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(subtype);
    }

    /** Runs the main looper and waits for the app's background work, until all is quiet. */
    public static void settle() throws InterruptedException {
        // Returns after three quiet rounds in a row, or after 30 s. Each round runs the main
        // looper and counts as quiet only if busy() then finds nothing. One busy round resets the
        // count, so a call takes at least three rounds of about 20 ms.
        long end = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy() ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    /**
     * Busy means the main looper still has work, or some other thread has a frame from the
     * "com.solnonia.", "com.dortavan." or "myplay1." packages on its stack. Because of the second
     * check, work on background threads is waited for too.
     */
    private static boolean busy() {
        if (!shadowOf(Looper.getMainLooper()).isIdle()) return true;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The calling thread is skipped: it runs this check and always carries such frames.
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                if (name.startsWith("com.solnonia.") || name.startsWith("com.dortavan.") || name.startsWith("myplay1.")) return true;
            }
        }
        return false;
    }

    @Test
    public void run() throws Exception {
        // run() is a test so that the runner sets up Robolectric; it lasts until standard input
        // ends.
        prepareDevice();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        top = controller.get();
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            // Blank lines and lines starting with # are skipped; every other line is echoed,
            // performed and followed by a report.
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                perform(words(line));
            } catch (Exception e) {
                // A failing command prints its cause and the session goes on. Since call() wraps
                // the method's exception, the cause printed is that exception.
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
            report();
        }
    }

    private void perform(List<String> w) throws Exception {
        String verb = w.get(0);
        List<String> args = w.subList(1, w.size());
        // The newest showing dialog is taken before the verb is looked at. It is null when none
        // shows, and a verb that needs a dialog then throws into run's error line.
        Dialog dialog = openDialog();
        switch (verb) {
            case "press":
                // Buttons are matched by exact text, trying positive, negative, then neutral;
                // example: press OK clicks the first of these whose text is OK.
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && button.getText().toString().equals(args.get(0))) {
                        button.performClick();
                        return;
                    }
                }
                throw new IllegalArgumentException("no button " + args.get(0));
            case "item":
                // An open AlertDialog with a list takes the item; otherwise top must be a
                // ListActivity, or the cast throws.
                int n = Integer.parseInt(args.get(0));
                ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : null;
                if (list == null) list = ((ListActivity) top).getListView();
                list.performItemClick(null, n, n);
                return;
            case "back":
                dialog.cancel();
                return;
            case "js":
                // The page's JavaScript interface object is called on a thread of its own, as a
                // WebView calls such interfaces off the main thread. The join keeps the next
                // report from running before the call ends.
                Object page = shadowOf(((WebViewDialog) dialog).getWebView()).getJavascriptInterface(WebViewDialog.JS_INTERFACE_NAME);
                Thread bridge = new Thread(() -> call(page, args.get(0), args.subList(1, args.size()), null));
                bridge.start();
                bridge.join();
                return;
            case "touch":
                controller.get().getWindow().getDecorView().findViewWithTag(AssistiveTouch.TAG).performClick();
                return;
            case "pick":
                // Uri.encode escapes the whole path, slashes included, into one segment;
                // Images.file reads it back through getPath, which decodes it.
                Uri image = Uri.parse("content://" + IMAGES + "/" + Uri.encode(new File(args.get(0)).getAbsolutePath()));
                shadowOf(controller.get()).receiveResult(lastStarted, Activity.RESULT_OK, new Intent().setData(image));
                return;
            case "wait":
                // The clock moves first, so now() in the alarm check below already counts the
                // wait; example: an alarm due in 30 s fires on wait 60.
                waited += Long.parseLong(args.get(0)) * 1000;
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(args.get(0)) * 1000));
                ShadowAlarmManager alarms = shadowOf((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE));
                // The list is copied because cancelling an alarm removes it from the scheduled
                // list while that list is being walked; each fired alarm is cancelled so it fires
                // once.
                for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                    if (alarm.getTriggerAtMs() <= now()) {
                        alarm.operation.send();
                        ((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
                    }
                }
                return;
            case "sleep":
                Thread.sleep(Long.parseLong(args.get(0)) * 1000);
                return;
            case "host":
                // Looks up a no-argument method of the controller by name, so host pause calls
                // controller.pause().
                controller.getClass().getMethod(args.get(0)).invoke(controller);
                return;
            case "allow":
            case "deny":
                boolean allow = verb.equals("allow");
                // The shadow's permission state is set first. The answer then reaches the activity
                // through dispatchActivityResult with the "@android:requestPermissions:" prefix,
                // which routes it to the activity's permission callback.
                ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
                if (allow) shadowOf(controller.get()).grantPermissions(request.requestedPermissions);
                else shadowOf(controller.get()).denyPermissions(request.requestedPermissions);
                // Every requested permission gets the same answer.
                int[] results = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                ReflectionHelpers.callInstanceMethod(Activity.class, controller.get(), "dispatchActivityResult",
                        ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, request.requestCode),
                        ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, answer), ClassParameter.from(String.class, verb));
                return;
            case "wifi":
                // Wi-Fi becomes the active network while the telephony type stays LTE; the RSSI
                // goes into the connection info, and the scan broadcast follows.
                network(top, ConnectivityManager.TYPE_WIFI, "WIFI", TelephonyManager.NETWORK_TYPE_LTE, "");
                WifiManager wifi = (WifiManager) top.getSystemService(Context.WIFI_SERVICE);
                shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setRssi(Integer.parseInt(args.get(0))).build());
                top.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                return;
            case "mobile":
            case "offline":
                // offline passes no type name, so network() leaves no active network, and its
                // signal reading has no cell parts.
                boolean mobile = verb.equals("mobile");
                network(top, ConnectivityManager.TYPE_MOBILE, mobile ? "MOBILE" : null, mobile ? TelephonyManager.NETWORK_TYPE_LTE : TelephonyManager.NETWORK_TYPE_UNKNOWN, "LTE");
                SignalStrengthBuilder reading = SignalStrengthBuilder.newBuilder();
                // the RSSI goes in the reading's GSM part: the listener reads ASU, which getLteSignalStrength no longer gives on SDK 35
                if (mobile) reading.setCellSignalStrengths(java.util.Collections.singletonList(
                        CellSignalStrengthGsmBuilder.newBuilder().setRssi(Integer.parseInt(args.get(0))).build()));
                shadowOf((TelephonyManager) top.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(reading.build());
                return;
            case "referrer":
                // The broadcast goes only to this package, with the text as its referrer extra.
                top.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(top.getPackageName()).putExtra("referrer", args.get(0)));
                return;
            case "sdk":
                // Context parameters of MyplaySdk's method get the host activity; a non-null
                // return is printed after =>.
                Object returned = call(MyplaySdk.getInstance(), args.get(0), args.subList(1, args.size()), controller.get());
                if (returned != null) System.out.println("=> " + returned);
                return;
            default:
                // Any other verb names a public method of the host activity.
                Object result = call(controller.get(), verb, args, controller.get());
                if (result != null) System.out.println("=> " + result);
        }
    }

    /** Calls the public method NAME with ARGS; each Context parameter takes GAME instead of an argument. */
    static Object call(Object target, String name, List<String> args, Context game) {
        // Takes the first public method, in the unspecified order getMethods returns, whose name
        // matches and whose count of non-Context parameters equals the argument count. Example:
        // for m(Context, int, String) with args [5, x], contexts is 1, 3 - 1 = 2 matches, and
        // values become [game, 5, "x"]. int and boolean parameters are parsed; every other
        // parameter gets the text as it is.
        try {
            for (Method method : target.getClass().getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                int contexts = 0;
                for (Class<?> type : types) if (Context.class.isAssignableFrom(type)) contexts++;
                if (!method.getName().equals(name) || types.length - contexts != args.size()) continue;
                Object[] values = new Object[types.length];
                for (int i = 0, next = 0; i < values.length; i++) {
                    values[i] = Context.class.isAssignableFrom(types[i]) ? game
                            : types[i] == int.class ? (Object) Integer.parseInt(args.get(next++))
                            : types[i] == boolean.class ? (Object) Boolean.parseBoolean(args.get(next++)) : args.get(next++);
                }
                // setAccessible lets the public method be invoked even when its declaring class is
                // not public.
                method.setAccessible(true);
                return method.invoke(target, values);
            }
        } catch (ReflectiveOperationException e) {
            // A failure inside the method comes back as its cause, so run prints the method's own
            // exception.
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
        throw new IllegalArgumentException("no method " + name + " with " + args.size() + " arguments");
    }

    static Dialog openDialog() {
        // Walks the shown dialogs from the newest back and returns the first one still showing, or
        // null.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    private void report() throws Exception {
        // Settling first lets the command's effects finish before anything is read.
        settle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            String text = dialog.isShowing() ? describe(dialog) : null;
            // A dialog prints when it shows with a new description; example: an alert hidden and
            // then shown again prints twice, because hiding stored null.
            if (text != null && !text.equals(seen.get(dialog))) System.out.println(text);
            seen.put(dialog, text);
        }
        Intent started;
        // Drains the screens started by the first top and by the current one. A screen of this
        // package is built and becomes top, and the nested report prints what it shows before the
        // loop goes on. Intents without such a component, like a chooser, are only printed and
        // kept in lastStarted.
        while ((started = shadowOf(top).getNextStartedActivity()) != null || (started = shadowOf(controller.get()).getNextStartedActivity()) != null) {
            System.out.println("screen: " + started);
            lastStarted = started;
            if (started.getComponent() != null && started.getComponent().getPackageName().equals(top.getPackageName())) {
                top = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                report();
            }
        }
        // Each started service is taken off the queue. Only RegistrationIntentService is run, by
        // hand and to completion, and then settled.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service.getComponent() == null || !service.getComponent().getClassName().equals(RegistrationIntentService.class.getName())) continue;
            System.out.println("service: " + service.getComponent().getShortClassName());
            Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
            settle();
        }
        List<String> alarms = new ArrayList<>();
        // Each alarm shows its title extra and the seconds left by now(); example: due 90500 ms
        // ahead prints "in 90s", because the division truncates.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) top.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            alarms.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("title") + " in " + (alarm.getTriggerAtMs() - now()) / 1000 + "s");
        }
        List<String> notes = new ArrayList<>();
        for (Notification note : shadowOf((NotificationManager) top.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            notes.add(note.extras.getString(Notification.EXTRA_TITLE) + ": " + note.extras.getString(Notification.EXTRA_TEXT));
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Prints only log lines added since the last report whose tag is in the list above; the
        // counter then moves to the end.
        for (ShadowLog.LogItem log : logs.subList(logsShown, logs.size())) {
            if (STAND_IN_TAGS.contains(log.tag)) System.out.println("log: " + log.tag + " " + log.msg);
        }
        logsShown = logs.size();
        List<String> calls = backend.calls();
        // Backend calls print the same way, from callsShown on.
        for (String call : calls.subList(callsShown, calls.size())) System.out.println("backend: " + call);
        callsShown = calls.size();
        if (!alarms.toString().equals(lastAlarms)) System.out.println("alarms: " + (lastAlarms = alarms.toString()));
        if (!notes.toString().equals(lastNotifications)) System.out.println("notifications: " + (lastNotifications = notes.toString()));
    }

    private static String describe(Dialog dialog) {
        // A web dialog is described by the last URL its WebView loaded.
        if (dialog instanceof WebViewDialog) {
            WebView web = ((WebViewDialog) dialog).getWebView();
            return "web page: " + shadowOf(web).getLastLoadedUrl();
        }
        if (!(dialog instanceof AlertDialog)) return "dialog: " + dialog;
        AlertDialog alert = (AlertDialog) dialog;
        // An alert prints its title and its message when they are not empty, its list items, and
        // the text of each visible button; example: dialog: title="A" items=[x, y] [Cancel].
        StringBuilder text = new StringBuilder("dialog:");
        if (shadowOf(alert).getTitle().length() > 0) text.append(" title=\"").append(shadowOf(alert).getTitle()).append('"');
        if (shadowOf(alert).getMessage().length() > 0) text.append(" message=\"").append(shadowOf(alert).getMessage()).append('"');
        ListView list = alert.getListView();
        if (list != null && list.getAdapter() != null) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(String.valueOf(list.getAdapter().getItem(i)));
            text.append(" items=").append(items);
        }
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = alert.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) text.append(" [").append(button.getText()).append(']');
        }
        return text.toString();
    }

    private static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        // A quoted word may hold spaces and may be empty; example: js loginResultNew "" "a b"
        // gives js, loginResultNew, an empty word, and a b.
        for (java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line); m.find(); ) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return words;
    }

    /** The device's file picker: serves a file of this machine as content://IMAGES/PATH. */
    public static class Images extends ContentProvider {
        /**
         * The URI path is the file's path on this machine, decoded by getPath.
         */
        private static File file(Uri uri) {
            return new File(uri.getPath());
        }

        @Override
        public String getType(Uri uri) {
            // The type comes from the extension alone: .png and .jpg, in any letter case, give
            // image types; anything else is text/plain.
            String name = uri.getPath().toLowerCase();
            return name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "text/plain";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // One row with the file's name and size, whatever projection was asked for; the size
            // is 0 if the file is missing.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {file(uri).getName(), file(uri).length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens read-only whatever mode is asked; a missing file throws FileNotFoundException.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert returns null, and delete and update report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
