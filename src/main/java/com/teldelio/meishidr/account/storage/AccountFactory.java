/*
 * Moves Account data between the ACCOUNT SharedPreferences file and memory, and checks or creates
 * the login against the app server through the shared Http helper. A successful check or
 * registration saves the account, password and returned user ID through saveLogin. reAccount is
 * the only method that changes stored state after a rejection, and it clears only the user ID.
 */
package com.teldelio.meishidr.account.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import common.http.Http;
import common.http.HttpResult;
import common.staticvalue.HttpUrl;
import common.util.StringFactory;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 
 * 类功能描述： 帐号的本地存储（SharedPreferences "ACCOUNT"）与服务器验证。
 * 返回值：1 成功，-1 未登录（无本地帐号），-2 帐号被拒绝或邮箱已被使用，-3 网络错误
 */
public class AccountFactory {
	private static final String ACCOUNT = "ACCOUNT";
	// 注册时邮箱已被使用
	private static final int CONFLICT = 409;

	/**
	 * 每次都从本地存储重新读取，从不返回null
	 */
	public static Account getAccountBean(Context ctx) {
		// Missing keys come back as empty strings, so callers can test fields with isBlank without
		// null checks.
		SharedPreferences sp = ctx.getSharedPreferences(ACCOUNT, Context.MODE_PRIVATE);
		Account ab = new Account();
		ab.setAccount(sp.getString("account", ""));
		ab.setPassword(sp.getString("password", ""));
		ab.setUserId(sp.getString("userId", ""));
		ab.setSinaAccount(sp.getString("sinaAccount", ""));
		ab.setSinaPassword(sp.getString("sinaPassword", ""));
		ab.setSinaToken(sp.getString("sinaToken", ""));
		ab.setSinaTokenSecret(sp.getString("sinaTokenSecret", ""));
		ab.setRenrenToken(sp.getString("renrenToken", ""));
		ab.setRenrenTokenSecret(sp.getString("renrenTokenSecret", ""));
		return ab;
	}

	public static void saveAccount(Account ab, Context ctx) {
		// commit writes synchronously on the calling thread. All nine keys are rewritten each
		// time, so pass a fully loaded Account rather than a partly filled one.
		ctx.getSharedPreferences(ACCOUNT, Context.MODE_PRIVATE).edit()
				.putString("account", ab.getAccount())
				.putString("password", ab.getPassword())
				.putString("userId", ab.getUserId())
				.putString("sinaAccount", ab.getSinaAccount())
				.putString("sinaPassword", ab.getSinaPassword())
				.putString("sinaToken", ab.getSinaToken())
				.putString("sinaTokenSecret", ab.getSinaTokenSecret())
				.putString("renrenToken", ab.getRenrenToken())
				.putString("renrenTokenSecret", ab.getRenrenTokenSecret())
				.commit();
	}

	/**
	 * 注销：空值即删除对应的键，不影响同一存储中的其他键（pre_cafe等）
	 */
	public static void clearAccount(Context ctx) {
		saveAccount(new Account(), ctx);
	}

	/**
	 * 向服务器验证帐号：1 成功（保存帐号、密码和用户ID），-2 帐号或密码错误，-3 网络错误
	 */
	public static int checkAccount(Account ab, Context ctx) {
		HttpResult result = Http.Get(HttpUrl.GET_LOGIN, ab, true, ctx);
		// The response body itself is saved as the user ID, so it must pass StringFactory.isOx
		// first.
		if (result.isOK() && StringFactory.isOx(result.getResult())) {
			saveLogin(ab.getAccount(), ab.getPassword(), result.getResult(), ctx);
			return 1;
		}
		// Unauthorized maps to -2 and every other failure to -3, including a 200 whose body fails
		// isOx, so a timeout never clears the login in reAccount.
		return result.isUnauthorized() ? -2 : -3;
	}

	/**
	 * 注册：1 成功（已保存为登录状态），-2 邮箱已被使用，-3 网络错误
	 */
	public static int register(String email, String name, String password, Context ctx) {
		// Body shape:
		// <user><loginName>email</loginName><password>password</password><name>name</name></user>,
		// with no XML declaration because startDocument is never called.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startTag("", "user");
			serializer.startTag("", "loginName");
			serializer.text(email);
			serializer.endTag("", "loginName");
			serializer.startTag("", "password");
			serializer.text(password);
			serializer.endTag("", "password");
			serializer.startTag("", "name");
			serializer.text(name);
			serializer.endTag("", "name");
			serializer.endTag("", "user");
			serializer.endDocument();
		} catch (Exception e) {
			return -3;
		}
		HttpResult result = Http.Post(HttpUrl.POST_REGISTER, writer.toString(), false, ctx);
		if (result.isOK() && StringFactory.isOx(result.getResult())) {
			saveLogin(email, password, result.getResult(), ctx);
			return 1;
		}
		// 409 maps to -2; every other failure, including a 200 whose body fails isOx, maps to -3.
		return result.getStatus() == CONFLICT ? -2 : -3;
	}

	/**
	 * 验证本地帐号：-1 无本地帐号，其余同checkAccount
	 */
	public static int checkLocalAccount(Context ctx) {
		Account ab = getAccountBean(ctx);
		if (!ab.hasAccounted())
			return -1;
		return checkAccount(ab, ctx);
	}

	/**
	 * 启动时重新验证：1 成功，-1 无本地帐号，-2 本地帐号被拒绝（清除登录状态），-3 网络错误
	 */
	public static int reAccount(Context ctx) {
		Account ab = getAccountBean(ctx);
		if (!ab.hasAccounted())
			return -1;
		int flag = checkAccount(ab, ctx);
		// Only a rejection clears the user ID. With -3 the stored login stays, so a later retry
		// can succeed, and account and password are kept either way.
		if (flag == -2) {
			ab.setUserId("");
			saveAccount(ab, ctx);
		}
		return flag;
	}

	private static void saveLogin(String account, String password, String userId, Context ctx) {
		// Reads the stored record first so the Sina and Renren fields are written back unchanged.
		Account ab = getAccountBean(ctx);
		ab.setAccount(account);
		ab.setPassword(password);
		ab.setUserId(userId);
		saveAccount(ab, ctx);
	}
}
