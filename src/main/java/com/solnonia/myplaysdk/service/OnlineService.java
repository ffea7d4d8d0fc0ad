/*
 * Singleton that sends one online report. init signs the device, login and role fields with a
 * verify code from MyplayService and posts them to cbsHost plus the PATH_ONLINE path, then returns
 * the parsed JSON reply. setCbsHost must be called before init.
 */
package com.solnonia.myplaysdk.service;

import android.app.Activity;
import android.util.Log;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;
import com.solnonia.myplaysdk.business.Device;
import com.solnonia.myplaysdk.business.LoginInfo;

import java.io.IOException;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the logged-in role online to the myPlay1 backend after a type 3 login.
 */
public class OnlineService {

	private static OnlineService instance;

	public static OnlineService getInstance(Activity activity) {
		// Created on first use; every later call returns the same instance.
		if(instance==null)
			instance = new OnlineService();
		return instance;
	}

	private String host;
	private String cbsHost;

	private OnlineService() {}

	public void setHost(String host) {
		this.host = host;
	}

	public void setCbsHost(String cbsHost) {
		this.cbsHost = cbsHost;
	}

	public JSONObject init(String privateKey, Properties config, String loginTime) throws IOException, JSONException {
		MyplayService mps = MyplayService.getInstance();
		// For deviceId d1, pgid M1, gameId 1001, loginTime t and key k the pattern reads
		// myplay1_d1_M1_1001_t_k; the same loginTime is also sent in the form as logintime.
		String pattern = "myplay1_"+Device.getDeviceId()+"_"+LoginInfo.getPgid()+"_"+Device.getGameId()+"_"+loginTime+"_"+privateKey;
		RequestBody formBody = new FormEncodingBuilder()
				.add("gameId", Device.getGameId())
				.add("gid", LoginInfo.getPgid())
				.add("deviceId", Device.getDeviceId())
				.add("serverId", LoginInfo.getServerId())
				.add("roleId", LoginInfo.getRoleId())
				.add("logintime", loginTime)
				.add("verify", mps.getVerifyCode(pattern))
				.build();
		// If cbsHost was never set, string concatenation makes the URL start with "null".
		String url = this.cbsHost+config.getProperty("PATH_ONLINE");
		Log.i("myPlay1 SDK", "OnlineService.init() request:"+url);
		String response = mps.post(url, formBody);
		Log.i("myPlay1 SDK", "OnlineService.init() response:"+response);
		// A reply that is not a JSON object throws JSONException to the caller.
		return new JSONObject(response);
	}
}
