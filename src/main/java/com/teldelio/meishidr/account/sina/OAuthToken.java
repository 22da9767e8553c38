/*
 * Immutable pair of OAuth token and token secret with no setters; SinaConnect fills both with
 * empty strings when the exchange fails.
 */
package com.teldelio.meishidr.account.sina;

/**
 * 
 * 类功能描述： 新浪微博OAuth的Token和TokenSecret
 */
public class OAuthToken {
	private String token;
	private String tokenSecret;

	public OAuthToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}
}
