/*
 * Hosts the Unity player and exposes public methods the Unity side calls for permissions, local
 * push notifications, network status, country code, anti-cheat user info and MyplaySdk login,
 * payment and event logging, with results returned through UnityPlayer.UnitySendMessage. Lifecycle
 * callbacks are forwarded to MyplaySdk and XigncodeClient, and the network listeners are
 * registered on create and resume and unregistered on pause and destroy. A phone-state listener
 * caches the mobile signal percentage in m_networkStrength, which getNetworkLevel reads later.
 * MyplaySdk reports login and payment outcomes as Messages on two handlers; these are turned into
 * JSON and sent to AnalyticsSingleton. The server id and role values stored by the init, login and
 * buy calls are later sent by uploadLoginInfo after a successful gid lookup.
 */
package com.dortavan.g023g.prod;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.app.OnCompleteListener;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Xigncode callback interface so the anti-cheat client can report detections
 * through OnHackDetected; onCreate passes this instance as the callback.
 */
public class MainActivity extends UnityPlayerNativeActivity implements XigncodeClientSystem.Callback {
    private static final String TAG = "MainActivity";
    /**
     * Fallback payload with the same result/message/data shape as the success payloads but result
     * -1, sent to Unity when login, gid or payment fails or its JSON can't be built.
     */
    private static final String JSONSTRING_FAIL = "{\"result\":-1, \"message\":\"fail\", \"data\":\"null\"}";
    /**
     * Request code for the Play Services error dialog; its result reaches onActivityResult, which
     * forwards every code to MyplaySdk.
     */
    private static final int RC_PLAY_SERVICES_RESOLUTION = 9000;
    /**
     * Returned by getCurrentNetworkType for a connected network that is neither mobile nor Wi-Fi,
     * so it stays distinct from -1, which means no connection.
     */
    private static final int UNKNOWN_CODE = 99;

    private static Activity m_mainActivity = null;

    // GCM
    LKPushHelper m_pushHelper = null;

    // MyPlay
    private final MyLoginHandler m_myLoginHandler = new MyLoginHandler(this);
    /**
     * Both handlers are passed to MyplaySdk.initAsync: the login handler receives what codes 0 to
     * 2 and the payment handler codes 4 and 5.
     */
    private final MyPaymentHandler m_myPaymentHandler = new MyPaymentHandler(this);
    /**
     * Together with m_roleId and m_roleLevel this is filled from Unity arguments and sent by
     * uploadLoginInfo once getGid succeeds; login and buy overwrite only the server id.
     */
    private String m_serverId;
    private String m_roleId;
    private String m_roleLevel;
    private MyplaySdk m_myplaySdk;
    private Activity context;
    /**
     * Stays false until init message 0 reports RETURN_CODE "-100"; while it is false, each
     * initAosMyPlaySdk call starts initAsync again.
     */
    private boolean sdkInitSucceed;

    // network
    private static final int MAX_SIGNAL_ASU_VALUE = 31;
    /**
     * Method names looked up by reflection in onSignalStrengthsChanged, because the signal value
     * is read through whichever of these getters exists and returns a known value.
     */
    private static final String SIGNAL_STRENGTH_GSM = "getGsmSignalStrength";
    private static final String SIGNAL_STRENGTH_LTE = "getLteSignalStrength";
    private MyPhoneStateListener m_phoneStateListener = null;
    private TelephonyManager m_telephonyManager = null;
    private SignalStrength m_signalStrength;
    /**
     * Mobile signal as a 0-100 percentage; it starts at 100 before any signal callback arrives and
     * is returned by getNetworkLevel when the active network is mobile.
     */
    private int m_networkStrength = 100;
    private ConnectivityManager m_connectivityManager = null;
    /**
     * Gates only the messages sent to Unity; when it is false, the listeners still run and
     * m_networkStrength keeps updating.
     */
    private boolean m_isActiveNetworkTrace = false;
    /**
     * Null means no Wi-Fi receiver is registered; registerNetworkReceiver and
     * unregisterNetworkReceiver rely on this.
     */
    BroadcastReceiver m_wifiReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // GCM
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // Xigncode
        int result = XigncodeClient.getInstance().initialize(this, "YOUR_XIGNCODE_LICENSE", "", this);
        if (result != 0)
            OnHackDetected(result, "InitFail");

        // network
        m_mainActivity = MainActivity.this;
        // Must be set before registerNetworkReceiver, which calls listen on this manager.
        m_telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        registerNetworkReceiver();

        // Used as the context for SDK initialization and for SDK alerts.
        context = this;
        m_myplaySdk = MyplaySdk.getInstance();

        Log.d("Unity", "Myplay Version : " + MyplaySdk.VERSION + " / " + MyplaySdk.VERSION_DETAIL);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // onPause has usually cleared m_wifiReceiver already, so this call stops the phone
        // listener again and skips a second unregisterReceiver.
        unregisterNetworkReceiver();

        m_myplaySdk.onDestroy();

        XigncodeClient.getInstance().cleanup();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Listeners stop while paused; onResume registers a new Wi-Fi receiver and restarts the
        // signal callbacks.
        unregisterNetworkReceiver();

        m_myplaySdk.onPause();

        XigncodeClient.getInstance().onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();

        registerNetworkReceiver();

        // Play Services is checked again on every resume, so the error dialog or alert can
        // reappear; the result is ignored here, and the registration service starts only from
        // onCreate.
        checkPlayServices();

        m_myplaySdk.onResume();

        XigncodeClient.getInstance().onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        m_myplaySdk.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        m_myplaySdk.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The dialog can't be cancelled, so the only way out is OK, which finishes the activity; Play
     * Services failures and hack detection both end here.
     */
    private void alertAndFinish(String errMsg) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setMessage(errMsg);
        dlgAlert.setTitle("Lost Kingdom");
        dlgAlert.setCancelable(false);
        dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        dlgAlert.create().show();
    }

    ///// Get PhoneNumber
    public String GetPhoneNumber() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Reads the SIM line number through TelephonyManager, which needs the READ_PHONE_STATE
        // permission listed in Permission.
        return tm.getLine1Number();
    }

    ///// For GCM
    public String getGCMToken() {
        String token = null;
        InstanceID instanceID = InstanceID.getInstance(this);
        try {
            // The sender id comes from the gcm_defaultSenderId resource; on IOException the error
            // is logged and null is returned.
            token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        return token;
    }

    /**
     * Returns true only on SUCCESS; a user-resolvable error shows the Play Services dialog, and
     * any other error shows the alert that finishes the activity.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int errCode = googleAPI.isGooglePlayServicesAvailable(this);
        if (errCode != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(errCode)) {
                googleAPI.getErrorDialog(this, errCode, RC_PLAY_SERVICES_RESOLUTION).show();
            } else {
                Log.e(TAG, "This device is not supported.");
                String errMsg = googleAPI.getErrorString(errCode);
                alertAndFinish(errMsg);
            }
            return false;
        }
        return true;
    }

    ///// Get Permission
    public void getPermission() {
        // 안드로이드 마시멜로 이상에서는 권한 관리 필요
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 권한을 가지고 있는 경우 true
            if (Permission.hasGranted(this))
                UnityPlayer.UnitySendMessage("BootingScript", "OnResponsePermission", "true");
            // 권한을 가지고 있지 않은 경우 권한 요청
            else Permission.getPermission(this);
        }
        // 마시멜로 이전 버전인 경우, 항상 허용이므로 true
        else {
            // Before Android M, permissions are granted at install time, so Unity gets "true"
            // without a request.
            UnityPlayer.UnitySendMessage("BootingScript", "OnResponsePermission", "true");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only PERMISSIONS_REQUEST is handled, and grantResults is not read; the answer is "true"
        // only if every permission in Permission.PERMISSIONS is granted when this runs.
        switch (requestCode) {
            // 권한 요청 타입인 PERMISSIONS_REQUEST 값을 비교
            case Permission.PERMISSIONS_REQUEST: {
                // 권한을 모두 가지고 있는 경우 true, 아니면 false
                UnityPlayer.UnitySendMessage("BootingScript", "OnResponsePermission", Permission.hasGranted(this) ? "true" : "false");
            }
            break;
        }
    }

    private LKPushHelper getPushHelper() {
        // Created on first use and reused for adding, cancelling and clearing notifications.
        if (m_pushHelper == null) m_pushHelper = new LKPushHelper();
        return m_pushHelper;
    }

    ///// Local Push Notification
    public void addLocalPush(int type, int remainSeconds, String contentTitle, String contentBody) {
        // 밀리초로 알림 시간을 지정하지만, 유니티에서는 초로 입력 받기로함
        long alarmTimeMilliSecond = System.currentTimeMillis() + (remainSeconds * 1000);
        // Unity passes seconds; for example, remainSeconds 60 at time T ms gives T + 60000. The
        // int type is mapped with LocalPushType.valueFromInt.
        getPushHelper().addLocalPush(this, LKPushHelper.LocalPushType.valueFromInt(type), alarmTimeMilliSecond, contentTitle, contentBody);
    }

    // 푸시 취소
    public void cancelLocalPush(int type) {
        // Cancels by the same type mapping that addLocalPush used.
        getPushHelper().cancelLocalPush(this, LKPushHelper.LocalPushType.valueFromInt(type));
    }

    // 열려 있는 푸시를 제거
    public void clearPushNotification() {
        getPushHelper().clearPushNotification(this);
    }

    public void setActivateReceiver(boolean activate) {
        m_isActiveNetworkTrace = activate;
    }

    /**
     * A connected mobile network returns the cached m_networkStrength, Wi-Fi returns the live
     * Wi-Fi level from 0 to 99, and any other type or no connection returns 0.
     */
    public int getNetworkLevel() {
        if (getConnectivityManager() == null) return getWifiLevel();
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    return m_networkStrength;

                case ConnectivityManager.TYPE_WIFI:
                    return getWifiLevel();
            }
        }
        return 0;
    }

    private int getWifiLevel() {
        int level = 0;
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            // With 100 levels, calculateSignalLevel maps the RSSI to a value from 0 to 99, so full
            // strength is 99 and not 100.
            level = WifiManager.calculateSignalLevel(info.getRssi(), 100);
        }

        return level;
    }

    /**
     * Returns TYPE_MOBILE or TYPE_WIFI, UNKNOWN_CODE for another connected type, and -1 when
     * nothing is connected; without a ConnectivityManager it guesses Wi-Fi from a level above 0.
     */
    public int getCurrentNetworkType() {
        if (getConnectivityManager() == null)
            return getWifiLevel() > 0 ? ConnectivityManager.TYPE_WIFI : -1;

        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_WIFI:
                    return info.getType();
            }
            return UNKNOWN_CODE;
        }
        return -1;
    }

    public String getMobileNetworkType() {
        if (getConnectivityManager() == null) return "Unknown";

        int type = m_telephonyManager.getNetworkType();
        NetworkInfo network = getConnectivityManager().getActiveNetworkInfo();
        String netName = "Unknown";
        try {
            // getActiveNetworkInfo can return null when no network is active; the exception is
            // caught and netName stays "Unknown".
            netName = network.getSubtypeName();
        } catch (Exception e) {
            Log.d("Unity", e.toString());
        }

        // For example, NETWORK_TYPE_LTE gives "4G" and NETWORK_TYPE_HSPA gives "3G"; any type not
        // listed falls to the default branch, which checks the subtype name.
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";

            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";

            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3G";

            default:
                // 타입 값으로 구분되지 않는 경우 subtype 명으로 체크
                if (netName.equalsIgnoreCase("TD-SCDMA") || netName.equalsIgnoreCase("WCDMA") || netName.equalsIgnoreCase("CDMA2000")) {
                    return "3G";
                }
                return "Unknown";
        }
    }

    /**
     * True only when an active network exists and reports connected; without a
     * ConnectivityManager, a Wi-Fi level above 0 counts as connected.
     */
    public boolean isNetworkConnected() {
        if (getConnectivityManager() == null) return (getWifiLevel() > 0);

        NetworkInfo network = getConnectivityManager().getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            return true;
        }

        return false;
    }

    private ConnectivityManager getConnectivityManager() {
        // Looked up once and cached for the activity's lifetime.
        if (m_connectivityManager == null) {
            m_connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        }

        return m_connectivityManager;
    }

    private void registerNetworkReceiver() {
        // The phone listener object is kept across pause and resume and only subscribed or
        // unsubscribed through listen.
        if (m_phoneStateListener == null) {
            m_phoneStateListener = new MyPhoneStateListener();
        }

        if (m_wifiReceiver == null) {
            // Recreated and registered after each unregister, because unregisterNetworkReceiver
            // clears the field; while it is set, the receiver is registered already.
            m_wifiReceiver = new MyWifiStateListener();
            registerReceiver(m_wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }

        // Starts the signal-strength callbacks that feed m_networkStrength; this runs on every
        // register call, including onCreate and each onResume.
        m_telephonyManager.listen(m_phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    private void unregisterNetworkReceiver() {
        if (m_phoneStateListener != null) {
            // LISTEN_NONE stops the callbacks but keeps the listener object for the next
            // registerNetworkReceiver.
            m_telephonyManager.listen(m_phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        if (m_wifiReceiver != null) {
            unregisterReceiver(m_wifiReceiver);
            // 이미 해제된 리시버를 다시 해제하지 않도록 비운다
            m_wifiReceiver = null;
        }
    }

    /**
     * Maps an ASU reading of 0 to 31 to a percentage and truncates it; for example, 15 * 100 / 31
     * = 48.38, which gives 48, and 31 gives 100.
     */
    private int getCalculateSignalStrength(int signalStrength) {
        return (int) (signalStrength * 100.0f / MAX_SIGNAL_ASU_VALUE);
    }

    private class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            super.onDataConnectionStateChanged(state, networkType);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // Wi-Fi strength is reported by MyWifiStateListener, so on Wi-Fi this returns without
            // changing m_networkStrength or notifying Unity.
            int currentNetworkType = getCurrentNetworkType();
            if (currentNetworkType == ConnectivityManager.TYPE_WIFI) return;
            if (currentNetworkType == -1 || !isNetworkConnected())
                m_networkStrength = 0;
            else {
                // LTE 또는 GSM 신호 세기를 리플렉션으로 조회한다.
                Method[] methods = SignalStrength.class.getMethods();
                // Kept in a field so the reflective getters below can be called on it.
                m_signalStrength = signalStrength;

                // The first matching getter that returns a value other than 99, the unknown
                // marker, sets the strength and ends the loop; if none does, m_networkStrength
                // keeps its previous value.
                for (Method method : methods) {
                    if (method.getName().equals(SIGNAL_STRENGTH_LTE) || method.getName().equals(SIGNAL_STRENGTH_GSM)) {
                        try {
                            Object ret = method.invoke(m_signalStrength);
                            if (ret != null) {
                                // The getter's result is parsed from its string form; a failed
                                // call or parse is logged, and the loop goes on to the next
                                // method.
                                int asu = Integer.parseInt(ret.toString());
                                if (asu != 99) {
                                    m_networkStrength = getCalculateSignalStrength(asu);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            Log.d("Unity", "method call error : " + e.toString() + " / " + method.getName());
                        }
                    }
                }
            }

            // The value is sent on every signal callback, even when it has not changed.
            if (m_isActiveNetworkTrace) {
                UnityPlayer.UnitySendMessage("NetworkStateReceiver", "OnNetworkStrengthChange", String.valueOf(m_networkStrength));
            }
        }
    }

    /**
     * Fires on Wi-Fi scan-result broadcasts and sends a strength to Unity without touching
     * m_networkStrength; on mobile data it returns early.
     */
    private class MyWifiStateListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int currentNetworkType = getCurrentNetworkType();
            if (currentNetworkType == ConnectivityManager.TYPE_MOBILE) return;
            // With no connection this sends 0; when connected, getNetworkLevel gives the Wi-Fi
            // level, or 0 for a type coded UNKNOWN_CODE.
            int wifiStrength = currentNetworkType == -1 || !isNetworkConnected() ? 0 : getNetworkLevel();
            if (m_isActiveNetworkTrace) {
                UnityPlayer.UnitySendMessage("NetworkStateReceiver", "OnNetworkStrengthChange", String.valueOf(wifiStrength));
            }
        }
    }

    public String getCountryIsoCode() {

        // App의 Locale을 기준으로 국가코드를 가져온다.

        try {

            // The app's locale is tried first, then the SIM country, then the network country; the
            // first two-letter code found wins.
            Locale locale = getApplicationContext().getResources().getConfiguration().locale;

            if (locale != null) {

                String cc = locale.getCountry();

                if (cc != null && cc.length() == 2)
                    return cc.toLowerCase(Locale.US);  // e.g. "tw" or "us" or "kr"
            }


            // SIM
            String cc = m_telephonyManager.getSimCountryIso();

            if (cc != null && cc.length() == 2)
                return cc.toLowerCase(Locale.US);  // e.g. "tw" or "us" or "kr"


            // 네트워크
            cc = m_telephonyManager.getNetworkCountryIso();

            if (cc != null && cc.length() == 2)
                return cc.toLowerCase(Locale.US);  // e.g. "tw" or "us" or "kr"

        } catch (Exception e) {

            // An exception at any step skips the remaining sources and ends in the "zz" default
            // below.
            Log.e("Unity", "error in getCountrycode" + e.toString());
        }
        // 국가코드를 얻지 못할 경우 WorldWide 국가코드를 반환한다.

        return "zz";
    }

    /**
     * The init result arrives later as message 0 on m_myLoginHandler; "zh_tw" uses the SDK's
     * default-locale overload, and every other language forces en_US.
     */
    public void initAosMyPlaySdk(String bundleId, String language, String mStoreCode, String playerId, String mAdSrc) {
        m_serverId = mStoreCode;
        m_roleId = playerId;
        m_roleLevel = mAdSrc;

        // myplaySDK init
        if (!sdkInitSucceed) {
            if (language.equals("zh_tw"))
                m_myplaySdk.initAsync(context, bundleId, m_myLoginHandler, m_myPaymentHandler);
            else
                m_myplaySdk.initAsync(context, bundleId, m_myLoginHandler, m_myPaymentHandler, new Locale("en", "US"));
        }
    }

    /**
     * The login result arrives as message 1 or 2 on m_myLoginHandler, so the server id must be
     * stored before the member center opens.
     */
    public void loginAosMyPlaySdk(String mStoreCode) {
        m_serverId = mStoreCode;
        showMyPlayMembercenter();
    }

    public void showMyPlayMembercenter() {
        m_myplaySdk.showMemberCenter();
    }

    /**
     * The purchase outcome arrives as message 4 or 5 on m_myPaymentHandler.
     */
    public void buyAos(String mStoreCode, String playerId, String mAdSrc, String buyParam) {
        m_serverId = mStoreCode;
        m_myplaySdk.payFor(buyParam, mStoreCode, playerId, mAdSrc);
    }

    public void setAosLanguage(String mLanguage, String mCountryCode) {
        Locale locale = new Locale(mLanguage, mCountryCode);
        m_myplaySdk.setLocale(locale);
    }

    // 0: 초기화 결과, 1: 로그인 성공, 2: 로그인 실패
    private void loginHandleMessage(Message msg) {
        // For case 0 the message object must be a JSONObject, and only RETURN_CODE "-100" marks
        // success.
        switch (msg.what) {
            case 0:
                JSONObject obj = (JSONObject) msg.obj;
                String returnCode = obj.optString("RETURN_CODE");
                if ("-100".equals(returnCode)) {
                    sdkInitSucceed = true;
                } else {
                    sdkInitSucceed = false;
                    String returnMsg = obj.optString("RETURN_MSG");
                    m_myplaySdk.showAlert(context, returnMsg);
                }
                break;
            case 1:
                Log.d(TAG, "debug: login succeed");
                // Success here only starts an asynchronous gid request; Unity gets the login
                // payload from getGidComplete.
                m_myplaySdk.getGid(new OnCompleteListener() {
                    @Override
                    public void onComplete(JSONObject paramJsonObject) {
                        getGidComplete(paramJsonObject);
                    }
                });
                break;
            case 2:
                Log.d(TAG, "debug: login failed");
                // A failed login is sent to Unity as JSONSTRING_FAIL with nothing further.
                UnityPlayer.UnitySendMessage("AnalyticsSingleton", "CallBacFromNative", JSONSTRING_FAIL);
                break;
            default:
                Log.d(TAG, "debug: login default : " + msg.what);
                break;
        }
    }

    // 4: 결제 성공, 5: 결제 실패
    private void paymentHandler(Message msg) {
        // The object is cast to String and used only in the default log line.
        String msgStr = (String) msg.obj;
        switch (msg.what) {
            case 4:
                Log.d(TAG, "State.DEAL_SUCCESS");
                break;
            case 5:
                Log.d(TAG, "State.DEAL_FAIL");
                break;
            default:
                Log.d(TAG, "default : " + msgStr);
                break;
        }

        String jsonStr;

        try {
            boolean state = false;
            // Only what 4 counts as success; 5 and any other code give result -1 and message
            // "fail".
            if (msg.what == 4) {
                state = true;
            }

            JSONObject paymentJsonObj = new JSONObject();
            paymentJsonObj.put("result", state ? 0 : -1);
            paymentJsonObj.put("message", state ? "success" : "fail");
            // The data field holds the Message's own string form, not msg.obj.
            paymentJsonObj.put("data", msg.toString());

            jsonStr = paymentJsonObj.toString();
        } catch (JSONException e) {
            jsonStr = JSONSTRING_FAIL;
        }

        UnityPlayer.UnitySendMessage("AnalyticsSingleton", "CallBacFromNative", jsonStr);
    }

    /**
     * On "-100", data is a nested JSON string such as {"gid":...,"token":...} under result 0; on
     * any other code, the SDK alert shows RETURN_MSG and Unity gets JSONSTRING_FAIL.
     */
    private void getGidComplete(JSONObject paramJsonObject) {
        String returnCode = paramJsonObject.optString("RETURN_CODE");
        String jsonStr;

        if ("-100".equals(returnCode)) {
            // Preset so that a JSONException while building the object still sends the fail
            // payload.
            jsonStr = JSONSTRING_FAIL;
            try {
                JSONObject loginParam = new JSONObject();
                loginParam.put("gid", LoginInfo.getPgid());
                loginParam.put("token", LoginInfo.getLoginToken());

                JSONObject loginJsonObj = new JSONObject();
                loginJsonObj.put("result", 0);
                loginJsonObj.put("message", "success");
                loginJsonObj.put("data", loginParam.toString());

                jsonStr = loginJsonObj.toString();
            } catch (JSONException e) {
            }
            // Uses the server id and role values last stored by init, login or buy.
            m_myplaySdk.uploadLoginInfo("3", m_serverId, m_roleId, m_roleLevel);
            Log.d(TAG, "debug: getGid() succeed");
        } else {
            jsonStr = JSONSTRING_FAIL;
            String returnMsg = paramJsonObject.optString("RETURN_MSG");
            m_myplaySdk.showAlert(context, returnMsg);
        }

        UnityPlayer.UnitySendMessage("AnalyticsSingleton", "CallBacFromNative", jsonStr);
    }


    ///// MyPlay Callback
    private static class MyLoginHandler extends Handler {

        /**
         * The weak reference lets a destroyed activity be collected while the SDK still holds this
         * handler.
         */
        private final WeakReference<MainActivity> m_activity;

        public MyLoginHandler(MainActivity activity) {
            m_activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has been collected, the message is dropped.
            MainActivity activity = m_activity.get();
            if (activity != null) {
                activity.loginHandleMessage(msg);
            }
        }
    }

    private static class MyPaymentHandler extends Handler {

        private final WeakReference<MainActivity> m_activity;

        public MyPaymentHandler(MainActivity activity) {
            // Runs during MainActivity field initialization, before onCreate.
            Log.d(TAG, "MyPaymentHandler : " + activity.toString());
            m_activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "MyPaymentHandler handleMessage");
            MainActivity activity = m_activity.get();
            if (activity != null) {
                activity.paymentHandler(msg);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every request code, including RC_PLAY_SERVICES_RESOLUTION, is forwarded to MyplaySdk.
        m_myplaySdk.onActivityResult(requestCode, resultCode, intent);
    }

    public void sendMyplayEventLogLevelUp(String aLevel) {
        m_myplaySdk.levelUpEvent(aLevel);
    }

    public void sendMyplayEventLogTutorialComplete(String aContentId) {
        m_myplaySdk.tutorialCompletionEvent(aContentId);
    }

    public void sendMyplayEventLogSpentGem(int aPrice) {
        // The first two arguments are fixed; only the price comes from Unity.
        m_myplaySdk.spendCreditEvent("NA", "寶石", aPrice);
    }

    public void sendMyplayEventLogUnlockAchievement(String aAchievementName) {
        m_myplaySdk.unlockedAchievementAcEvent(aAchievementName);
    }

    @Override
    public void OnHackDetected(int i, String s) {
        // The code is logged as 8-digit hex; for example, 26 gives "0000001A".
        Log.e("LostKingdom", String.format("OnHackDetected(%08X, %s)", i, s));

        // The dialog is built through runOnUiThread, so this also works when the callback arrives
        // off the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertAndFinish("因探測到非正常登陸而結束遊戲。");
            }
        });
    }

    @Override
    public void OnLog(String s) {
    }

    @Override
    public int SendPacket(byte[] bytes) {
        return 0;
    }

    /**
     * Passes the Unity-supplied key to XigncodeClient as the user info.
     */
    public void setXigncodeUserInfo(String key) {
        XigncodeClient.getInstance().setUserInfo(key);
    }
}
