package com.solnonia.myplaysdk.business;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.solnonia.myplaysdk.R;
import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.service.MyplayService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps Google Play in-app billing v3 for one activity. It binds on construction, runs binder and
 * network calls on a cached thread pool, and reports through MyplaySdk callbacks.
 */
public class GooglePayment {

	// google play iab response code
	public static final int IAB_RESPONSE_OK = 0; // Success
	public static final int IAB_RESPONSE_USER_CANCELED = 1;
	public static final int IAB_RESPONSE_SERVICE_UNAVAILABLE = 2; // Network
																	// connection
																	// is
																	// down
	public static final int IAB_RESPONSE_BILLING_UNAVAILABLE = 3; // Billing API
																	// version
																	// is not
																	// supported
																	// for the
																	// type
																	// requested
	public static final int IAB_RESPONSE_ITEM_UNAVAILABLE = 4; // Requested
																// product is
																// not
																// available
																// for
																// purchase
	public static final int IAB_RESPONSE_DEVELOPER_ERROR = 5; // Invalid
																// arguments
																// provided to
																// the API. This
																// error can
																// also
																// indicate that
																// the application
																// was not
																// correctly
																// signed or
																// properly set
																// up for
																// in-app
																// billing in
																// Google Play,
																// or does not
																// have the
																// necessary
																// permissions
																// in its
																// manifest
	public static final int IAB_RESPONSE_ERROR = 6; // Fatal error during the
													// API action
	public static final int IAB_RESPONSE_ITEM_ALREADY_OWNED = 7; // Failure to
																	// purchase
																	// since
																	// item is
																	// already
																	// owned
	public static final int IAB_RESPONSE_ITEM_NOT_OWNED = 8; // Failure to
																// consume
																// since item is
																// not owned

	// google play iab response code messages
	private String[] iabMsgs = { "0:OK",
								 "1:User Canceled",
								 "2:Service unavailable",
								 "3:Billing Unavailable",
								 "4:Item unavailable",
								 "5:Developer Error",
								 "6:Error",
								 "7:Item Already Owned",
								 "8:Item not owned" };

	// the iab service api version
	private static final int API_VERSION = 3;
	// google play iab service binder
	private IInAppBillingService iabService; 	// Google play Iab Service
	

	private Activity context;
	private MyplaySdk sdk;
	private Handler handler;
	private ServiceConnection serviceConn;
	private ExecutorService executor;

	/**
	 * Binding starts at once, but iabService stays null until onServiceConnected. A payment()
	 * before then gets a fail callback.
	 */
	public GooglePayment(Activity context) {
		this.context = context;
		executor = Executors.newCachedThreadPool();
		sdk = MyplaySdk.getInstance();
		bindIabService();
	}
	
	private void bindIabService() {
		// service connection
		serviceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.i("myPlay1 SDK", name.getClassName()+" connection has been lost.");
				// Clearing it makes payment() report failure rather than call a lost binder.
				iabService = null;
			}
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.i("myPlay1 SDK", name.getClassName()+" connection has been established.");
				// Once the binder arrives, purchases still owned from earlier sessions are
				// provisioned. A null token requests the first page.
				iabService = IInAppBillingService.Stub.asInterface(service);
				// check purchase
				checkPurchaseAsync(null);
			}
		};
		
		// google play iab service
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		// The package limits the implicit bind intent to the Play Store app; Android 5.0 and later
		// reject implicit service intents.
		serviceIntent.setPackage("com.android.vending");

		// bind service
		context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
	}
	
	public void setHandler(Handler handler){
		this.handler = handler;
	}

	public void unbindBillingService(){
		// Skipped while iabService is null, meaning before the first connection or after a
		// disconnect.
		if(iabService != null){
			context.unbindService(serviceConn);
		}
	}
	
	// google play payment
	public void payment(final String productId) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final MyplayService mps = MyplayService.getInstance();
					// 取得引薦本SDK的遊戲主機與金鑰，進行myPlay1的串接，取得給google交易的編號
					JSONObject jo = mps.getGoogleOrderNo(productId);
					String returnCode = jo.optString("result");
					// "-100" is the backend's success code. resultDes then holds the myPlay1 order
					// id, sent as the developer payload of the Play purchase.
					if ( "-100".equals(returnCode) && iabService != null ) {
						String myplayOrderId = jo.optString("resultDes");
						// 透過Google iab API取得payment檔
						// sku=productId, transNo=myplayOrderId
						Bundle buyIntentBundle = iabService
				    			.getBuyIntent(API_VERSION, 
				    						  context.getPackageName(),
				    						  productId,
				    						  "inapp", 
				    						  myplayOrderId);
						int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
						Log.d("myPlay1 SDK", "iabService.getBuyIntent() responseCode = "
								+ responseCode);
						PendingIntent pendingIntent = buyIntentBundle
								.getParcelable("BUY_INTENT");
						// No BUY_INTENT means Play refused the request. responseCode indexes
						// iabMsgs, which covers codes 0 to 8.
						if(pendingIntent == null){
							// it occurs an error
							sdk.showAlert(context,iabMsgs[responseCode]);
							
							// callback to myplay developer
							sdk.onDealFail(context.getString(R.string.google_deal_fail));
						}else{
							// The result returns to the activity's onActivityResult with request
							// code 6. The three zeros leave all intent flags unchanged.
							context.startIntentSenderForResult(pendingIntent.getIntentSender(),
									6, new Intent(), 0, 0, 0);
						}
					} else {
						// callback to myplay developer
						sdk.onDealFail(context.getString(R.string.google_deal_fail));
					}
				} catch (RemoteException | IntentSender.SendIntentException | JSONException
						| IOException e) {
					// Order lookup, billing and launch failures all get the same alert and one
					// fail callback.
					sdk.showAlert(context, context.getString(R.string.getGoogleOrderNo_IOException));
					
					// callback to myplay developer
					sdk.onDealFail(context.getString(R.string.google_deal_fail));
					e.printStackTrace();
				}
			}	
		});
	}

	/**
	 * Runs on the pool because checkPurchase makes blocking binder and upload calls.
	 */
	public void checkPurchaseAsync(final String token){
		executor.execute(new Runnable() {
			@Override
			public void run() {
				checkPurchase(token);
			}
		});
	}

	// check purchase
	public void checkPurchase(String token) {
		Log.d("myPlay1 SDK", "check google play purchase start...");
		try {
			// Uses the bound service directly; a null token fetches the first page of owned items.
			Bundle ownedItems = iabService.getPurchases(API_VERSION,
					context.getPackageName(), "inapp", token);
			int responseCode = ownedItems.getInt("RESPONSE_CODE");
			Log.d("myPlay1 SDK", "iabService.getPurchases() responseCode="
					+ responseCode);
			if (responseCode == IAB_RESPONSE_OK) {
				ArrayList<String> purchaseDataList = ownedItems
						.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				// With nothing owned there is nothing to upload or consume.
				if(purchaseDataList.size() == 0){
					return;
				}
				Log.d("myPlay1 SDK",
						"iabService purchase data list = "
								+ purchaseDataList);
				ArrayList<String> signatureList = ownedItems
						.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The data and signature lists run in parallel: entry i of one belongs to entry i
				// of the other.
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					String signature = signatureList.get(i);
					// With false, a restored purchase reports success to the developer, but a
					// backend rejection is not reported.
					provision(purchaseData, signature,false);
				}
				// continuationToken: A string token that determines what set of
				// purchases to return on subsequent calls. When the response
				// from a getPurchases request returns
				// are some of the user's purchases and there is an additional
				// set of purchases you can retrieve with a subsequent call to
				// getPurchases,
				// the response Bundle includes a continuation token. Save this
				// token and pass it to a subsequent getPurchase call to fetch
				// additional
				// purchases. When a response returns in which there are no more
				// additional purchases to be returned, the getPurchases call
				// does not return a token.
				String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				if(continuationToken != null){
					// Each further page is fetched by recursion, so the call depth grows by one
					// per page.
					checkPurchase(continuationToken);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	// onResultAsync
	public void onResultAsync(final Intent data){
		// Runs on the pool because onResult uploads the receipt over the network.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				onResult(data);
			}
		});
	}
	// handle onActivityResult
	public void onResult(final Intent data) {
		
		// A missing result intent, such as when the purchase screen closes without data, counts as
		// a failure.
		if (data == null) {
			Log.d("myPlay1 SDK", "iabService.onResult() empty data");
			
			// callback to myplay developer
			sdk.onDealFail(context.getString(R.string.google_deal_fail));
		} else {			
			// A missing RESPONSE_CODE extra defaults to 0 and is treated as success.
			int responseCode = data.getIntExtra("RESPONSE_CODE",0);
			Log.d("myPlay1 SDK", "iabService.onResult() responseCode = "
					+ responseCode);
			switch(responseCode){
			case IAB_RESPONSE_OK:
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				// save purchase
				provision(purchaseData, dataSignature,true);
				break;
			case IAB_RESPONSE_ITEM_ALREADY_OWNED:
				// There is no break, so an already owned item shows its alert and then also gets
				// the fail callback.
				sdk.showAlert(context, context.getString(R.string.item_already_owned));
			default:
				// callback to myplay developer
				sdk.onDealFail(context.getString(R.string.google_deal_fail));
			}
		}
	}

	/**
	 * Uploads the receipt to the myPlay1 backend, then consumes the purchase whatever the upload
	 * outcome, including after an exception. The callback flag only gates the rejected case;
	 * exceptions always call onDealFail.
	 */
	private void provision(String purchaseData, String dataSignature,boolean callback){
		try {
			final MyplayService mps = MyplayService.getInstance();
			// 上傳交易收據至myPlay1後台
			String response = mps.uploadReceipt(purchaseData, dataSignature);

			// 判斷是否交易成功
			JSONObject jo = new JSONObject(response);
			String uploadResultCode = jo.optString("result", "");
			String resultDes = jo.optString("resultDes", "");
			// The backend's description is shown whether the upload succeeded or was rejected.
			sdk.showToast(resultDes);
			
			// 分析交易成功訊息
			if (uploadResultCode.equals("-100")) {
				// callback to myplay developer
				sdk.onDealSuccess(resultDes);
			} else {
				// callback to myplay developer
				if(callback){
					sdk.onDealFail(context.getString(R.string.google_deal_fail));
				}
			}
		} catch (IOException e) {
			sdk.showAlert(context, context.getString(R.string.uploadReceipt_IOException));

			// callback to myplay developer
			sdk.onDealFail(context.getString(R.string.google_deal_fail));

			e.printStackTrace();
		} catch (JSONException e){
			sdk.showAlert(context, context.getString(R.string.uploadReceipt_JSONException));

			// callback to myplay developer
			sdk.onDealFail(context.getString(R.string.google_deal_fail));

			e.printStackTrace();
		}

		try {
			// consumePurchase
			String purchaseToken = new JSONObject(purchaseData).optString("purchaseToken");
			int responseCode = iabService.consumePurchase(API_VERSION, context.getPackageName(), purchaseToken);
			Log.d("myPlay1 SDK", "iabService.consumePurchase() responseCode = "+responseCode);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
