/*
 * Adds a birth date and contact fields (QQ, MSN, mobile and email) as Strings on top of whatever
 * FollowUser holds. A UserInfo can therefore stand wherever a FollowUser is expected. Each field
 * is a plain getter and setter pair.
 */
package com.teldelio.meishidr.user;

/**
 * 用户信息，sex为0女1男；与关注列表的用户共用基本字段
 */
public class UserInfo extends FollowUser {
	private String birth;
	private String qq;
	private String msn;
	private String mobile;
	private String email;
	public String getBirth() {
		return birth;
	}
	public void setBirth(String birth) {
		this.birth = birth;
	}
	public String getQq() {
		return qq;
	}
	public void setQq(String qq) {
		this.qq = qq;
	}
	public String getMsn() {
		return msn;
	}
	public void setMsn(String msn) {
		this.msn = msn;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
}
