/*
 * Plain holder for the app login and for the Sina and Renren credentials, filled and persisted by
 * AccountFactory; its checks only test fields with StringFactory.isBlank and never contact a
 * server.
 */
package com.teldelio.meishidr.account.storage;

import android.util.Base64;

import common.util.StringFactory;

import java.io.UnsupportedEncodingException;

/**
 * 
 * 类功能描述： 帐号信息，含新浪微博与人人网的同步信息
 */
public class Account {
	private String account;
	private String password;
	private String userId;
	private String sinaAccount;
	private String sinaPassword;
	private String sinaToken;
	private String sinaTokenSecret;
	private String renrenToken;
	private String renrenTokenSecret;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSinaAccount() {
		return sinaAccount;
	}

	public void setSinaAccount(String sinaAccount) {
		this.sinaAccount = sinaAccount;
	}

	public String getSinaPassword() {
		return sinaPassword;
	}

	public void setSinaPassword(String sinaPassword) {
		this.sinaPassword = sinaPassword;
	}

	public String getSinaToken() {
		return sinaToken;
	}

	public void setSinaToken(String sinaToken) {
		this.sinaToken = sinaToken;
	}

	public String getSinaTokenSecret() {
		return sinaTokenSecret;
	}

	public void setSinaTokenSecret(String sinaTokenSecret) {
		this.sinaTokenSecret = sinaTokenSecret;
	}

	public String getRenrenToken() {
		return renrenToken;
	}

	public void setRenrenToken(String renrenToken) {
		this.renrenToken = renrenToken;
	}

	public String getRenrenTokenSecret() {
		return renrenTokenSecret;
	}

	public void setRenrenTokenSecret(String renrenTokenSecret) {
		this.renrenTokenSecret = renrenTokenSecret;
	}

	/**
	 * 是否已登录：有用户ID
	 */
	public boolean hasLogged() {
		return !StringFactory.isBlank(userId);
	}

	/**
	 * 是否有帐号：帐号和密码都不为空
	 */
	public boolean hasAccounted() {
		return !StringFactory.isBlank(account) && !StringFactory.isBlank(password);
	}

	/**
	 * Basic认证用的“帐号:密码”Base64编码
	 */
	public String toBase64() {
		try {
			// Example: account "a" and password "b" join to "a:b", which encodes to "YTpi";
			// NO_WRAP keeps the value free of line breaks for use in a header.
			return Base64.encodeToString((account + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this fallback is not
			// expected to run.
			return "";
		}
	}

	/**
	 * 是否已同步新浪微博；取消同步只清空TokenSecret
	 */
	public boolean sinaAsynced() {
		// If the empty strings from a failed SinaConnect exchange are stored, this stays false.
		return !StringFactory.isBlank(sinaToken) && !StringFactory.isBlank(sinaTokenSecret);
	}

	/**
	 * 是否已同步人人网；取消同步只清空TokenSecret
	 */
	public boolean renrenAsynced() {
		return !StringFactory.isBlank(renrenToken) && !StringFactory.isBlank(renrenTokenSecret);
	}
}
