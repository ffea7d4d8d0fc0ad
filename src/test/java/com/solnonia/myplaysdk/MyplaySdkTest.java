/*
 * Checks the SDK's start-up, login, language, event and partner calls through the host activity.
 * The assertions read the records the backend keeps, log lines grouped by tag, alerts and callback
 * lines. As in the payment tests, Start.settle() follows each call so background work ends before
 * the checks. Tests that change the backend's data or stop it restore things in finally blocks,
 * and initFailuresAlert's retry runs after backend() has been called there.
 */
package com.solnonia.myplaysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.dortavan.g023g.prod.HostCase;
import com.dortavan.g023g.prod.Start;
import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.business.Device;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.solnonia.myplaysdk.service.MyplayService;
import com.solnonia.myplaysdk.ui.WebViewDialog;

import java.util.List;
import java.util.Locale;

import myplay1.backend.MyplayBackend;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class MyplaySdkTest extends HostCase {

    /**
     * Joins all log entries for one tag into a single string, so a check only needs contains().
     */
    private static String logs(String tag) {
        return ShadowLog.getLogsForTag(tag).toString();
    }

    @Test
    public void initMakesTheSdkReadyAndStartsTheAdServices() throws Exception {
        initSdk();
        List<String> calls = backend().calls();
        // Initialisation reports the game and version code, registers the device id, and writes a
        // start line with its id under each of two tags.
        assertTrue(calls.contains("PATH_GET_GAME_ENV game_id=G023G version_code=2"));
        assertTrue(calls.contains("PATH_INIT_APP deviceId=" + Device.getDeviceId()));
        assertTrue(logs("Chartboost").contains("startWithAppId cb-g023g-id"));
        assertTrue(logs("AppsFlyer").contains("launch af-g023g-key"));
        // A second init with the same arguments must add no backend call; comparing the sizes
        // catches a repeat.
        int before = backend().calls().size();
        activity.initAosMyPlaySdk(KEY, "zh_tw", "1001", "900001", "5");
        Start.settle();
        assertEquals("init runs once", before, backend().calls().size());
        // Once ready, the member centre opens with empty credentials and the device id.
        activity.showMyPlayMembercenter();
        Start.settle();
        assertTrue(pageUrl().contains("/web/memberCenter?PGID=&PWD=&GAMEID=G023G&DEVICEID=" + Device.getDeviceId()));
    }

    @Test
    public void initFailuresAlert() throws Exception {
        // An empty key is refused at once with an alert.
        activity.initAosMyPlaySdk("", "zh_tw", "1001", "900001", "5");
        Start.settle();
        assertEquals("private key為空", alertMessage());

        // Removing the game from the backend's data makes init alert that the game code does not
        // exist; the finally block puts the game back for the rest of the test.
        JSONObject games = backend().data().getJSONObject("games");
        JSONObject game = (JSONObject) games.remove("G023G");
        try {
            initSdk();
            assertEquals("遊戲代碼 G023G 不存在", alertMessage());
        } finally {
            games.put("G023G", game);
        }

        // With the backend down, init asks to retry. Calling the member centre while the SDK is
        // not ready shows the same alert instead of a page.
        MyplayBackend.stop();
        try {
            initSdk();
            assertEquals(activity.getString(R.string.retry_init), alertMessage());
            activity.showMyPlayMembercenter();
            Start.settle();
            assertEquals("not ready: the retry alert again", activity.getString(R.string.retry_init), alertMessage());
        } finally {
            backend();
        }
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        // After backend() in the finally block, the press on the alert's positive button retries
        // init, and the member centre then opens as a WebViewDialog.
        activity.showMyPlayMembercenter();
        Start.settle();
        assertTrue("retried and ready", dialog() instanceof WebViewDialog);
    }

    @Test
    public void offeredUpdateShowsItsHintAtLogin() throws Exception {
        // The installed versionCode is lowered to 1, below the 2 that the init test sees reported,
        // and logging in then shows the update hint. The hint's negative button has the cancel
        // text, and the login still reports success.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 1;
        initSdk();
        activity.loginAosMyPlaySdk("1001");
        Start.settle();
        js("loginResultNew", "M10000001", "lk-pass-1", "1");
        AlertDialog hint = (AlertDialog) dialog();
        assertEquals("新版本已推出，請更新後繼續遊戲。", alertMessage());
        assertEquals(activity.getString(R.string.button_cancel), hint.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue("not forced: the login goes on", lastUnity().contains("\"result\":0"));
    }

    @Test
    public void memberPageLoginReachesUnityWithGidAndToken() throws Exception {
        // The push token is set before init and appears in the login-info uploads.
        Device.setPushToken("482706351194:abc");
        initSdk();
        activity.loginAosMyPlaySdk("1001");
        Start.settle();
        js("loginResultNew", "M10000001", "lk-pass-1", "1");
        // The callback text is a prefix followed by JSON; its data field is itself a JSON string,
        // so it is parsed a second time.
        JSONObject result = new JSONObject(lastUnity().substring("AnalyticsSingleton.CallBacFromNative ".length()));
        assertEquals(0, result.getInt("result"));
        JSONObject data = new JSONObject(result.getString("data"));
        assertEquals("M10000001", data.getString("gid"));
        assertEquals(LoginInfo.getLoginToken(), data.getString("token"));
        assertTrue(LoginInfo.isBundling());
        // Login records three calls: an upload with no server or role, one with server and role,
        // and an online call.
        List<String> calls = backend().calls();
        assertTrue(calls.contains("PATH_UPLOAD_LOGININFO type=1 gid=M10000001 serverId= roleId= pushToken=482706351194:abc"));
        assertTrue(calls.contains("PATH_UPLOAD_LOGININFO type=3 gid=M10000001 serverId=1001 roleId=900001 pushToken=482706351194:abc"));
        assertTrue(calls.contains("PATH_ONLINE type=null gid=M10000001 serverId=1001 roleId=900001 pushToken=null"));
        // No WebViewDialog may still be showing after a login.
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown instanceof WebViewDialog && shown.isShowing());
        assertTrue(logs("AppsFlyer").contains("registed MYPLAY"));
    }

    @Test
    public void guestLoginAndFailingGid() throws Exception {
        initSdk();
        activity.loginAosMyPlaySdk("1001");
        Start.settle();
        // An empty gid and password log in as a guest: the pgid starts with G and the account is
        // not bundled.
        js("loginResultNew", "", "", "1");
        assertTrue(LoginInfo.getPgid().startsWith("G"));
        assertFalse(LoginInfo.isBundling());
        assertTrue(lastUnity().contains("\"result\":0"));

        Thread.sleep(2000);
        activity.showMyPlayMembercenter();
        Start.settle();
        // A wrong password gives this exact failure line, with data "null", and an alert.
        js("loginResultNew", "M10000001", "wrong", "1");
        assertEquals("AnalyticsSingleton.CallBacFromNative {\"result\":-1, \"message\":\"fail\", \"data\":\"null\"}", lastUnity());
        assertEquals("帳號或密碼錯誤", alertMessage());
    }

    @Test
    public void languageAndEvents() throws Exception {
        loggedIn();
        activity.setAosLanguage("en", "US");
        // The locale changes at once, without settling.
        assertEquals(new Locale("en", "US"), Device.getLocale());
        // Each event writes one log line; spent gems are logged with NA and the fixed text that
        // the line shows.
        activity.sendMyplayEventLogLevelUp("12");
        activity.sendMyplayEventLogTutorialComplete("tutorial_3");
        activity.sendMyplayEventLogSpentGem(300);
        activity.sendMyplayEventLogUnlockAchievement("first_castle");
        String events = logs("AppsFlyer");
        assertTrue(events.contains("levelUp 12"));
        assertTrue(events.contains("tutorialCompletion tutorial_3"));
        assertTrue(events.contains("spendCredit NA 寶石 300"));
        assertTrue(events.contains("unlockedAchievement first_castle"));
    }

    @Test
    public void coopEventsFreeMycardAndCoopPgid() throws Exception {
        loggedIn();
        MyplaySdk sdk = MyplaySdk.getInstance();
        // The partner login and payment events each become one backend call carrying their ids and
        // amount.
        sdk.coopLoginEvent("LINE", "U777", "1001", "900001", "5");
        sdk.coopPaymentEvent("LINE", "U777", "1001", "900001", "5", "ORD-1", "20261217", "150");
        Start.settle();
        List<String> calls = backend().calls();
        assertTrue(calls.contains("PATH_COOP_LOGIN partner=LINE userId=U777 serverId=1001 roleId=900001"));
        assertTrue(calls.contains("PATH_COOP_PAYMENT userId=U777 orderNo=ORD-1 amount=150"));

        // An empty user id is refused with an alert.
        sdk.coopLoginEvent("LINE", "", "1001", "900001", "5");
        Start.settle();
        assertEquals("USER_ID 無效", alertMessage());

        // invokeFreeMycard(true) writes a connect-success log line.
        sdk.invokeFreeMycard(true);
        assertTrue(logs("myPlay1 SDK").contains("free mycard connectSuccess()"));

        // getCoopPgid returns its JSON directly; the checks expect RETURN_CODE "-100" and a pgid
        // starting with C.
        JSONObject coop = MyplayService.getInstance().getCoopPgid("U777", "pw", "line-token", "Lin");
        assertEquals("-100", coop.getString("RETURN_CODE"));
        assertTrue(coop.getString("pgid").startsWith("C"));
    }
}
