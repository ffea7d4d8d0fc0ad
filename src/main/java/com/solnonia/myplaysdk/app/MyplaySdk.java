/*
 * Central entry point that a game's Activity uses for startup, login, web pages, payments and
 * analytics, kept as one shared instance. initAsync loads assets/config.properties, picks a
 * preferences file and calls the server on a worker thread. On the success code "-100" it sets
 * service hosts, Google billing and the ad SDKs, and it always reports to the login handler with
 * message what 0. Member, help and community pages open in WebViewDialog with JavaScript bridges
 * that fill LoginInfo and send login message what 1. Payment bridges send payment message what 4
 * for success and 5 for failure. The host must call initAsync first and forward its lifecycle and
 * onActivityResult calls here.
 */
package com.solnonia.myplaysdk.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.freemycard.FreeMyCard;
import com.freemycard.FreeMyCardNotifier;
import com.myplaysdk.ads.Appsflyer;
import com.solnonia.myplaysdk.R;
import com.solnonia.myplaysdk.business.Device;
import com.solnonia.myplaysdk.business.GameCard;
import com.solnonia.myplaysdk.business.GooglePayment;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.solnonia.myplaysdk.business.MatchPayment;
import com.solnonia.myplaysdk.business.Payment;
import com.solnonia.myplaysdk.business.SdkData;
import com.solnonia.myplaysdk.business.VersionControl;
import com.solnonia.myplaysdk.service.MyplayService;
import com.solnonia.myplaysdk.service.OnlineService;
import com.solnonia.myplaysdk.ui.ProductList;
import com.solnonia.myplaysdk.ui.WebViewDialog;
import com.solnonia.myplaysdk.widget.AssistiveTouch;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the host Activity and both handlers in instance fields, so every method after initAsync
 * acts on the Activity given to the most recent initAsync call.
 */
public class MyplaySdk {
    public static final String SDK_TAG = "myPlay1 SDK";
    public static final String VERSION = "4.3.4";
    public static final String RELEASE_DATE = "2017/07/12";
    public static final String VERSION_DETAIL = VERSION + ", " + RELEASE_DATE;
    /**
     * Created lazily by getInstance on the first call and reused for every later call.
     */
    private static MyplaySdk sdk;

    private Activity mActivity;
    private Properties mConfig;
    private AlertDialog mHintDialog;
    private String mPrivateKey;
    private boolean mFacebookSdkEnabled;
    private boolean mChartboostSdkEnabled;
    /**
     * Guards getGid so the login-type "1" upload is sent at most once per instance, however many
     * times getGid succeeds.
     */
    private boolean mType1LogUploaded = false;
    /**
     * Set only when the server's init reply carries "-100"; showMemberPageWith checks it and
     * offers a retry instead of opening a page.
     */
    private boolean mSdkInitSucceed;
    private Handler mLoginHandler;
    private Handler mPaymentHandler;
    private WebViewDialog mWebviewDialog;
    private GooglePayment mGooglePayment;
    private VersionControl mVersionControl;
    private AssistiveTouch mAssistiveTouch;
    /**
     * Stamped when the login bridge reports login type 1, 2 or 3; showMemberPageWith ignores
     * requests that arrive within 2000 ms of it.
     */
    private Date lastLoginTime = null;
    private MyplayService mps;
    private OnlineService os;


    public static MyplaySdk getInstance() {
        if (sdk == null) {
            sdk = new MyplaySdk();
        }
        return sdk;
    }

    /**
     * Never blocks the main thread: a call made there starts a new Thread, while a call from any
     * other thread runs the task inline and returns only when it finishes. So uploadLoginInfo
     * called from getGid's background work runs its upload synchronously on that same background
     * thread.
     */
    static void runOnWorkerThread(Runnable task) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            new Thread(task).start();
        } else {
            task.run();
        }
    }

    private MyplaySdk(){}

    /**
     * Uses the Traditional Chinese (Taiwan) locale when the caller gives none.
     */
    public void initAsync(Activity activity, String privateKey, Handler loginHandler, Handler paymentHandler) {
        initAsync(activity, privateKey, loginHandler, paymentHandler, new Locale("zh", "TW"));
    }

    /**
     * The order of the setup steps matters. Device.context must be set before anything in Device
     * that needs a Context. loadConfig must fill mConfig before the game id is read from it, and
     * the game id must be set before checkPrefrenceFileName, whose third candidate name uses it.
     * The network init runs last, off the main thread.
     */
    public void initAsync(Activity activity, final String privateKey, Handler loginHandler, Handler paymentHandler, Locale locale) {
        Log.d(SDK_TAG, "myplay Sdk init, " + VERSION_DETAIL);
        mActivity = activity;
        mPrivateKey = privateKey;
        mLoginHandler = loginHandler;
        mPaymentHandler = paymentHandler;
        Device.context = activity.getApplicationContext();
        Device.setLocale(locale);
        mps = MyplayService.getInstance();
        loadConfig();
        Device.setGameId(mConfig.getProperty("gameId"));
        final String prefName = checkPrefrenceFileName(activity);
        new SdkData(activity, prefName);

        // With an empty private key only an alert appears: no server call is made and the login
        // handler receives no message.
        if (TextUtils.isEmpty(privateKey)) {
            showAlert(activity, "private key為空");
        } else {
            runOnWorkerThread(new Runnable() {
                public void run() {
                    try {
                        // Sends the private key and the whole config to the server; the reply
                        // decides every step that follows.
                        JSONObject result = mps.init(mPrivateKey, mConfig);
                        String returnCode = result.optString("RETURN_CODE");
                        // "-100" is the success code this class checks in every server reply.
                        if ("-100".equals(returnCode)) {
                            mSdkInitSucceed = true;
                            mVersionControl = new VersionControl(result);
                            // Both MyplayService and OnlineService are pointed at the hosts
                            // returned by the server, so requests made later go there rather than
                            // to any default host.
                            mps.setHost(mVersionControl.getHost());
                            mps.setCbsHost(mVersionControl.getCbsHost());
                            mps.initAppEvent();
                            // Only prepares the update dialog. The login bridge shows it later,
                            // after the user logs in.
                            checkUpdate();
                            mGooglePayment = new GooglePayment(mActivity);
                            mGooglePayment.setHandler(mPaymentHandler);
                            invokeAdsSdk();

                            // os stays null unless init succeeds, and uploadLoginInfo with type
                            // "3" uses it.
                            os = OnlineService.getInstance(mActivity);
                            os.setHost(mVersionControl.getHost());
                            os.setCbsHost(mVersionControl.getCbsHost());
                        }
                        // The handler gets message what 0 carrying the raw JSON reply even when
                        // RETURN_CODE is not "-100", so the game must check the code itself. Only
                        // an IOException or JSONException skips this message.
                        Message msg = Message.obtain(mLoginHandler, 0, result);
                        mLoginHandler.sendMessage(msg);
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        // Dialogs must be built on the UI thread, while this catch block runs on
                        // the worker thread.
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                showRetryInitAlert();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * If the floating button is already on screen it is rebuilt after the locale change; if it was
     * never shown, nothing is created.
     */
    public void setLocale(Locale locale) {
        Device.setLocale(locale);
        if (mAssistiveTouch != null) {
            showAssistiveTouch();
        }
    }

    /**
     * Reuses an existing preferences file by checking candidate names in order and taking the
     * first that holds "deviceId": "MyPlaySDK", then "MyPlaySDKnull", then "MyPlaySDK" plus the
     * game id. With game id "123" the third candidate is "MyPlaySDK123". If none matches, it falls
     * back to "MyPlaySDK".
     */
    private String checkPrefrenceFileName(Activity activity) {
        String fileName = "MyPlaySDK";
        SharedPreferences prefs = activity.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        if (prefs.contains("deviceId")) {
            Log.d(SDK_TAG, fileName + ".xml preference file exists");
        } else {
            fileName = "MyPlaySDK" + "null";
            prefs = activity.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            if (prefs.contains("deviceId")) {
                Log.d(SDK_TAG, fileName + ".xml preference file exists");
            } else {
                fileName = "MyPlaySDK" + Device.getGameId();
                prefs = activity.getSharedPreferences(fileName, Context.MODE_PRIVATE);
                if (prefs.contains("deviceId")) {
                    Log.d(SDK_TAG, fileName + ".xml preference file exists");
                } else {
                    fileName = "MyPlaySDK";
                    Log.d(SDK_TAG, "No preference file exists, create " + fileName);
                }
            }
        }
        return fileName;
    }

    /**
     * Builds a two-key reply shaped like the server's. getGid also uses it for successful results,
     * not only for errors.
     */
    private JSONObject getErrorMsg(String returnCode, String returnMsg) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("RETURN_CODE", returnCode)
              .put("RETURN_MSG", returnMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * Reads assets/config.properties into mConfig. If the file cannot be opened, an alert is shown
     * and mConfig is not replaced.
     */
    private void loadConfig() {
        AssetManager assets = mActivity.getAssets();
        try {
            InputStream in = assets.open("config.properties");
            mConfig = new Properties();
            mConfig.load(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            showAlert(mActivity, "can't open config.properties.");
        }
    }

    /**
     * Builds, but does not show, the update prompt. It is created on the UI thread and stored in
     * mHintDialog. The OK button opens the update URL; a forced update gets no Cancel button, so
     * the user cannot dismiss the prompt that way.
     */
    private void checkUpdate() {
        if (mVersionControl.hasUpdate()) {
            String message = mVersionControl.getUpdateReason();
            final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.update_hinet)
                    .setMessage(message);
            builder.setPositiveButton(mActivity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(mVersionControl.getUpdateUrl()));
                    mActivity.startActivity(intent);
                }
            });
            if (!mVersionControl.isForceUpdate()) {
                builder.setNegativeButton(mActivity.getString(R.string.button_cancel), null);
            }

            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mHintDialog = builder.create();
                }
            });
        }
    }

    /**
     * Each ad SDK starts only when the server's adv info has an entry under its key. The Facebook
     * and Chartboost flags record which SDKs were started, so the lifecycle forwarders below call
     * only those. AppsFlyer needs no flag because it sends one launch event and has no lifecycle
     * calls here.
     */
    private void invokeAdsSdk() {
        Log.d(SDK_TAG, "sdk.onCreate()");

        Map<String, Map<String,String>> advInfos = mVersionControl.getAdvInfos();

        Map<String, String> facebookParams = advInfos.get("Facebook");
        if (facebookParams != null) {
            mFacebookSdkEnabled = true;
            Log.d(SDK_TAG, "facebook sdk start...");
            FacebookSdk.setApplicationId(facebookParams.get("facebook_app_id"));
            FacebookSdk.sdkInitialize(mActivity.getApplicationContext());
            Log.d(SDK_TAG, "facebook sdk end");
        }

        Map<String, String> appsflyerParams = advInfos.get("AppsFlyer");
        if (appsflyerParams != null) {
            Log.d(SDK_TAG, "appsflyer sdk start...");
            String aKey = appsflyerParams.get("appsflyer_key");
            Appsflyer.launchEvent(mActivity.getApplicationContext(), aKey);
            Log.d(SDK_TAG, "appsflyer sdk end");
        }

        Map<String, String> chartboostParams = advInfos.get("Chartboost");
        if (chartboostParams != null) {
            mChartboostSdkEnabled = true;
            Log.d(SDK_TAG, "chartboost sdk start...");
            String cId = chartboostParams.get("chartboost_id");
            String cKey = chartboostParams.get("chartboost_key");
            Log.d(SDK_TAG, String.format("chartboost id = %s", cId));
            // Chartboost is started with the Activity itself rather than the application context,
            // and its onCreate is called right away.
            Chartboost.startWithAppId(mActivity, cId, cKey);
            Chartboost.onCreate(mActivity);
            Log.d(SDK_TAG, "chartboost sdk end");
        }
    }

    /**
     * OK reruns the whole initAsync with the stored key and handlers and the current Device
     * locale. Cancel just closes the dialog, so the SDK stays uninitialized.
     */
    private void showRetryInitAlert() {
        new AlertDialog.Builder(mActivity)
            .setMessage(R.string.retry_init)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    initAsync(mActivity, mPrivateKey, mLoginHandler, mPaymentHandler, Device.getLocale());
                }
            })
            .setNegativeButton(mActivity.getString(R.string.button_cancel), null)
            .show();
    }

    public void setLoginHandler(Handler loginHandler) {
        this.mLoginHandler = loginHandler;
    }

    /**
     * Runs the blocking getGid() in an AsyncTask's background thread and hands its JSON result to
     * the listener on the main thread.
     */
    public void getGid(final OnCompleteListener listener) {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return getGid();
            }
            @Override
            protected void onPostExecute(JSONObject result) {
                listener.onComplete(result);
            }
        }.execute();
    }

    /**
     * Always returns RETURN_CODE, RETURN_MSG and GID. GID is read from LoginInfo, so on a failed
     * reply it still holds whatever pgid was stored earlier. Both exception types map to code
     * "-802", each with its own message string.
     */
    private JSONObject getGid() {
        JSONObject result;
        try {
            JSONObject jo = mps.getGamePgid();
            String returnCode = jo.optString("RETURN_CODE");
            String returnMsg = jo.optString("RETURN_MSG");
            String pgid = jo.optString("pgid");
            if ("-100".equals(returnCode)) {
                // On success the pgid, bundling flag and token from the reply replace what is in
                // LoginInfo.
                LoginInfo.setPgid(pgid);
                LoginInfo.setBundling(jo.optBoolean("isBundling"));
                LoginInfo.setLoginToken(jo.optString("token"));
                String pwd = jo.optString("pwd");
                String accType = jo.optString("ACCT_TYPE");
                // An empty pwd in the reply leaves any stored password in place.
                if (!pwd.isEmpty()) {
                    LoginInfo.setPassword(pwd);
                }
                // Runs on this background thread, so runOnWorkerThread inside uploadLoginInfo
                // sends the upload inline.
                if (!mType1LogUploaded) {
                    uploadLoginInfo("1", "", "", "");
                    mType1LogUploaded = true;
                }
                // The registration event fires once per device, only after the account is bundled,
                // and the Device flag keeps it from firing again.
                if (!Device.isRegisted() && LoginInfo.isBundling()) {
                    Appsflyer.registedEvent(mActivity.getApplicationContext(), accType);
                    Device.setRegisted(true);
                }
            }
            result = getErrorMsg(returnCode, returnMsg);
            result.put("GID", LoginInfo.getPgid());
        } catch (IOException e) {
            e.printStackTrace();
            result = getErrorMsg("-802", mActivity.getString(R.string.getGid_IOException));
        } catch (JSONException e) {
            e.printStackTrace();
            result = getErrorMsg("-802", mActivity.getString(R.string.getGid_JsonException));
        }
        return result;
    }

    /**
     * Stores the role details in LoginInfo before starting the upload. The timestamp is taken
     * once, on the caller's thread, so the login upload and the OnlineService init share the same
     * time.
     */
    public void uploadLoginInfo(String loginType, String serverId, String roleId, String roleLevel) {
        LoginInfo.setServerId(serverId);
        LoginInfo.setRoleId(roleId);
        LoginInfo.setRoleLevel(roleLevel);
        final String loginTime = mps.getTimeString();

        runOnWorkerThread(new Runnable() {
            public void run() {
                try {
                    mps.uploadLoginInfo(loginType, loginTime);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Only login type "3" starts the OnlineService session and shows the floating button. os
        // is set only after initAsync succeeded.
        if (loginType.equals("3")) {
            runOnWorkerThread(new Runnable() {
                public void run() {
                    try {
                        os.init(mPrivateKey, mConfig, loginTime);
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        // A failed OnlineService init offers the same retry dialog as a failed SDK
                        // init, and that retry reruns initAsync.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showRetryInitAlert();
                            }
                        });
                    }
                }
            });

            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    showAssistiveTouch();
                }
            });
        }
    }

    /**
     * Reports a partner login. A reply other than "-100" shows the server's RETURN_MSG in an
     * alert; network or JSON errors are only logged.
     */
    public void coopLoginEvent(final String partnerId, final String userId, final String serverId, final String roleId, final String roleLevel) {
        runOnWorkerThread(new Runnable() {
            public void run() {
                try {
                    JSONObject jo = mps.postCoopLogin(partnerId, userId, serverId, roleId, roleLevel);
                    String returnCode = jo.optString("RETURN_CODE");
                    if (!"-100".equals(returnCode)) {
                        String returnMsg = jo.optString("RETURN_MSG");
                        showAlert(mActivity, returnMsg);
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same reporting pattern as coopLoginEvent, extended with the order id, order date and amount.
     */
    public void coopPaymentEvent(final String partnerId, final String userId, final String serverId, final String roleId, final String roleLevel, final String orderId, final String orderDate, final String amount) {
        runOnWorkerThread(new Runnable() {
            public void run() {
                try {
                    JSONObject jo = mps.postCoopPayment(partnerId, userId, serverId, roleId, roleLevel, orderId, orderDate, amount);
                    String returnCode = jo.optString("RETURN_CODE");
                    if (!"-100".equals(returnCode)) {
                        String returnMsg = jo.optString("RETURN_MSG");
                        showAlert(mActivity, returnMsg);
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // invokeFreeMycard
    public void invokeFreeMycard(boolean enableDebugLog) {
        // Depends on initAsync having succeeded, since mVersionControl is built only then. It does
        // nothing unless the server config has a "FreeMycard" entry, and the mission result is
        // only logged.
        Map<String, Map<String,String>> advInfos = mVersionControl.getAdvInfos();
        Map<String, String> freeMycardParams = advInfos.get("FreeMycard");
        if (freeMycardParams != null) {
            Log.d(SDK_TAG, "mycard sdk start...");
            FreeMyCard.Initialize(mActivity, enableDebugLog);
            String missionKey = freeMycardParams.get("mission_key");
            String securityKey = freeMycardParams.get("security_key");
            FreeMyCard.Connect.SubmitMissionComplete(mActivity, missionKey, securityKey, new FreeMyCardNotifier() {
                public void connectSuccess() {
                    Log.d(SDK_TAG, "free mycard connectSuccess()");
                }
                public void connectFailure() {
                    Log.d(SDK_TAG, "free mycard connectFailure()");
                }
            });
            Log.d(SDK_TAG, "mycard sdk end");
        }
    }

    /**
     * Dismisses the previous button before creating a new one, so at most one stays on screen.
     */
    private void showAssistiveTouch() {
        if (mAssistiveTouch != null) {
            mAssistiveTouch.dismiss();
        }
        mAssistiveTouch = new AssistiveTouch(mActivity);
        mAssistiveTouch.show();
    }

    /**
     * Shared by the guest bundling and switching dialogs. After every page load it clears the
     * cache and calls the page's insertAccountNew with the game id, device id, "Android", pgid and
     * bundling flag, each placed inside single quotes by String.format.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            view.clearCache(true);
            view.loadUrl(String.format("javascript:insertAccountNew('%s', '%s', '%s', '%s', '%s')",
                    Device.getGameId(),
                    Device.getDeviceId(),
                    "Android",
                    LoginInfo.getPgid(),
                    LoginInfo.isBundling()));
        }
    };

    /**
     * JavaScript bridge used by the member center, help and community dialogs. Bridge calls arrive
     * off the UI thread, so the work is posted to it. Types 1 to 3 are logins, 4 is ignored, 5
     * closes the dialog and 11 opens an image picker.
     */
    private Object loginResultHandler = new Object() {
        @JavascriptInterface
        public void loginResultNew(final String pgid, final String password, final String loginType) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    switch (loginType) {
                        case "1":
                        case "2":
                        case "3":
                            // Starts the 2000 ms window in which showMemberPageWith ignores new
                            // requests.
                            lastLoginTime = new Date();
                            if (mHintDialog != null) {
                                mHintDialog.show();
                            }
                            // During a forced update the login is not passed on: the dialog stays
                            // open and the game never receives login message what 1.
                            if (!mVersionControl.isForceUpdate()) {
                                LoginInfo.setPgid(pgid);
                                LoginInfo.setPassword(password);
                                mLoginHandler.sendEmptyMessage(1);
                                mWebviewDialog.dismiss();
                            }
                            break;
                        case "4":
                            break;
                        case "5":
                            mWebviewDialog.dismiss();
                            break;
                        case "11":
                            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                            i.addCategory(Intent.CATEGORY_OPENABLE);
                            i.setType("image/*");
                            Intent chooser = Intent.createChooser(i, mActivity.getString(R.string.choose_image_title));
                            // Request code 7 is handled by onActivityResult, which sends the
                            // chosen image back to this dialog's page through uploadImage.
                            mActivity.startActivityForResult(chooser, 7);
                            break;
                    }
                }
            });
        }
    };

    // 綁定頁面
    void showGuestBundlingDialog() {
        if (mps == null) {
            showAlert(mActivity, mActivity.getString(R.string.getGid_JsonException));
        } else {
            String url = mps.getUrlToGuestBundlingPage();
            final WebViewDialog dialog = new WebViewDialog(mActivity, "會員中心", url);
            dialog.setWebViewClient(webViewClient);
            dialog.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void loginResultNew(final String isBundling, final String gid, final String success, final String password) {
                    if (!password.isEmpty()) {
                        LoginInfo.setBundling(Boolean.parseBoolean(isBundling));
                        LoginInfo.setPgid(gid);
                        LoginInfo.setPassword(password);
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    // 登入/切換帳號
    void showGuestSwitchingDialog() {
        if (mps == null) {
            showAlert(mActivity, mActivity.getString(R.string.getGid_JsonException));
        } else {
            String url = mps.getUrlToGuestSwitchingPage();
            final WebViewDialog dialog = new WebViewDialog(mActivity, "會員中心", url);
            dialog.setWebViewClient(webViewClient);
            dialog.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void loginResultNew(final String isBundling, final String gid, final String success, final String password) {
                    if (!password.isEmpty()) {
                        LoginInfo.setBundling(Boolean.parseBoolean(isBundling));
                        LoginInfo.setPgid(gid);
                        LoginInfo.setPassword(password);
                        uploadLoginInfo("2", "", "", "");
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }


    /**
     * 顯示商品清單畫面
     * @param serverId 伺服器代碼
     * @param roleId 角色ID
     */
    public void showProductList(String serverId, String roleId) {
        if (mps == null) {
            showAlert(mActivity, mActivity.getString(R.string.getGid_JsonException));
        } else {
            Intent intent = new Intent(mActivity, ProductList.class);
            intent.putExtra("serverId", serverId);
            intent.putExtra("roleId", roleId);
            mActivity.startActivity(intent);
        }
    }

    // 顯示會員中心首頁
    public void showMemberCenter() {
        // Calls mps directly, without the null check the guest dialogs make, so initAsync must
        // have run first.
        showMemberPageWith(mps.getUrlToMemberCenter());
    }

    void showMemberBundling() {
        showMemberPageWith(mps.getUrlToMemberBundling());
    }

    /**
     * Opens a member page only when all three guards pass: init succeeded, no member dialog is
     * showing, and the last login was at least 2000 ms ago. For example, with a login at 10.0 s, a
     * call at 11.5 s (1500 ms later) is ignored and a call at 12.1 s opens the page.
     */
    public void showMemberPageWith(String url) {
        if (!mSdkInitSucceed) {
            showRetryInitAlert();
        } else if (mWebviewDialog != null && mWebviewDialog.isShowing()) {
            Log.d(SDK_TAG, "webview is showing so ignore showMemberPage().");
        } else if (lastLoginTime != null && (new Date().getTime() - lastLoginTime.getTime() < 2000)) {
            Log.d(SDK_TAG, "webview delay 2sec ignoret showMemberPage().");
        } else {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Stored in mWebviewDialog so the login bridge can dismiss it and uploadImage
                    // can reach its WebView.
                    mWebviewDialog = new WebViewDialog(mActivity, "", url);
                    mWebviewDialog.addJavascriptInterface(loginResultHandler);
                    mWebviewDialog.show();
                }
            });
        }
    }

    // 顯示客服頁面
    public void showHelpPage(final String serverId, final String roleId) {
        LoginInfo.setServerId(serverId);
        LoginInfo.setRoleId(roleId);
        // An unbundled account is sent to the member bundling page instead of the help page.
        if (!LoginInfo.isBundling()) {
            showMemberBundling();
        } else {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String myplayToken = "";
                    try {
                        // If the token request fails or returns a code other than "-100", an empty
                        // token is passed on and the help page still opens.
                        JSONObject jo = MyplayService.getInstance().getCoopToken(LoginInfo.getPgid());
                        String returnCode = jo.optString("RETURN_CODE");
                        if ("-100".equals(returnCode)) {
                            myplayToken = jo.optString("TOKEN");
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                    return myplayToken;
                }

                @Override
                protected void onPostExecute(String token) {
                    String url = mps.getUrlToHelpPage(token);
                    mWebviewDialog = new WebViewDialog(mActivity, "", url);
                    mWebviewDialog.addJavascriptInterface(loginResultHandler);
                    mWebviewDialog.show();
                }
            }.execute();
        }
    }

    // 顯示遊戲社群頁面
    public void showCommunityPage(final String serverId, final String roleId, final String invitationCode) {
        LoginInfo.setServerId(serverId);
        LoginInfo.setRoleId(roleId);
        // Unlike showHelpPage there is no bundling check, so the community page opens with
        // whatever token comes back, possibly empty.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String myplayToken = "";
                try {
                    JSONObject jo = MyplayService.getInstance().getCoopToken(LoginInfo.getPgid());
                    String returnCode = jo.optString("RETURN_CODE");
                    if ("-100".equals(returnCode)) {
                        myplayToken = jo.optString("TOKEN");
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                return myplayToken;
            }

            @Override
            protected void onPostExecute(String token) {
                String url = mps.getUrlToCommunityPage(invitationCode, token);
                mWebviewDialog = new WebViewDialog(mActivity, "", url);
                mWebviewDialog.addJavascriptInterface(loginResultHandler);
                mWebviewDialog.show();
            }
        }.execute();
    }

    // getProductList
    public String getProductList(String serverId, String roleId) throws IOException {
        return mps.getProductListString();
    }

    // getPaymentList
    String getPaymentList(String productId) throws IOException {
        return mps.getPaymentListString(productId);
    }

    // getGameCardList
    String getGameCardList() throws IOException {
        return mps.getGamecardListString();
    }

    // showPaymentPage
    void showPaymentPage(Context context, String productId, String paymentId) {
        // Opens the web payment page for one product and method. Its bridge reports through
        // dealStatus, and closing the dialog with cancel counts as a failed deal.
        String ipsUrl = mps.getUrlToIpsPage(productId, paymentId);
        WebViewDialog dialog = new WebViewDialog(context, "", ipsUrl);
        dialog.addJavascriptInterface(paymentResult);
        dialog.enableCloseButton();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d(SDK_TAG, "showGameCardPage() user canceled");
                onDealFail(mActivity.getString(R.string.google_deal_fail));
            }
        });
        dialog.show();
    }

    // showGameCardPage
    /**
     * Show webview page of gamecard payment information.
     * @param gamecardId Select gamecard id.
     * @param gamecardName Select gamecard name, not used.
     */
    public void showGameCardPage(Context context, String gamecardId, String gamecardName) {
        // Uses a local variable fetched from MyplayService.getInstance(), which hides the mps
        // field in this method.
        MyplayService mps = MyplayService.getInstance();
        String gamecardUrl = mps.getUrlToGameCardPage(gamecardId);
        WebViewDialog dialog = new WebViewDialog(context, "", gamecardUrl);
        dialog.addJavascriptInterface(paymentResult);
        dialog.enableCloseButton();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d(SDK_TAG, "showGameCardPage() user canceled");
                // Cancelling the card page reports a failure to the payment handler (message what
                // 5).
                onDealFail(mActivity.getString(R.string.google_deal_fail));
            }
        });
        dialog.show();
    }

    /**
     * Saves the role details, then does the rest on the UI thread. An unbundled account goes to
     * member bundling, and no checkout event is sent. The product id "PINCARD" opens the game card
     * list; any other id opens the payment method list.
     */
    public void payFor(final String productId, String serverId, String roleId, String roleLevel) {
        LoginInfo.setServerId(serverId);
        LoginInfo.setRoleId(roleId);
        LoginInfo.setRoleLevel(roleLevel);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (!LoginInfo.isBundling()) {
                    showMemberBundling();
                } else {
                    // The checkout event carries price 0.
                    Appsflyer.initedCheckoutEvent(mActivity.getApplicationContext(), productId, "IAP", 0);
                    if (productId.equals("PINCARD")) {
                        showGamecardListDialog(mActivity);
                    } else {
                        showPaymentListDialog(mActivity, productId);
                    }
                }
            }
        });
    }

    /**
     * Fetches the card list in the background and shows the dialog in onPostExecute. If the fetch
     * fails, the dialog shows an error message and a failure is reported right away. Choosing a
     * disabled card shows its status description instead of opening the card page.
     */
    void showGamecardListDialog(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            private AlertDialog.Builder builder;

            @Override
            protected Void doInBackground(Void... params) {
                builder = new AlertDialog.Builder(mActivity);
                try {
                    List<GameCard> gamecardList = mps.getGamecardList();
                    final ArrayAdapter<GameCard> adapter = new ArrayAdapter<>(mActivity, android.R.layout.select_dialog_item, gamecardList);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            GameCard gamecard = adapter.getItem(which);
                            if (!gamecard.isStatus()) {
                                showAlert(mActivity, gamecard.getStatusDes());
                            } else {
                                showGameCardPage(context, gamecard.getId(), gamecard.getName());
                            }
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log.d(SDK_TAG, "showGamecardListDialog() user canceled");
                            onDealFail(mActivity.getString(R.string.google_deal_fail));
                        }
                    });
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    builder.setMessage(R.string.getPaymentList_fail);
                    onDealFail(mActivity.getString(R.string.getPaymentList_fail));
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                builder.show();
            }
        }.execute();
    }

    /**
     * Fetches the payment methods in the background. On error, cancel(true) makes AsyncTask call
     * onCancelled instead of onPostExecute, which shows the error dialog and reports the failure.
     * Zero methods show an alert, exactly one is used without asking, and two or more are offered
     * in a chooser. For example, a list holding only "GPCC" goes straight to Google billing.
     */
    public void showPaymentListDialog(final Context context, final String productId) {
        new AsyncTask<Void, Void, List<Payment>>() {
            private AlertDialog.Builder builder;
            @Override
            protected List<Payment> doInBackground(Void... voids) {
                builder = new AlertDialog.Builder(context);
                List<Payment> paymentList = null;
                try {
                    paymentList = mps.getPaymentList(productId);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    cancel(true);
                    builder.setMessage(R.string.getPaymentList_fail);
                }
                return paymentList;
            }
            @Override
            protected void onCancelled(List<Payment> paymentList) {
                // onCancelled runs on the UI thread, so showing the builder here is allowed.
                builder.show();
                onDealFail(mActivity.getString(R.string.getPaymentList_fail));
            }
            @Override
            protected void onPostExecute(List<Payment> paymentList) {
                if (paymentList.size() == 0) {
                    showAlert(mActivity, mActivity.getString(R.string.no_available_payment));
                } else if(paymentList.size() == 1) {
                    String paymentId = paymentList.get(0).getId();
                    dispatchPayment(context, productId, paymentId);
                } else {
                    final ArrayAdapter<Payment> adapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item, paymentList);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Payment payment = adapter.getItem(which);
                            if (!payment.isStatus()) {
                                showAlert(context, payment.getStatusDes());
                            } else {
                                String paymentId = payment.getId();
                                dispatchPayment(context, productId, paymentId);
                            }
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log.d(SDK_TAG, "showPaymentListDialog() user canceled");
                            onDealFail(mActivity.getString(R.string.google_deal_fail));
                        }
                    });
                    builder.show();
                }
            }
        }.execute();
    }

    /**
     * Selects the payment route by id: "GPCC" uses Google billing, "MATCH" uses MatchPayment, and
     * any other id opens the web payment page for that id.
     */
    private void dispatchPayment(Context context, String productId, String paymentId) {
        switch (paymentId) {
            case "GPCC":
                payByGoogle(productId);
                break;
            case "MATCH":
                MatchPayment.getInstance(mActivity).payment(productId);
                break;
            default:
                showPaymentPage(context, productId, paymentId);
                break;
        }
    }

    private void payByGoogle(String productId) {
        // mGooglePayment exists only after a successful initAsync.
        mGooglePayment.payment(productId);
    }

    public void verifyResult(Intent data) {
        // Called from onActivityResult for request code 6, so the billing component can check the
        // purchase result asynchronously.
        mGooglePayment.onResultAsync(data);
    }

    private void unbindBillingService() {
        // The null check lets onDestroy run even if init never succeeded.
        if (mGooglePayment != null) {
            mGooglePayment.unbindBillingService();
        }
    }

    /**
     * Function of check network connect status.
     * @return true as have network, false as doesn't have network.
     */
    public boolean isConnected() {
        return Device.isConnected();
    }

    /**
     * Posts to the UI thread, so worker-thread callers such as coopLoginEvent can use it. The
     * given context builds the dialog, while mActivity is used for posting.
     */
    public void showAlert(final Context context, final String message) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    /**
     * Also posted to the UI thread, and it always uses the application context, so any thread may
     * call it.
     */
    public void showToast(final String text) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mActivity.getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /////////////////////////////////////////////////
    // Ads Sdks
    /////////////////////////////////////////////////
    public void onStart() {
        // Each lifecycle forwarder below calls only the SDKs flagged in invokeAdsSdk, so calls
        // made before a successful init do nothing beyond logging.
        Log.d(SDK_TAG, "sdk.onStart()");
        if (mChartboostSdkEnabled) {
            Chartboost.onStart(mActivity);
        }
    }

    public void onResume() {
        Log.d(SDK_TAG, "sdk.onResume()");
        if (mFacebookSdkEnabled) {
            AppEventsLogger.activateApp(mActivity);
        }
        if (mChartboostSdkEnabled) {
            Chartboost.onResume(mActivity);
        }
    }

    public void onPause() {
        Log.d(SDK_TAG, "sdk.onPause()");
        if (mFacebookSdkEnabled) {
            AppEventsLogger.deactivateApp(mActivity);
        }
        if (mChartboostSdkEnabled) {
            Chartboost.onPause(mActivity);
        }
    }

    public void onStop() {
        Log.d(SDK_TAG, "sdk.onStop()");
        if (mChartboostSdkEnabled) {
            Chartboost.onStop(mActivity);
        }
    }

    /**
     * Besides the ad SDK, this unbinds billing and clears mAssistiveTouch, so a later setLocale
     * call will not recreate the button.
     */
    public void onDestroy() {
        Log.d(SDK_TAG, "sdk.onDestroy()");
        unbindBillingService();
        if (mChartboostSdkEnabled) {
            Chartboost.onDestroy(mActivity);
        }
        if (mAssistiveTouch != null) {
            mAssistiveTouch.dismiss();
            mAssistiveTouch = null;
        }
    }

    /**
     * Request code 6 is the billing result. Request code 7 comes from the image picker started by
     * the login bridge, and it is used only when the result is RESULT_OK and carries data.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(SDK_TAG, "sdk.onActivityResult() req : " + requestCode + ", res : " + resultCode);
        switch (requestCode) {
            case 6:
                verifyResult(data);
                break;
            case 7:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    uploadImage(uri);
                }
            default:
                break;
        }
    }

    /**
     * Reads the picked file's size from the provider's OpenableColumns.SIZE column and accepts
     * only MIME types starting with "image", up to 2 * 1024 * 1024 = 2,097,152 bytes. The file is
     * then Base64-encoded and passed to uploadImg on the member page's WebView. For example, a
     * 3,000,000-byte photo gets the error alert. If the provider has no size column, nothing
     * happens.
     */
    private void uploadImage(Uri uri) {
        ContentResolver contentResolver = mActivity.getContentResolver();
        String mimeType = contentResolver.getType(uri);
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor != null) {
            // A provider's reply for one document holds a single row, so the first row is read.
            cursor.moveToFirst();
            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            if (sizeIndex != -1) {
                int fileSize = cursor.getInt(sizeIndex);
                int sizeLimit = 2 * 1024 * 1024;
                if (mimeType != null && mimeType.startsWith("image") && fileSize <= sizeLimit) {
                    try (InputStream input = contentResolver.openInputStream(uri)) {
                        String base64Str = Base64.encodeToString(readBytes(input), Base64.DEFAULT);
                        // the MIME type comes from the content provider, so it is quoted as a JS string literal
                        String url = "javascript:uploadImg(\'" + base64Str + "\'," + JSONObject.quote(mimeType) + ")";
                        mWebviewDialog.getWebView().loadUrl(url);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    showAlert(mActivity, mActivity.getString(R.string.choose_image_error));
                }
            }
            // The cursor is closed on every path that reaches this point, including the
            // size-column-missing path.
            cursor.close();
        }
    }

    /**
     * Copies the stream into memory in 1024-byte chunks until read returns -1. uploadImage limits
     * its input to 2 MiB, which bounds the buffer.
     */
    private byte[] readBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = input.read(buffer)) != -1) {
            output.write(buffer, 0, len);
        }
        return output.toByteArray();
    }

    /**
     * Bridge used by the payment and game card pages. Result codes "000", "817" and "802" count as
     * success; every other code, including null-free unknown ones, is a failure. resultDes is
     * passed through as the message.
     */
    private Object paymentResult = new Object(){
        @JavascriptInterface
        public void dealStatus(String result, String resultDes){
            if (result.equals("000") || result.equals("817") || result.equals("802")) {
                onDealSuccess(resultDes);
            } else {
                onDealFail(resultDes);
            }
        }
    };

    public void onDealSuccess(String resultMsg) {
        // Payment message what 4 carries the result text, and a purchase event is also sent to
        // AppsFlyer.
        mPaymentHandler.sendMessage(Message.obtain(mPaymentHandler, 4, resultMsg));
        Appsflyer.purchasedEvent(mActivity.getApplicationContext());
    }

    public void onDealFail(String resultMsg) {
        Log.d(SDK_TAG, "sdk.onDealFail() msg : " + resultMsg);
        // Payment message what 5 carries the failure text. This path is shared by cancels, list
        // errors and failed deals.
        mPaymentHandler.sendMessage(Message.obtain(mPaymentHandler, 5, resultMsg));
    }

    // levelUpEvent
    public void levelUpEvent(String level) {
        // This and the following AppsFlyer forwarders use mActivity, so they must be called after
        // initAsync.
        Appsflyer.levelUpEvent(mActivity.getApplicationContext(), level);
    }

    // tutorialCompletionEvent
    public void tutorialCompletionEvent(String contentId) {
        Appsflyer.tutorialCompletionEvent(mActivity.getApplicationContext(), contentId);
    }

    // spendCreditEvent
    public void spendCreditEvent(String contentId, String contentType, int price) {
        Appsflyer.spendCreditEvent(mActivity.getApplicationContext(), contentId, contentType, price);
    }

    // unlockedAchievementAcEvent
    public void unlockedAchievementAcEvent(String desc) {
        Appsflyer.unlockedAchievementAcEvent(mActivity.getApplicationContext(), desc);
    }
}
