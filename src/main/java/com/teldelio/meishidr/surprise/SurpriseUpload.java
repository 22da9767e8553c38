/*
 * Sends a password check or an exchange request for a surprise by posting a small XML document
 * through Http.Post with the current Account, and reports success only when the response body is
 * exactly the text "true". verifyPwd is uploadSurpriseExchange with a null action, which selects
 * the verify URL and leaves out the action element. Each of surpriseId, action and pwd passes
 * through escapeXml before it is placed between tags.
 */
package com.teldelio.meishidr.surprise;

import android.content.Context;

import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.account.storage.AccountFactory;

import common.http.Http;
import common.staticvalue.HttpUrl;
import common.util.StringFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 密信上传
 * 
 */
public class SurpriseUpload {
	private static HttpURLConnection connection;
	private static InputStream inputStream;
	private static OutputStream outputStream;

	/**
	 * 密码验证
	 * 
	 * @param context
	 * @param pwd
	 * @param surpriseId
	 * @return
	 */
	public static boolean verifyPwd(Context context, String pwd, String surpriseId) {
		return uploadSurpriseExchange(context, pwd, surpriseId, null);
	}

	/**
	 * 上传密信兑换请求，action为空时只验证密码
	 * 
	 * @param context
	 * @param pwd
	 * @param surpriseId
	 * @param action
	 * @return
	 */
	public static boolean uploadSurpriseExchange(Context context, String pwd,
			String surpriseId, String action) {
		System.out.println("" + surpriseId);

		String url;
		// Only a null action picks the verify endpoint; any non-null action, even an empty string,
		// picks the exchange endpoint.
		if (null == action) {
			url = HttpUrl.UPLOAD_VERIFY;
		} else {
			url = HttpUrl.UPLOAD_SURPRISE;
		}

		Account account = AccountFactory.getAccountBean(context);
		StringBuilder xml = new StringBuilder();
		xml.append("<exchange>");
		xml.append("<surpriseId>");
		xml.append(escapeXml(surpriseId));
		xml.append("</surpriseId>");
		// The action element is written only when StringFactory.isBlank reports false, so a
		// non-null but blank action posts to the exchange URL without an action element.
		if (!StringFactory.isBlank(action)) {
			xml.append("<action>");
			xml.append(escapeXml(action));
			xml.append("</action>");
		}
		xml.append("<password>");
		xml.append(escapeXml(pwd));
		xml.append("</password>");
		xml.append("</exchange>");

		String result = Http
				.Post(url, account, xml.toString(), true, context).getResult();
		System.out.println(result);
		// The match is exact and case-sensitive, so a null result, "TRUE", or "true" followed by a
		// newline all give false.
		return "true".equals(result);
	}

	/**
	 * 转义XML特殊字符，null原样返回
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// "&" must be replaced first, or entities added by later replaces get escaped again, e.g.
		// "<" -> "&lt;" -> "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	private static boolean getResult() {
		boolean result;
		try {
			byte[] bytes = new byte[10];
			int numReadBytes;
			String text;
			System.out.println("unread");
			numReadBytes = inputStream.read(bytes);
			text = new String(bytes, 0, numReadBytes, "UTF-8");
			System.out.println(text);
			inputStream.close();
			result = "true".equals(text);
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		return result;

	}

	private static boolean initConnection(Context context, String url) {
		boolean result;
		try {
			URL u = new URL(url);
			connection = (HttpURLConnection) u.openConnection();
			connection.setReadTimeout(HttpUrl.TIMEOUT_READIMAGE);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-TYPE", "application/xml");
			outputStream = connection.getOutputStream();
			inputStream = connection.getInputStream();
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		return result;

	}

}
