/*
 * Exchanges a Renren user name and password for an OAuth access token, and an access token for a
 * session key, each through one HTTP GET whose JSON reply is read with org.json. Both requests go
 * through get(), and the host comes from the renren.url system property, with a fixed default when
 * it is unset. The Context given to the constructor is only passed on to Http.Get.
 */
package com.teldelio.meishidr.account.renren;

import android.content.Context;

import common.http.Http;
import common.http.HttpResult;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类功能描述： 人人网同步，用帐号密码换取AccessToken和SessionKey
 */
public class Async {
	// 人人网应用的Key和Secret
	private static final String CLIENT_ID = "YOUR_RENREN_API_KEY";
	private static final String CLIENT_SECRET = "YOUR_RENREN_SECRET_KEY";

	private Context ctx;

	public Async(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * 帐号或密码错误时返回的JSON没有access_token，抛出JSONException；网络错误抛出IOException
	 */
	public String getAccessToken(String user, String password) throws IOException, JSONException {
		String url = System.getProperty("renren.url", "http://graph.renren.com") + "/oauth/token?grant_type=password&username="
				+ URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
				+ "&client_id=" + CLIENT_ID + "&client_secret=" + CLIENT_SECRET;
		return new JSONObject(get(url)).getString("access_token");
	}

	/**
	 * 返回 {"renren_token":{"session_key":"..."}} 中的session_key
	 */
	public String getSessionKey(String accessToken) throws IOException, JSONException {
		String url = System.getProperty("renren.url", "http://graph.renren.com") + "/renren_api/session_key?oauth_token="
				+ URLEncoder.encode(accessToken, "UTF-8");
		// Both levels are required: a reply without renren_token, or without session_key inside
		// it, throws JSONException.
		return new JSONObject(get(url)).getJSONObject("renren_token").getString("session_key");
	}

	private String get(String url) throws IOException {
		HttpResult result = Http.Get(url, ctx);
		if (!result.hasConnected())
			throw new IOException("无法连接人人网");
		return result.getResult();
	}
}
