/*
 * Robolectric tests of MainActivity's host features, built on HostCase. They cover the start-up
 * alert, Play services and GCM registration, phone and network queries, permissions, the
 * signal-strength receiver, hack and install-referrer handling, local push, and the stop call into
 * the SDK. Small helpers set the active network, telephony and Wi-Fi state through Robolectric
 * shadows before each query.
 */
package com.dortavan.g023g.prod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.solnonia.myplaysdk.business.Device;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

public class MainActivityTest extends HostCase {

    private TelephonyManager telephony() {
        return (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private void network(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network at all; otherwise the network is reported
        // connected with the given type and subtype.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    private void wifiRssi(int rssi) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The info only takes effect once it is set as the Wi-Fi manager's connection info.
        shadowOf(info).setRssi(rssi);
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void startRefusesTheLicenceAndOkFinishes() throws Exception {
        // On a fresh start the newest dialog is the start-up alert with the expected text. The
        // activity finishes only after its positive button is pressed, and destroying it leads to
        // a cleanup line in the Xigncode log.
        AlertDialog alert = (AlertDialog) dialog();
        assertEquals("因探測到非正常登陸而結束遊戲。", alertMessage());
        assertFalse(activity.isFinishing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(ShadowLog.getLogsForTag("Xigncode").toString().contains("cleanup"));
    }

    @Test
    public void startWithoutPlayServicesShowsTheirDialogAndRegistersNothing() throws Exception {
        shadowOf(activity.getPackageManager()).removePackage("com.google.android.gms");
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        // The loop above drains the services queued by the first activity, so the checks below see
        // only what this second activity starts. It must show the SERVICE_MISSING alert and must
        // not start RegistrationIntentService.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.settle();
        assertEquals("SERVICE_MISSING", alertMessage());
        assertFalse(second.isFinishing());
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Intents without a component compare as null and pass.
            assertNotEquals(RegistrationIntentService.class.getName(), started.getComponent() == null ? null : started.getComponent().getClassName());
        }
    }

    @Test
    public void registrationAtStartHandsTheTokenToTheSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // Runs the queued RegistrationIntentService synchronously, so its token, preference and
        // broadcast can be checked right away.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        assertEquals(activity.getGCMToken(), Device.getPushToken());
        // The test token is the sender id followed by a colon and more text.
        assertTrue(Device.getPushToken().startsWith(activity.getString(R.string.gcm_defaultSenderId) + ":"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> QuickstartPreferences.REGISTRATION_COMPLETE.equals(sent.getAction())));
    }

    @Test
    public void phoneNumberAndCountry() {
        shadowOf(telephony()).setLine1Number("0912345678");
        assertEquals("0912345678", activity.GetPhoneNumber());
        assertEquals("us", activity.getCountryIsoCode());
    }

    @Test
    public void permissionsGrantedAnswerAtOnceElseAfterTheRequest() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Permission.PERMISSIONS);
        activity.getPermission();
        // With the permissions denied, getPermission requests them and sends nothing to Unity yet.
        assertNull(lastUnity());
        assertEquals(Arrays.asList(Permission.PERMISSIONS), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        activity.onRequestPermissionsResult(Permission.PERMISSIONS_REQUEST, Permission.PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED});
        // A denied result answers Unity with false.
        assertEquals("BootingScript.OnResponsePermission false", lastUnity());
        shadowOf(app).grantPermissions(Permission.PERMISSIONS);
        activity.onRequestPermissionsResult(Permission.PERMISSIONS_REQUEST, Permission.PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("BootingScript.OnResponsePermission true", lastUnity());
        activity.getPermission();
        // Once the permissions are granted, a second getPermission answers true at once, so true
        // appears twice in total.
        assertEquals(2, Collections.frequency(unity(), "BootingScript.OnResponsePermission true"));
    }

    @Test
    public void networkTypeLevelAndConnection() {
        network(ConnectivityManager.TYPE_WIFI, 0);
        wifiRssi(-55);
        assertEquals(ConnectivityManager.TYPE_WIFI, activity.getCurrentNetworkType());
        // On Wi-Fi the level is the RSSI mapped onto 0 to 99 by calculateSignalLevel with 100
        // levels.
        assertEquals(WifiManager.calculateSignalLevel(-55, 100), activity.getNetworkLevel());
        assertTrue(activity.isNetworkConnected());

        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephony()).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // The mobile generation follows the telephony network type, not the connection's subtype:
        // LTE gives 4G, EDGE gives 2G and HSPAP gives 3G.
        assertEquals("4G", activity.getMobileNetworkType());
        shadowOf(telephony()).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("2G", activity.getMobileNetworkType());
        shadowOf(telephony()).setNetworkType(TelephonyManager.NETWORK_TYPE_HSPAP);
        assertEquals("3G", activity.getMobileNetworkType());
        assertEquals(100, activity.getNetworkLevel());

        network(ConnectivityManager.TYPE_ETHERNET, 0);
        // Ethernet is reported as type 99 with level 0.
        assertEquals(99, activity.getCurrentNetworkType());
        assertEquals(0, activity.getNetworkLevel());

        network(-1, 0);
        shadowOf(telephony()).setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        // With no active network the type is -1, the device is not connected, and the generation
        // is Unknown.
        assertEquals(-1, activity.getCurrentNetworkType());
        assertFalse(activity.isNetworkConnected());
        assertEquals("Unknown", activity.getMobileNetworkType());
    }

    @Test
    public void activeReceiverSendsSignalAndWifiStrength() {
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephony()).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-83).build())).build());
        shadowOf(Looper.getMainLooper()).idle();
        // While the receiver is inactive, a signal change sends nothing to Unity, but the level
        // can still be read: a GSM RSSI of -83 gives 48.
        assertNull("inactive: nothing sent", lastUnity());
        assertEquals(48, activity.getNetworkLevel());

        activity.setActivateReceiver(true);
        shadowOf(telephony()).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-51).build())).build());
        shadowOf(Looper.getMainLooper()).idle();
        // After activation, a change to RSSI -51 is sent as strength 100.
        assertEquals("NetworkStateReceiver.OnNetworkStrengthChange 100", lastUnity());

        network(ConnectivityManager.TYPE_WIFI, 0);
        wifiRssi(-55);
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // A Wi-Fi scan-results broadcast makes the receiver send the Wi-Fi level instead.
        assertEquals("NetworkStateReceiver.OnNetworkStrengthChange " + WifiManager.calculateSignalLevel(-55, 100), lastUnity());

        network(-1, 0);
        shadowOf(telephony()).setSignalStrength(SignalStrengthBuilder.newBuilder().build());
        shadowOf(Looper.getMainLooper()).idle();
        // With no network and an empty signal strength, the strength sent is 0.
        assertEquals("NetworkStateReceiver.OnNetworkStrengthChange 0", lastUnity());
    }

    @Test
    public void hackDetectionShowsTheAlert() throws Exception {
        ((AlertDialog) dialog()).dismiss();
        // The start-up alert is dismissed first, so that the newest dialog is the one raised by
        // the hack report.
        activity.OnHackDetected(0x10, "SpeedHack");
        Start.settle();
        assertEquals("因探測到非正常登陸而結束遊戲。", alertMessage());
        // The code is logged as eight hex digits, so 0x10 becomes 00000010.
        assertTrue(ShadowLog.getLogsForTag("LostKingdom").toString().contains("OnHackDetected(00000010, SpeedHack)"));
    }

    @Test
    public void installReferrerReachesAppsFlyer() throws Exception {
        // The referrer broadcast is limited to this package, and its referrer extra must appear as
        // the first AppsFlyer log line.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(activity.getPackageName()).putExtra("referrer", "utm_source=lk"));
        Start.settle();
        assertEquals("install referrer utm_source=lk", ShadowLog.getLogsForTag("AppsFlyer").get(0).msg);
    }

    @Test
    public void localPushFiresCancelsAndClears() throws Exception {
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notes = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        long before = System.currentTimeMillis();
        // Delays are in seconds: 60 must give a trigger time 60000 ms after the call.
        activity.addLocalPush(1, 60, "體力已回滿", "快回來冒險吧");
        activity.addLocalPush(2, 120, "建築完成", "城牆已升級");
        activity.addLocalPush(2, 90, "建築完成", "城門已升級");
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // Two alarms, not three, because the second type 2 call replaced the first; both use
        // request code 2.
        assertEquals(2, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm first = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(first.getTriggerAtMs() >= before + 60000 && first.getTriggerAtMs() <= System.currentTimeMillis() + 60000);

        // Sending each alarm's PendingIntent delivers the broadcast just as the alarm firing
        // would.
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) alarm.operation.send();
        Start.settle();
        List<Notification> posted = shadowOf(notes).getAllNotifications();
        assertEquals(2, posted.size());
        // Notification id 2 carries the body of the last type 2 call, since replacing the alarm
        // also replaced its extras.
        assertEquals("城門已升級", shadowOf(notes).getNotification(2).extras.getString(Notification.EXTRA_TEXT));

        activity.cancelLocalPush(1);
        // Cancelling type 1 leaves only the type 2 alarm.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        activity.clearPushNotification();
        // Clearing cancels notification ids 0 to 7, which covers both posted notifications.
        assertEquals(0, shadowOf(notes).getAllNotifications().size());
    }

    @Test
    public void stopReachesTheSdk() {
        controller.pause().stop();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("myPlay1 SDK");
        // After pausing and stopping, the latest SDK log line must be sdk.onStop().
        assertEquals("sdk.onStop()", logs.get(logs.size() - 1).msg);
        assertNotNull(activity.getGCMToken());
    }
}
