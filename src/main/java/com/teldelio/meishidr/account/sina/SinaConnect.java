/*
 * Performs the Sina Weibo xAuth login in one POST. It collects the OAuth and x_auth parameters in
 * a sorted map, signs them with HMAC-SHA1, and splits them between the Authorization header and
 * the form body. A 200 reply is parsed as a form-encoded string into an OAuthToken; any other
 * status yields an empty token and secret. Every key and value passes through encode(), so signing
 * and sending use the same percent-encoding.
 */
package com.teldelio.meishidr.account.sina;

import android.util.Base64;

import common.staticvalue.HttpUrl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * 类功能描述： 新浪微博xAuth认证（OAuth 1.0a，HMAC-SHA1签名）
 */
public class SinaConnect {
	// 新浪微博应用的Key和Secret
	private static final String CONSUMER_KEY = "YOUR_SINA_APP_KEY";
	private static final String CONSUMER_SECRET = "YOUR_SINA_APP_SECRET";

	/**
	 * 用新浪微博帐号和密码换取AccessToken；帐号或密码错误时返回Token为空的OAuthToken，网络错误时抛出异常
	 */
	public static OAuthToken getXAuthToken(String user, String password) throws Exception {
		String url = System.getProperty("sina.api.url", "http://api.t.sina.com.cn") + "/oauth/access_token";
		// OAuth 1.0a requires the base string's parameters sorted by name, and the TreeMap
		// iterates in that order.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("oauth_consumer_key", CONSUMER_KEY);
		params.put("oauth_nonce", Long.toHexString(new Random().nextLong()));
		params.put("oauth_signature_method", "HMAC-SHA1");
		params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		params.put("oauth_version", "1.0");
		params.put("x_auth_mode", "client_auth");
		params.put("x_auth_password", password);
		params.put("x_auth_username", user);

		// 签名基础串：方法&URL&排序后的参数
		StringBuilder all = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			all.append(all.length() > 0 ? "&" : "").append(encode(e.getKey())).append("=").append(encode(e.getValue()));
		}
		// The parameter string is encoded a second time here, so a=1&b=2 becomes a%3D1%26b%3D2
		// inside the base string.
		String base = "POST&" + encode(url) + "&" + encode(all.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		// The signing key is the encoded consumer secret followed by & and nothing after it,
		// because no token secret exists before this exchange.
		mac.init(new SecretKeySpec((encode(CONSUMER_SECRET) + "&").getBytes("UTF-8"), "HmacSHA1"));
		// The signature is added after signing, so it is not part of its own base string; NO_WRAP
		// keeps the Base64 on one line for the header.
		params.put("oauth_signature", Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP));

		// oauth_参数放入Authorization头，x_auth_参数作为表单提交
		StringBuilder header = new StringBuilder();
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (e.getKey().startsWith("oauth_")) {
				// The first entry gets the OAuth prefix and later ones a comma and space, e.g.
				// OAuth oauth_consumer_key="k", oauth_nonce="n".
				header.append(header.length() > 0 ? ", " : "OAuth ").append(encode(e.getKey())).append("=\"").append(encode(e.getValue())).append("\"");
			} else {
				body.append(body.length() > 0 ? "&" : "").append(encode(e.getKey())).append("=").append(encode(e.getValue()));
			}
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(HttpUrl.TIMEOUT_CONNECTION);
		conn.setReadTimeout(HttpUrl.TIMEOUT_SOCKET);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Authorization", header.toString());
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();

		String token = "";
		String tokenSecret = "";
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;) {
				reply.write(buf, 0, n);
			}
			in.close();
			// 返回形如 oauth_token=..&oauth_token_secret=..
			for (String pair : reply.toString("UTF-8").trim().split("&")) {
				// Limit 2 keeps any = inside the value; pairs without = are skipped, and a missing
				// key leaves its field as the empty string.
				String[] kv = pair.split("=", 2);
				if (kv.length == 2 && "oauth_token".equals(kv[0])) {
					token = URLDecoder.decode(kv[1], "UTF-8");
				} else if (kv.length == 2 && "oauth_token_secret".equals(kv[0])) {
					tokenSecret = URLDecoder.decode(kv[1], "UTF-8");
				}
			}
		}
		conn.disconnect();
		return new OAuthToken(token, tokenSecret);
	}

	// OAuth要求的RFC 3986百分号编码
	private static String encode(String s) throws Exception {
		// URLEncoder turns "a b*~" into "a+b*%7E", and the three replacements make it "a%20b%2A~".
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
