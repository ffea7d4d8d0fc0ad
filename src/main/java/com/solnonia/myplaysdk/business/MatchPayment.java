/*
 * Runs a purchase through TWMGameCash, with a call to the myPlay1 backend through MyplayService
 * before and after it. payment first fetches an order number from the backend on a background
 * thread, then passes it with the product id to gameCash.pay on the UI thread. The shared
 * matchCallback receives the outcome; on success it builds a receipt JSON from the BillItem,
 * uploads it, and reports success or failure to MyplaySdk. One instance is kept per process, built
 * from the first Activity passed in, and it owns the TWMGameCash that is also registered through
 * setGameCash.
 */
package com.solnonia.myplaysdk.business;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.solnonia.myplaysdk.R;
import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.service.MyplayService;
import com.solnonia.pt.gamecashflow.TWMGameCash;
import com.solnonia.pt.gamecashflow.model.BillItem;
import com.solnonia.pt.gamecashflow.model.Result;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchPayment {
	
	private Activity activity;
	private MyplayService mps;
	private TWMGameCash gameCash;
	private static MatchPayment instance;
	
	/**
	 * Later calls return the existing instance and ignore the activity they pass.
	 */
	public static MatchPayment getInstance(Activity activity){
		if(instance == null){
			instance = new MatchPayment(activity);
		}
		return instance;
	}
	
	private MatchPayment(Activity activity){
		this.activity = activity;
		mps = MyplayService.getInstance();
		gameCash = new TWMGameCash(activity);
		TWMGameCash.setGameCash(gameCash);
		
		// 是否於stage模式
		boolean isStaging = mps.getHost().contains("stage");
		// Any host containing "stage" anywhere turns staging on; every other host leaves it off.
		gameCash.setStaging(isStaging);
	}
	
	// myPlay1後台payment api結合TWMGameCash付款
	public void payment(final String productId){
		
		new AsyncTask<Void,Void,String>(){

			@Override
			protected String doInBackground(Void... params) {
				String myplayOrderId = null;
				try {
					// 取得引薦本SDK的遊戲主機與金鑰，進行myPlay1的串接，取得交易的編號
					JSONObject jo = mps.getGoogleOrderNo(productId);
					String returnCode = jo.optString("result");
					// "-100" is the success code; any other result cancels the task and leaves
					// myplayOrderId null, and a cancelled AsyncTask does not run onPostExecute, so
					// gameCash.pay is skipped.
					if ( !"-100".equals(returnCode)) {
						cancel(true);
					} else {
						myplayOrderId = jo.optString("resultDes");
					}
				} catch (JSONException | IOException e) {
					cancel(true);
					e.printStackTrace();
				}
				return myplayOrderId;
			}

			@Override
			protected void onPostExecute(String result) {
				// 透過TWMGameCash進行購買
				gameCash.pay(activity, productId, result, matchCallback);
			}
			
		}.execute();
	}

	/**
	 * Shared by pay and logout, so both report their results here.
	 */
	TWMGameCash.GameCashCallback matchCallback = new TWMGameCash.GameCashCallback() {
		@Override
		public void onComplete(final BillItem billItem, final Result result) {
			// onSuccess uploads the receipt to the backend, so the handling runs on a new thread
			// rather than the caller's.
			new Thread(new Runnable() {

				@Override
				public void run() {
					Log.d("myPlay1 SDK", "GameCashCallback() result : "+String.valueOf(result));
					// Only PAY_SUCCESS uploads a receipt; CANCEL, UNKNOWN and LOGOUT_SUCCESS
					// report a failure, and any other Result is only logged.
					if (result == Result.PAY_SUCCESS) {
						try {
							onSuccess(billItem);
						} catch (JSONException | IOException e) {
							e.printStackTrace();
						} 
					} else if (result == Result.CANCEL
								|| result == Result.UNKNOWN
								|| result == Result.LOGOUT_SUCCESS) {
						MyplaySdk.getInstance().onDealFail(activity.getString(R.string.google_deal_fail));
					}
				}
			}).start();
		}

		private void onSuccess(BillItem billItem) throws JSONException, IOException {
			// Packs eight BillItem fields into the receipt; transNo comes from getTrans_no.
			JSONObject receipt = new JSONObject();
			receipt.put("userId", billItem.getUserId());
			receipt.put("contentId", billItem.getContentId());
			receipt.put("contentPrice", billItem.getContentPrice());
			receipt.put("paidPrice", billItem.getPaidPrice());
			receipt.put("transNo", billItem.getTrans_no());
			receipt.put("payType", billItem.getPayType());
			receipt.put("status", billItem.getStatus());
			receipt.put("extraInfo", billItem.getExtraInfo());
			
			// 拿這些交易資訊，透過myPlay1 sdk補單，進行myPlay1的串接
			String response = mps.uploadMatchReceipt(receipt);
			
			// 判斷是否交易成功
			JSONObject jo = new JSONObject(response);
			String resultCode = jo.optString("result", "");
			String resultDes = jo.optString("resultDes", "");
			// "-100" means the backend accepted the receipt; otherwise its resultDes text becomes
			// the failure message.
			if (resultCode.equals("-100")) {
				// callback to myplay developer
				MyplaySdk.getInstance().onDealSuccess(resultDes);
			} else {
				// callback to myplay developer
				MyplaySdk.getInstance().onDealFail(resultDes);
			}
			return;
		}

		@Override
		public void onError(String errCode, String error_description) {
			Log.d("myPlay1 SDK", "GameCashCallback() ERROR : "+errCode+" "+error_description);
			// The failure message is the error code and description joined by a space.
			MyplaySdk.getInstance().onDealFail(errCode+" "+error_description);
		}

	};
	
	public void logout(){
		// Logout reports through matchCallback as well, so a LOGOUT_SUCCESS result there goes to
		// onDealFail.
		gameCash.logout(activity, matchCallback);
	}
	
}
