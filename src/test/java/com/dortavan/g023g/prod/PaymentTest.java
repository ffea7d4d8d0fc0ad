/*
 * Drives purchases through the host activity and checks what comes back: the payment page a
 * product opens, the alerts, the callback lines that lastUnity() returns and the calls the backend
 * records. Every action is followed by Start.settle(), so the main looper and the app's background
 * threads are quiet before an assertion reads a dialog or a callback. Each test starts from
 * initSdk() or loggedIn(). The Play purchase tests feed results straight into onActivityResult,
 * using the purchase JSON that Start.billing returns.
 */
package com.dortavan.g023g.prod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.solnonia.myplaysdk.R;
import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.solnonia.myplaysdk.business.MatchPayment;
import com.solnonia.myplaysdk.ui.ProductList;
import com.solnonia.myplaysdk.ui.WebViewDialog;
import com.solnonia.myplaysdk.widget.AssistiveTouch;
import com.solnonia.pt.gamecashflow.TWMGameCash;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import myplay1.backend.MyplayBackend;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PaymentTest extends HostCase {
    /**
     * Prefixes of the success and failure callback lines. They stop before the closing brace, so
     * the checks use startsWith and ignore whatever the line carries after the message.
     */
    private static final String SUCCESS = "AnalyticsSingleton.CallBacFromNative {\"result\":0,\"message\":\"success\"";
    private static final String FAIL = "AnalyticsSingleton.CallBacFromNative {\"result\":-1,\"message\":\"fail\"";

    /**
     * Buys on server "1001" as role "900001" at level "5". The page URLs checked below echo these
     * as serverId, gameRoleId and ROLE_LEVEL, so a change here must be made there too.
     */
    private void buy(String productId) throws Exception {
        activity.buyAos("1001", "900001", "5", productId);
        Start.settle();
    }

    private void cancelDialog() throws Exception {
        // Cancels rather than dismisses, as a back press does; paywaysNoneOneOrAList counts the
        // one FAIL callback this produces.
        dialog().cancel();
        Start.settle();
    }

    /**
     * Builds the result intent with the Play billing extras: the response code, the purchase JSON
     * and an empty signature. A null data still sets its extra, as playPurchaseResultCodes relies
     * on.
     */
    private static Intent purchaseResult(int code, String data) {
        return new Intent().putExtra("RESPONSE_CODE", code).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "");
    }

    @Test
    public void unbundledAccountGetsTheBundlingPage() throws Exception {
        // With no login, buying still opens a page, and it is the bundling page; the help page
        // then leads to the same page.
        initSdk();
        buy("lk_gem_60");
        assertTrue(pageUrl().endsWith("&ACT=bundleOnly"));
        cancelDialog();
        MyplaySdk.getInstance().showHelpPage("1001", "900001");
        Start.settle();
        assertTrue(pageUrl().endsWith("&ACT=bundleOnly"));
    }

    @Test
    public void gameCards() throws Exception {
        loggedIn();
        buy("PINCARD");
        // Item 1 of the payment-method list only answers with an alert and opens no page.
        chooseItem(1);
        assertEquals("GASH 點數卡暫停服務", alertMessage());
        buy("PINCARD");
        chooseItem(0);
        // Item 0 opens the game-card web page for the logged-in gid with buy()'s server and role.
        assertTrue(pageUrl().contains("/web/gamecard?gid=M10000001&gameId=G023G&serverId=1001&gameRoleId=900001&paywayId=MYCARD"));
        // The page script reports status "000", which yields SUCCESS.
        js("dealStatus", "000", "MyCard 儲值完成");
        assertTrue(lastUnity().startsWith(SUCCESS));
        ArrayList<View> close = new ArrayList<>();
        // Closing the page with its "X" view after a success still sends a FAIL callback. The view
        // is found by its text, so a change to that label breaks the lookup.
        dialog().getWindow().getDecorView().findViewsWithText(close, "X", View.FIND_VIEWS_WITH_TEXT);
        close.get(0).performClick();
        Start.settle();
        assertTrue(lastUnity().startsWith(FAIL));
    }

    @Test
    public void paywaysNoneOneOrAList() throws Exception {
        loggedIn();
        // This product has no payment method, so only an alert appears.
        buy("lk_gem_1280");
        assertEquals(activity.getString(R.string.no_available_payment), alertMessage());

        // With a single method, buying goes straight to that method's page with no list in
        // between.
        buy("lk_gem_330");
        assertTrue(pageUrl().contains("/web/ips?gid=M10000001&gameId=G023G&serverId=1001&gameRoleId=900001&productNo=lk_gem_330&paywayId=CREDITCARD&ROLE_LEVEL=5"));
        // Status codes 000, 817 and 802 each count as success; 999 below fails.
        for (String code : new String[] {"000", "817", "802"}) {
            js("dealStatus", code, "ok");
            assertTrue(code, lastUnity().startsWith(SUCCESS));
        }
        js("dealStatus", "999", "刷卡失敗");
        assertTrue(lastUnity().startsWith(FAIL));

        buy("lk_gem_60");
        // With several methods a list opens; item 3 is the ATM transfer entry, which here only
        // shows its maintenance alert.
        ListView list = ((AlertDialog) dialog()).getListView();
        assertEquals("ATM 轉帳", list.getAdapter().getItem(3).toString());
        chooseItem(3);
        assertEquals("ATM 轉帳維護中", alertMessage());
        buy("lk_gem_60");
        // Cancelling the list adds exactly one callback: with 7 lines before there are 8 after,
        // and the new one is FAIL.
        int before = unity().size();
        cancelDialog();
        assertEquals(before + 1, unity().size());
        assertTrue(lastUnity().startsWith(FAIL));

        // With the backend stopped, loading the payment list fails both for a product and for the
        // card code. Each attempt alerts and sends one FAIL. dismiss() clears the alert so that
        // the next attempt's alert is the one read.
        MyplayBackend.stop();
        try {
            for (String product : new String[] {"lk_gem_60", "PINCARD"}) {
                before = unity().size();
                buy(product);
                assertEquals(activity.getString(R.string.getPaymentList_fail), alertMessage());
                assertEquals(product, before + 1, unity().size());
                assertTrue(lastUnity().startsWith(FAIL));
                dialog().dismiss();
            }
        } finally {
            // backend() is called in finally, so it runs whether or not an assertion above fails.
            backend();
        }
    }

    @Test
    public void googlePlayUnpaidFailsAndAPaidPurchaseIsUploadedOnceAndConsumed() throws Exception {
        loggedIn();
        // Item 0 here starts a Play purchase; the billing service answers that billing is
        // unavailable, which gives an alert and a FAIL callback.
        buy("lk_gem_60");
        chooseItem(0);
        assertEquals("3:Billing Unavailable", alertMessage());
        assertTrue(lastUnity().startsWith(FAIL));

        // The purchase JSON from payLastRequest() carries purchaseToken, developerPayload and
        // orderId, which the checks below read; delivering it with response code 0 completes the
        // purchase.
        String purchase = Start.billing.payLastRequest();
        activity.onActivityResult(6, Activity.RESULT_OK, purchaseResult(0, purchase));
        Start.settle();
        assertTrue(lastUnity().startsWith(SUCCESS));
        // After success the token is no longer owned, so the purchase was consumed, and the
        // backend recorded the developerPayload as orderNo together with the orderId.
        assertFalse("consumed", Start.billing.isOwned(new JSONObject(purchase).getString("purchaseToken")));
        String order = new JSONObject(purchase).getString("developerPayload");
        assertTrue(backend().calls().contains("PATH_GOOGLE_DEAL_NEW orderNo=" + order + " orderId=" + new JSONObject(purchase).getString("orderId")));

        // Delivering the same purchase again gives FAIL, so a purchase is credited at most once.
        activity.onActivityResult(6, Activity.RESULT_OK, purchaseResult(0, purchase));
        Start.settle();
        assertTrue("paid once", lastUnity().startsWith(FAIL));
    }

    @Test
    public void playPurchaseResultCodes() throws Exception {
        loggedIn();
        // Response code 7 with RESULT_OK alerts that the item is already owned, and fails.
        activity.onActivityResult(6, Activity.RESULT_OK, purchaseResult(7, null));
        Start.settle();
        assertEquals(activity.getString(R.string.item_already_owned), alertMessage());
        assertTrue(lastUnity().startsWith(FAIL));
        // A cancelled result fails with exactly one callback, whether it comes with a code-1
        // intent or with no intent at all, so a null data must be handled.
        for (Intent data : new Intent[] {purchaseResult(1, null), null}) {
            int before = unity().size();
            activity.onActivityResult(6, Activity.RESULT_CANCELED, data);
            Start.settle();
            assertEquals(before + 1, unity().size());
            assertTrue(lastUnity().startsWith(FAIL));
        }
    }

    @Test
    public void carrierBillingUnpaidPaidAndLogout() throws Exception {
        loggedIn();
        // Item 1 is the carrier billing entry; before any bill is paid it fails.
        buy("lk_gem_60");
        chooseItem(1);
        assertTrue(lastUnity().startsWith(FAIL));

        // Marking a bill paid for the line number that prepareDevice gives the phone makes the
        // next attempt succeed. That attempt also records a match deal whose order number starts
        // with MPG023G.
        TWMGameCash.getGameCash().setPaidBill("0912345678", 30);
        buy("lk_gem_60");
        chooseItem(1);
        assertTrue(lastUnity().startsWith(SUCCESS));
        assertTrue(backend().calls().stream().anyMatch(c -> c.startsWith("PATH_MATCH_DEAL orderNo=MPG023G")));

        int before = unity().size();
        // Logging out of the payment session sends one FAIL callback.
        MatchPayment.getInstance(activity).logout();
        Start.settle();
        assertEquals(before + 1, unity().size());
        assertTrue(lastUnity().startsWith(FAIL));
    }

    @Test
    public void memberPageImageUploadAndOtherTypes() throws Exception {
        initSdk();
        activity.showMyPlayMembercenter();
        Start.settle();
        WebViewDialog page = (WebViewDialog) dialog();
        // Script type "4" leaves the page open; type "11" starts an image chooser for a result.
        js("loginResultNew", "", "", "4");
        assertTrue(page.isShowing());
        js("loginResultNew", "", "", "11");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        File image = File.createTempFile("face", ".png");
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        // The chooser gets back a URI served by Start.Images; the .png name makes getType report
        // image/png.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + Start.IMAGES + image.getAbsolutePath())));
        Start.settle();
        // The page then gets a javascript: call to uploadImg with the file's content and that
        // type.
        assertEquals("javascript:uploadImg('iVBORw==\n',\"image\\/png\")", shadowOf(page.getWebView()).getLastLoadedUrl());

        File text = File.createTempFile("notes", ".txt");
        // For a .txt file under the same provider, Images.getType answers text/plain, and the app
        // shows the image-choice error.
        activity.onActivityResult(7, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + Start.IMAGES + text.getAbsolutePath())));
        Start.settle();
        assertEquals(activity.getString(R.string.choose_image_error), alertMessage());
        dialog().dismiss();

        // Script type "5" closes the page.
        js("loginResultNew", "", "", "5");
        assertFalse(page.isShowing());
    }

    @Test
    public void productListOpensPaymentsForAllowedProducts() throws Exception {
        loggedIn();
        // showProductList starts a separate screen. It is built here from the started intent,
        // because Robolectric only records started activities and does not launch them.
        MyplaySdk.getInstance().showProductList("1002", "900002");
        Intent started = shadowOf(activity).getNextStartedActivity();
        ProductList screen = Robolectric.buildActivity(ProductList.class, started).setup().get();
        Start.settle();
        ListView list = screen.getListView();
        // The list holds four products; item 3 is refused with an alert.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("月卡", list.getAdapter().getItem(3).toString());
        list.performItemClick(null, 3, 3);
        Start.settle();
        assertEquals("月卡效期內無法再次購買", alertMessage());
        // Item 1 opens the payment page for the server and role passed to showProductList, not the
        // ones buy() uses.
        list.performItemClick(null, 1, 1);
        Start.settle();
        assertTrue(pageUrl().contains("serverId=1002&gameRoleId=900002&productNo=lk_gem_330"));
    }

    @Test
    public void helpAndCommunityPagesCarryTheCoopToken() throws Exception {
        loggedIn();
        MyplaySdk.getInstance().showHelpPage("1001", "900001");
        Start.settle();
        String help = pageUrl();
        assertTrue(help.contains("/web/inGameLogin?gid=M10000001&gameid=G023G&verify="));
        assertTrue(help.endsWith("&type=fwdAppCs"));
        // The token sits between "&token=" and "&type="; adding 7 skips the seven characters of
        // "&token=". It must be 32 characters long, and the community page must carry the same
        // one.
        String token = help.substring(help.indexOf("&token=") + 7, help.indexOf("&type="));
        assertEquals(32, token.length());
        MyplaySdk.getInstance().showCommunityPage("1001", "900001", "INV42");
        Start.settle();
        assertTrue(pageUrl().endsWith("&token=" + token + "&type=dirCommunity&invitationCode=INV42"));
    }

    @Test
    public void floatingButtonAfterTheRoleLoginListsTheButtonBar() throws Exception {
        loggedIn();
        // The role login and the language change come first; the page URL below carries LANG=en_US
        // from setAosLanguage.
        MyplaySdk.getInstance().uploadLoginInfo("3", "1001", "900001", "5");
        Start.settle();
        activity.setAosLanguage("en", "US");
        Start.settle();
        View decor = activity.getWindow().getDecorView();
        // The floating button is found in the decor view by AssistiveTouch.TAG; item 1 of its menu
        // is the support entry.
        View button = decor.findViewWithTag(AssistiveTouch.TAG);
        button.performClick();
        Start.settle();
        assertEquals("客服中心", ((AlertDialog) dialog()).getListView().getAdapter().getItem(1));
        chooseItem(1);
        assertTrue(pageUrl().contains("&type=FUDON&SEQ=2&OS=Android&VERSION=2&LANG=en_US"));

        // Destroying the activity must remove the button from the window.
        controller.pause().stop().destroy();
        assertNull(decor.findViewWithTag(AssistiveTouch.TAG));
    }
}
