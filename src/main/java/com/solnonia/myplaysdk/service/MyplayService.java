/*
 * Builds and sends the SDK's HTTP calls to the platform servers and turns their replies into JSON
 * objects, model lists or URLs for web pages. A single shared instance keeps the HTTP client, the
 * loaded configuration, the private key and two base hosts; init sets the first three and fetches
 * the game environment, while the hosts come in through setters. Endpoint paths are read from the
 * configuration by key. Device and login values are read from Device and LoginInfo on every call.
 * Most calls add a verification code: an MD5 hex digest of a pattern that ends with or contains
 * the private key, cut to a fixed slice and uppercased.
 */
package com.solnonia.myplaysdk.service;

import android.util.Log;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.business.Device;
import com.solnonia.myplaysdk.business.GameCard;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.solnonia.myplaysdk.business.Payment;
import com.solnonia.myplaysdk.business.Product;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide service object; all state lives in the single instance, so host, key and config
 * changes are seen by every caller.
 */
public class MyplayService {

	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static MyplayService instance;
	
	/**
	 * Creates the instance on first call and returns that same object on every later call; the
	 * check and assignment are not synchronized.
	 */
	public static MyplayService getInstance() {
		if(instance==null)
			instance = new MyplayService();
		return instance;
	}
	
	/**
	 * Content type for the JSON bodies sent by getGoogleOrderNo, uploadReceipt, uploadMatchReceipt
	 * and getButtonbar.
	 */
	private static final MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
	
	/**
	 * Null until init runs, so get and post throw NullPointerException if called before init.
	 */
	private OkHttpClient httpClient;
	/**
	 * Holds the endpoint paths (PATH_* keys), platformIp and publishingPlatform; a missing key
	 * yields null, which string concatenation turns into the text "null" inside the URL.
	 */
	private Properties config;
	/**
	 * Appended to or embedded in each hashed pattern; it is never sent as a request field itself.
	 */
	private String privateKey;
	/**
	 * Base URL for the coop token, list, payment, receipt and page-URL calls; it must be set
	 * through setHost before those calls.
	 */
	private String host;
	/**
	 * Base URL for the app-init, PGID, login-upload and coop-login calls.
	 */
	private String cbsHost;
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public String getHost() {
		return host;
	}
	
	public String getCbsHost() {
		return cbsHost;
	}

	public void setCbsHost(String cbsHost) {
		this.cbsHost = cbsHost;
	}

	private MyplayService() {}
	
	/**
	 * Must run before any other request: it stores the key and config, creates the HTTP client,
	 * and then returns the game environment JSON fetched synchronously on the calling thread.
	 */
	public JSONObject init(String privateKey, Properties config) throws IOException, JSONException {
		this.privateKey = privateKey;
		this.config = config;
		httpClient = new OkHttpClient();
		return getGameEnv();
	}

	/**
	 * Uses platformIp from the config rather than host or cbsHost, because the hosts are not known
	 * at this point; the query carries game id, app version, package name, locale and SDK version.
	 */
	private JSONObject getGameEnv() throws IOException, JSONException {
		String platformIp = config.getProperty("platformIp");
		String pathGetGameEnv = config.getProperty("PATH_GET_GAME_ENV");
		String gameIdPart = "?game_id="+Device.getGameId();
		String versionPart = "&version_code="+Device.getAppVersionCode();
		String appIdPart = "&APP_ID="+Device.getPackageName();
		String langPart = "&LANG="+Device.getLocale().toString();
		String url = platformIp + pathGetGameEnv + gameIdPart + versionPart + appIdPart + langPart + "&MP_SDK_VERSION=" + MyplaySdk.VERSION;
		
		Log.i("myPlay1 SDK", "getGameEnv() request:"+url);
		String response = get(url);
		Log.i("myPlay1 SDK", "getGameEnv() response:"+response);
		return new JSONObject(response);
	}
	
	/**
	 * Runs the call synchronously and returns the whole body as a string; any non-2xx status
	 * closes the body and raises IOException carrying the status code, so callers never parse an
	 * error page as JSON.
	 */
	public String get(String url) throws IOException {
		Request request = new Request.Builder().url(url).build();
		Response response = httpClient.newCall(request).execute();
		if (!response.isSuccessful()) {
			response.body().close();
			throw new IOException("http response code error:" + response.code());
		}
		return response.body().string();
	}
	
	/**
	 * Same handling as get, but sends the given body as a POST; the body's own content type picks
	 * form or JSON encoding.
	 */
	public String post(String url, RequestBody requestBody) throws IOException {
		Request request = new Request.Builder().url(url).post(requestBody).build();
		Response response = httpClient.newCall(request).execute();
		if (!response.isSuccessful()) {
			response.body().close();
			throw new IOException("http response code error:" + response.code());
		}
		return response.body().string();
	}

	/**
	 * Serialises a request body into an okio buffer so its UTF-8 text can be logged beside the
	 * URL; the text is used only in log lines.
	 */
	private String stringTo(RequestBody body) throws IOException {
		Buffer buffer = new Buffer();
		body.writeTo(buffer);
		return buffer.readUtf8();
	}
	
	/**
	 * Reports app start to cbsHost; failures are caught and only logged, so this call never throws
	 * IOException and its reply is not parsed.
	 */
	public void initAppEvent() {
		String time = getTimeString();
		String pattern = "myplay1_"+Device.getDeviceId()+"_"+Device.getGameId()+"_"+time+"_"+privateKey;
		// Same slice as getVerifyCode: the 32-character hex digest is cut to characters 5 through
		// 14, giving 10 uppercase characters.
		String verifyCode = md5(pattern).substring(5, 15).toUpperCase(Locale.US);
		
		String param = config.getProperty("PATH_INIT_APP");
		String deviceIdPart = "?deviceId="+Device.getDeviceId();
		String gameIdPart = "&gameId="+Device.getGameId();
		String loginTimePart = "&logintime="+time;
		String verifyPart = "&verify="+verifyCode;
		
		String url = cbsHost + param + deviceIdPart + gameIdPart + loginTimePart + verifyPart;
		Log.i("myPlay1 SDK", "initAppEvent() request:"+url);
		try {
			String response = get(url);
			Log.i("myPlay1 SDK", "initAppEvent() response:"+response);
		} catch (IOException e) {
			Log.i("myPlay1 SDK", "initAppEvent() response fail");
		}
	}
	
	/**
	 * GET to host carrying GAME_ID and USER_ID; the reply is parsed as a JSON object and returned
	 * as is, and both coop methods below read RETURN_CODE and TOKEN from it.
	 */
	public JSONObject getCoopToken(String userId) throws IOException, JSONException {
		String path = config.getProperty("PATH_COOP_TOKEN");
		String gameIdPart = "?GAME_ID="+Device.getGameId();
		String userIdPart = "&USER_ID="+userId;
		String url = host+path+gameIdPart+userIdPart;
		
		Log.i("myPlay1 SDK", "getCoopToken() request:"+url);
		String response = get(url);
		Log.i("myPlay1 SDK", "getCoopToken() response:"+response);

		return new JSONObject(response);
	}

	public JSONObject getCoopPgid(String userId, String password, String token, String userName) throws IOException, JSONException {
		// The password and device id are part of the hash here, unlike the coop login and payment
		// patterns.
		String pattern = userId+token+privateKey+password+Device.getDeviceId();
		// The coop methods use an 8-character slice, characters 3 through 10 of the digest, not
		// the 10-character slice used by getVerifyCode.
		String verifyCode = md5(pattern).substring(3, 11).toUpperCase(Locale.US);
		
		RequestBody formBody = new FormEncodingBuilder()
				.add("GAME_ID", Device.getGameId())
				.add("PARTNER_ID", "LINE")
				.add("USER_ID", userId)
				.add("PWD", password)
				.add("DEVICE_ID", Device.getDeviceId())
				.add("TOKEN", token)
				.add("SERVER_ID", "1234")
				.add("REGION", Device.getCountryCode())
				.add("USER_NAME", userName)
				.add("VERIFY_CODE", verifyCode)
				.build();
		
		Log.i("myPlay1 SDK", "getCoopPgid() request:"+this.host+config.getProperty("PATH_COOP_LOGIN"));
		// Posts to host, while postCoopLogin posts to the same PATH_COOP_LOGIN path on cbsHost.
		String response = post(this.host+config.getProperty("PATH_COOP_LOGIN"), formBody);
		Log.i("myPlay1 SDK", "getCoopPgid() response:"+response);
		
		return new JSONObject(response);
	}

	/**
	 * Two-step flow: fetches a token first, and only when its RETURN_CODE is the string "-100"
	 * signs and posts the login; any other code returns the token reply unchanged, so callers must
	 * check RETURN_CODE on either result.
	 */
	public JSONObject postCoopLogin(String partnerId, String userId, String serverId, String roleId, String roleLevel) throws IOException, JSONException {
		JSONObject tokenJson = getCoopToken( userId);
		String code = tokenJson.optString("RETURN_CODE");
		if( "-100".equals(code)  )
		{
			String token = tokenJson.optString("TOKEN");
			// Pattern is user id, token and private key joined with no separators, e.g. "u1" +
			// "tk" + key.
			String pattern = userId+token+privateKey;
			String verifyCode = md5(pattern).substring(3, 11).toUpperCase(Locale.US);
			String url = this.cbsHost+config.getProperty("PATH_COOP_LOGIN");
			
			RequestBody formBody = new FormEncodingBuilder()
					.add("GAME_ID", Device.getGameId())
					.add("PARTNER_ID", partnerId)
					.add("USER_ID",userId)
					.add("SERVER_ID",serverId)
					.add("ROLE_ID",roleId)
					.add("ROLE_LEVEL", roleLevel)
					.add("DEVICE",Device.getDeviceId())
					.add("TOKEN", token)
					.add("VERIFY_CODE", verifyCode)
					.build();
			Log.i("myPlay1 SDK", "postCoopLogin() request:"+url+"?"+stringTo(formBody));
			String response = post(url, formBody);
			Log.i("myPlay1 SDK", "postCoopLogin() response:"+response);
			
			return new JSONObject(response);
		}
		else
		{
			return tokenJson;
		}
	}
	
	/**
	 * Same token-then-post flow as postCoopLogin, sent to host with order number, date and amount.
	 */
	public JSONObject postCoopPayment(String partnerId, String userId, String serverId, String roleId, String roleLevel, String orderId,String orderDate, String amount) throws IOException, JSONException {
		
		JSONObject tokenJson = getCoopToken( userId);
		
		String code = tokenJson.optString("RETURN_CODE");
		if( "-100".equals(code)  )
		{
			String token = tokenJson.optString("TOKEN");
			// The amount sits in the hashed pattern, so a different amount string yields a
			// different VERIFY_CODE.
			String pattern = userId+token+amount+privateKey;
			String verifyCode = md5(pattern).substring(3, 11).toUpperCase(Locale.US);
			
			RequestBody formBody = new FormEncodingBuilder()
					.add("GAME_ID", Device.getGameId())
					.add("PARTNER_ID", partnerId)
					.add("USER_ID",userId)
					.add("SERVER_ID",serverId)
					.add("ROLE_ID",roleId)
					.add("ROLE_LEVEL", roleLevel)
					.add("ORDER_NO",orderId)
					.add("TRANS_DATE",orderDate)
					.add("AMOUNT",amount)
					.add("TOKEN", token)
					.add("VERIFY_CODE", verifyCode)
					.build();

			Log.i("myPlay1 SDK", "postCoopPayment() request:"+stringTo(formBody));
			String response = post(this.host+config.getProperty("PATH_COOP_PAYMENT"), formBody);
			Log.i("myPlay1 SDK", "postCoopPayment() response:"+response);
	
			return new JSONObject(response);
		}
		else
		{
			return tokenJson;
		}
	}
	
	/**
	 * Requests the platform id from cbsHost with device details and the stored credentials; the
	 * verify pattern includes the current pgid, so whatever LoginInfo holds at call time is both
	 * sent and hashed.
	 */
	public JSONObject getGamePgid() throws IOException, JSONException {
		// The same timestamp string goes into the hash and the logintime field; taking it once
		// keeps the two equal.
		String loginTime = getTimeString();
		String pattern = "myplay1_"+Device.getDeviceId()+"_"+LoginInfo.getPgid()+"_"+Device.getGameId()+"_"+loginTime+"_"+privateKey;
		
		String url = this.cbsHost+config.getProperty("PATH_GETPGID");
		RequestBody formBody = new FormEncodingBuilder()
				.add("isJbRoot", Device.isRoot())
				.add("versionCode", Device.getAppVersionCode())
				.add("deviceId", Device.getDeviceId())
				.add("os", Device.getOsName())
				.add("gameId", Device.getGameId())
				.add("gid", LoginInfo.getPgid())
				.add("phonemodel", Device.getDeviceModel())
				.add("osversion", Device.getOsVersion())
				.add("pwd", LoginInfo.getPassword())
				.add("logintime", loginTime)
				.add("LANG", Device.getLocale().toString())
				.add("androidId", Device.getAndroidId())
				.add("advertisingId", Device.getAdvertisingId())
				.add("verify", getVerifyCode(pattern))
				.build();

		Log.i("myPlay1 SDK", "getGamePgid() request:"+url);
		String response = post(url, formBody);
		// This reply can come back as a quoted, backslash-escaped JSON string, so it is unwrapped
		// before parsing.
		response = trimJsonStringGarbage(response);
		Log.i("myPlay1 SDK", "getGamePgid() response:"+response);

		return new JSONObject(response);
	}
	

	/**
	 * Uses the current GMT timestamp; the two-argument form lets a caller supply its own
	 * logintime.
	 */
	public JSONObject uploadLoginInfo(String type) throws IOException, JSONException {
		String loginTime = getTimeString();
		return uploadLoginInfo(type, loginTime);
	}
	
	/**
	 * loginTime is both hashed and sent, so any string passed in stays consistent between the two;
	 * the pattern has the same shape as the one in getGamePgid.
	 */
	public JSONObject uploadLoginInfo(String type, String loginTime) throws IOException, JSONException {
		String pattern = "myplay1_"+Device.getDeviceId()+"_"+LoginInfo.getPgid()+"_"+Device.getGameId()+"_"+loginTime+"_"+privateKey;
		
		String url = this.cbsHost+config.getProperty("PATH_UPLOAD_LOGININFO");
		RequestBody formBody = new FormEncodingBuilder()
				.add("type", type)
				.add("pushToken", Device.getPushToken())
				.add("isJbRoot", Device.isRoot())
				.add("versionCode", Device.getAppVersionCode())
				.add("deviceId", Device.getDeviceId())
				.add("os", Device.getOsName())
				.add("gameId", Device.getGameId())
				.add("gid", LoginInfo.getPgid())
				.add("phonemodel", Device.getDeviceModel())
				.add("osversion", Device.getOsVersion())
				.add("serverId", LoginInfo.getServerId())
				.add("roleId", LoginInfo.getRoleId())
				.add("logintime", loginTime)
				.add("androidId", Device.getAndroidId())
				.add("advertisingId", Device.getAdvertisingId())
				.add("verify", getVerifyCode(pattern))
				.add("ROLE_LEVEL",LoginInfo.getRoleLevel())
				.build();

		// Logs the URL with the form text appended as if it were a query string; the data itself
		// still goes in the POST body.
		Log.i("myPlay1 SDK", "uploadLoginInfo() request:"+url+"?"+stringTo(formBody));
		String response = post(url, formBody);
		response = trimJsonStringGarbage(response);
		Log.i("myPlay1 SDK", "uploadLoginInfo() response:"+response);

		return new JSONObject(response);
	}
	
	/**
	 * Returns a 14-digit GMT timestamp, e.g. 2:05:09 pm GMT on a given day formats as yyyyMMdd
	 * followed by 140509; a new formatter per call avoids sharing SimpleDateFormat across threads.
	 */
	public String getTimeString() {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		return fmt.format(new Date());
	}
	
	/**
	 * Takes characters 5 through 14 of the 32-character lowercase hex digest and uppercases them,
	 * yielding 10 characters.
	 */
	String getVerifyCode(String pattern) {
		return md5(pattern).substring(5, 15).toUpperCase(Locale.US);
	}
	
	/**
	 * Returns the digest as 32 lowercase hex characters; if MD5 or UTF-8 is unavailable the
	 * exception is printed and an empty string comes back, which makes the callers' substring
	 * calls throw StringIndexOutOfBoundsException.
	 */
	private String md5(String pattern) {
		String result = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] byteData = md.digest(pattern.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < byteData.length; i++) {
				// Adding 0x100 forces three hex digits so dropping the first keeps a leading zero:
				// byte 0x0a gives 266, which prints as "10a" and becomes "0a"; byte -1 masks to
				// 255, gives 511, "1ff", then "ff".
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
			}
			result = sb.toString();
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	// strips backslashes and surrounding quotes from a JSON string the server returns quoted
	private String trimJsonStringGarbage(String response) {
		// Every backslash in the text is removed, not only escape characters, and at most one
		// quote is dropped at each end; e.g. "{\"a\":\"b\"}" wrapped in quotes becomes {"a":"b"}.
		return response.replace("\\", "").replaceAll("^\"", "").replaceAll("\"$", "");
	}
	
	/**
	 * The reply must be a JSON array of objects; each element becomes a GameCard, with status true
	 * when the field equals "y" in either case.
	 */
	public List<GameCard> getGamecardList() throws IOException, JSONException {
		String response = getGamecardListString();
		
		List<GameCard> list = new ArrayList<GameCard>();
		JSONArray ja = new JSONArray(response);
		for(int i=0; i<ja.length(); i++) {
			JSONObject jo = ja.optJSONObject(i);
			String id = jo.optString("storedCardId");
			String name = jo.optString("storedCardName");
			boolean status = jo.optString("status").equalsIgnoreCase("y");
			String statusDes = jo.optString("status_desc");
			GameCard gameCard = new GameCard(id, name, status, statusDes);
			list.add(gameCard);
		}
		return list;
	}
	
	public String getGamecardListString() throws IOException {
		
		String param = config.getProperty("PATH_GAMECARD_LIST");
		String gameId = Device.getGameId();
		String publishPlatform = "*"+config.getProperty("publishingPlatform");
		String simOperator = "*"+Device.getSimOperator();
		String pgid = "*"+LoginInfo.getPgid();
		// Segments after the path are joined with "*" rather than query parameters, e.g. game G,
		// platform P, SIM S and pgid 7 give path + "G*P*S*7".
		String url = host+param+gameId+publishPlatform+simOperator+pgid;
		Log.i("myPlay1 SDK", "getGamecardListString() request:"+url);
		String response = get(url); 
		Log.i("myPlay1 SDK", "getGamecardListString() response:"+response);
		
		return response;
	}
	
	public List<Product> getProductList() throws IOException, JSONException {
		String response = getProductListString();
		
		List<Product> list = new ArrayList<Product>();
		JSONArray ja = new JSONArray(response);
		for(int i=0; i<ja.length(); i++) {
			JSONObject jo = ja.optJSONObject(i);
			String id = jo.optString("productNo");
			String name = jo.optString("productName");
			String des = jo.optString("productDes");
			// Unlike the status fields of cards and payments, this comparison is case-sensitive,
			// so "y" yields false.
			boolean allowed = jo.optString("allowed").equals("Y");
			String unallowedMsg = jo.optString("UnAllowedMsg");
			Product product = new Product(id, name, des, allowed, unallowedMsg);
			list.add(product);
		}
		return list;
	}
	
	public String getProductListString() throws IOException {
		String param = config.getProperty("PATH_PRODUCT_LIST");
		String gameId = Device.getGameId();
		String serverId = "*"+LoginInfo.getServerId();
		String roleId = "*"+LoginInfo.getRoleId();
		// Same "*"-joined form: path + gameId + "*" + serverId + "*" + roleId.
		String url = host+param+gameId+serverId+roleId;
		Log.i("myPlay1 SDK", "getProductListString() request:"+url);
		String response = get(url);
		Log.i("myPlay1 SDK", "getProductListString() response:"+response);
		return response;
	}
	
	/**
	 * Parses the payment-way array for one product into Payment objects, with status compared to
	 * "y" ignoring case.
	 */
	public List<Payment> getPaymentList(String productId) throws IOException, JSONException {
		String response = getPaymentListString(productId);
		
		List<Payment> list = new ArrayList<Payment>();
		JSONArray ja = new JSONArray(response);
		for(int i=0; i<ja.length(); i++) {
			JSONObject jo = ja.optJSONObject(i);
			String id = jo.optString("paywayId");
			String name = jo.optString("paywayName");
			boolean status = jo.optString("status").equalsIgnoreCase("y");
			String statusDes = jo.optString("status_desc");
			Payment payment = new Payment(id, name, status, statusDes);
			list.add(payment);
		}
		return list;
	}
	
	public String getPaymentListString(String productId) throws IOException {
		String param = config.getProperty("PATH_PAYMENT_LIST");
		String gameId = Device.getGameId();
		// The product id becomes the second "*"-joined segment, after the game id.
		productId = "*"+productId;
		String platform = "*"+config.getProperty("publishingPlatform");
		String simOperator = "*"+Device.getSimOperator();
		String pgid = "*"+LoginInfo.getPgid();
		String url = host+param+gameId+productId+platform+simOperator+pgid;
		Log.i("myPlay1 SDK", "getPaymentListString() request:"+url);
		String response = get(url);
		Log.i("myPlay1 SDK", "getPaymentListString() response:"+response);
		return response;
	}
	
	/**
	 * Sends the product and current role as a JSON body to host; no verification code is added to
	 * this request.
	 */
	public JSONObject getGoogleOrderNo(String productNo) throws JSONException, IOException {
		JSONObject jo = new JSONObject();
		jo.put("productNo", productNo);
		jo.put("gameId", Device.getGameId());
		jo.put("serverId", LoginInfo.getServerId());
		jo.put("gameRoleId", LoginInfo.getRoleId());
		jo.put("ROLE_LEVEL", LoginInfo.getRoleLevel());
		jo.put("gid", LoginInfo.getPgid());
		Log.i("myPlay1 SDK", "getGoogleOrderNo() request:"+jo);
		RequestBody requestBody = RequestBody.create(jsonType, jo.toString());
		String response = post(this.host+config.getProperty("PATH_GOOGLE_PRELOG"), requestBody);
		Log.i("myPlay1 SDK", "getGoogleOrderNo() response:"+response);

		return new JSONObject(response);
	}
	
	/**
	 * Returns the raw reply text without parsing it, unlike the other upload calls.
	 */
	public String uploadReceipt(String signedData, String signature) throws IOException, JSONException {
		JSONObject jo = new JSONObject();
		String orderId = "";
		try {
			// If signedData is not JSON or has no orderId, the exception is ignored and orderId
			// stays empty, and that empty value is both hashed and sent.
			orderId = new JSONObject(signedData).getString("orderId");
		} catch (Exception e) {

		}
		// Minute-level time in the device's default zone, since no zone is set, unlike the GMT
		// seconds format of getTimeString.
		String time = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
		String pattern = "myplay1_"+orderId+"_"+time+"_"+privateKey;
		jo.put("orderId", orderId);
		jo.put("time", time);
		jo.put("verify", getVerifyCode(pattern));
		jo.put("gameId", Device.getGameId());
		jo.put("signedData", signedData);
		jo.put("signature", signature);
		jo.put("LANG", Device.getLocale().toString());
		Log.d("myPlay1 SDK", "uploadReceipt() request:"+jo);
		RequestBody requestBody = RequestBody.create(jsonType, jo.toString());
		String response = post(this.host+config.getProperty("PATH_GOOGLE_DEAL_NEW"), requestBody);
		Log.d("myPlay1 SDK", "uploadReceipt() response:"+response);
		return response;
	}
	
	/**
	 * Posts the caller's JSON unchanged to the match-deal path and returns the raw reply text.
	 */
	public String uploadMatchReceipt(JSONObject json) throws IOException {
		Log.d("myPlay1 SDK", "uploadMatchReceipt() request:"+json);
		RequestBody requestBody = RequestBody.create(jsonType, json.toString());
		String response = post(this.host+config.getProperty("PATH_MATCH_DEAL"), requestBody);
		Log.d("myPlay1 SDK", "uploadMatchReceipt() response:"+response);
		return response;
	}
	
	/**
	 * Builds a URL without sending a request; the stored pgid and password go into the query
	 * string as they are.
	 */
	public String getUrlToMemberCenter() {
		String param = config.getProperty("PATH_MEMBER_CENTER");
		String pgid = "?PGID="+LoginInfo.getPgid();
		String pwd = "&PWD="+LoginInfo.getPassword();
		String gameId = "&GAMEID="+Device.getGameId();
		String deviceId = "&DEVICEID="+Device.getDeviceId();
		String isRoot = "&isJbRoot="+Device.isRoot();
		String versionCode = "&versionCode="+Device.getAppVersionCode();
		String phoneModel = "&phoneModel="+Device.getDeviceModel();
		String osVersion = "&osVersion="+Device.getOsVersion();
		String androidId = "&androidId="+Device.getAndroidId();
		String lang = "&LANG="+Device.getLocale().toString();
		return host+param+pgid+pwd+gameId+deviceId+isRoot+versionCode+phoneModel+osVersion+androidId+lang;
	}
	
	/**
	 * Identical to getUrlToMemberCenter except for the trailing ACT=bundleOnly parameter.
	 */
	public String getUrlToMemberBundling() {
		String param = config.getProperty("PATH_MEMBER_CENTER");
		String pgid = "?PGID="+LoginInfo.getPgid();
		String pwd = "&PWD="+LoginInfo.getPassword();
		String gameId = "&GAMEID="+Device.getGameId();
		String deviceId = "&DEVICEID="+Device.getDeviceId();
		String isRoot = "&isJbRoot="+Device.isRoot();
		String versionCode = "&versionCode="+Device.getAppVersionCode();
		String phoneModel = "&phoneModel="+Device.getDeviceModel();
		String osVersion = "&osVersion="+Device.getOsVersion();
		String androidId = "&androidId="+Device.getAndroidId();
		String lang = "&LANG="+Device.getLocale().toString();
		String action = "&ACT=bundleOnly";
		return host+param+pgid+pwd+gameId+deviceId+isRoot+versionCode+phoneModel+osVersion+androidId+lang+action;
	}
	
	/**
	 * Returns a StringBuilder so each page method can append its own type and extra parameters
	 * after the common signed login query.
	 */
	private StringBuilder getUrlToInGameLogin(String token) {
		String time = getTimeString();
		// The token is the last part of the hash after the private key, so a different token
		// yields a different verify value.
		String pattern = "myplay1_"+LoginInfo.getPgid()+"_"+Device.getGameId()+"_"+time+"_"+privateKey+"_"+token;
		StringBuilder builder = new StringBuilder()
				.append(host).append(config.getProperty("PATH_INGAME_LOGIN"))
				.append("?gid="+LoginInfo.getPgid())
				.append("&gameid="+Device.getGameId())
				.append("&verify="+getVerifyCode(pattern))
				.append("&server_id="+LoginInfo.getServerId())
				.append("&role_id="+LoginInfo.getRoleId())
				.append("&time="+time)
				.append("&LANG="+Device.getLocale().toString())
				.append("&MP_SDK_VERSION=" + MyplaySdk.VERSION)
				.append("&token="+token);
		return builder;
	}
	
	public String getUrlToHelpPage(String token) {
		StringBuilder builder = getUrlToInGameLogin(token);
		builder.append("&type=fwdAppCs");
		return builder.toString();
	}
	
	public String getUrlToCommunityPage(String invitationCode, String token) {
		StringBuilder builder = getUrlToInGameLogin(token);
		builder.append("&type=dirCommunity")
				.append("&invitationCode="+invitationCode);
		return builder.toString();
	}
	
	/**
	 * Adds the button-mapping type, sequence and device fields after the shared login query built
	 * by getUrlToInGameLogin.
	 */
	public String getUrlToButtonMapping(String seq, String token) {
		StringBuilder builder = getUrlToInGameLogin(token)
				.append("&type=FUDON")
				.append("&SEQ="+seq)
				.append("&OS="+Device.getOsName())
				.append("&VERSION="+Device.getAppVersionCode())
				.append("&LANG="+Device.getLocale().toString())
				.append("&ADID="+Device.getAdvertisingId())
				.append("&MP_SDK_VERSION=" + MyplaySdk.VERSION);
		return builder.toString();
	}
	
	/**
	 * Only the game id is appended; no login or verify data goes into this URL.
	 */
	public String getUrlToGuestSwitchingPage() {
		String param = config.getProperty("PATH_GUEST_SWITCHING");
		String gameIdPart = "?game_id="+Device.getGameId();
		return host+param+gameIdPart;
	}
	
	public String getUrlToGuestBundlingPage() {
		String param = config.getProperty("PATH_GUEST_BUNDLING");
		String gameIdPart = "?game_id="+Device.getGameId();
		return host+param+gameIdPart;
	}
	
	/**
	 * Built from the current LoginInfo role and the chosen product and payway; it has no
	 * verification code.
	 */
	public String getUrlToIpsPage(String productNo, String paywayId) {
		
		String param = config.getProperty("PATH_IPS");
		String gidPart = "?gid="+LoginInfo.getPgid();
		String gameIdPart = "&gameId="+Device.getGameId();
		String serverIdPart = "&serverId="+LoginInfo.getServerId();
		String gameRoleIdPart = "&gameRoleId="+LoginInfo.getRoleId();
		String productNoPart = "&productNo="+productNo;
		String paywayIdPart = "&paywayId="+paywayId;
		String roleLevelPart = "&ROLE_LEVEL="+LoginInfo.getRoleLevel();
		
		return host+param+gidPart+gameIdPart+serverIdPart+gameRoleIdPart
			+productNoPart+paywayIdPart+roleLevelPart;
		
	}
	
	/**
	 * Same as getUrlToIpsPage without the product number.
	 */
	public String getUrlToGameCardPage(String paywayId) {
		
		String param = config.getProperty("PATH_GAMECARD");
		String gidPart = "?gid="+LoginInfo.getPgid();
		String gameIdPart = "&gameId="+Device.getGameId();
		String serverIdPart = "&serverId="+LoginInfo.getServerId();
		String gameRoleIdPart = "&gameRoleId="+LoginInfo.getRoleId();
		String paywayIdPart = "&paywayId="+paywayId;
		String roleLevelPart = "&ROLE_LEVEL="+LoginInfo.getRoleLevel();
		
		return host+param+gidPart+gameIdPart+serverIdPart+gameRoleIdPart
			+paywayIdPart+roleLevelPart;
		
	}
	
	/**
	 * Formats the GMT time inline in the same way as getTimeString; that time string is both
	 * hashed and sent as TIME, so the two match.
	 */
	public JSONObject getButtonbar() throws IOException, JSONException {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		String time = fmt.format(new Date());
		String pattern = "myplay1_"+LoginInfo.getPgid()+"_"+Device.getGameId()+"_"+time+"_"+privateKey;
		
		JSONObject jo = new JSONObject()
			.put("GAME_ID", Device.getGameId())
			.put("OS", Device.getOsName())
			.put("VERSION", Device.getAppVersionCode())
			.put("LANG", Device.getLocale().toString())
			.put("PGID", LoginInfo.getPgid())
			.put("ADID", Device.getAdvertisingId())
			.put("TIME", time)
			.put("VERIFY_CODE", getVerifyCode(pattern));
		Log.i("myPlay1 SDK", "getButtonbar() request:"+jo);
		RequestBody body = RequestBody.create(jsonType, jo.toString());
		// The body is JSON rather than form-encoded, and the reply is parsed as a single JSON
		// object.
		String response = post(this.host+config.getProperty("PATH_BUTTON_BAR_INFO"), body);
		Log.i("myPlay1 SDK", "getButtonbar() response:"+response);
		return new JSONObject(response);
	}
	
}
