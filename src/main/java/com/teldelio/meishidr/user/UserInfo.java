package com.teldelio.meishidr.user;

/**
 * 用户信息，sex为0女1男
 */
public class UserInfo {
	private String id;
	private String name;
	private String logo;
	private String province;
	private String city;
	private String sex;
	private String cafeCount;
	private String checkinCount;
	private String commentCount;
	private String followCafeCount;
	private String followUserCount;
	private String followedCount;
	private String foodCount;
	private String birth;
	private String qq;
	private String msn;
	private String mobile;
	private String email;
	private String medalCount;
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLogo() {
		return logo;
	}
	public void setLogo(String logo) {
		this.logo = logo;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public String getCafeCount() {
		return cafeCount;
	}
	public void setCafeCount(String cafeCount) {
		this.cafeCount = cafeCount;
	}
	public String getCheckinCount() {
		return checkinCount;
	}
	public void setCheckinCount(String checkinCount) {
		this.checkinCount = checkinCount;
	}
	public String getCommentCount() {
		return commentCount;
	}
	public void setCommentCount(String commentCount) {
		this.commentCount = commentCount;
	}
	public String getFollowCafeCount() {
		return followCafeCount;
	}
	public void setFollowCafeCount(String followCafeCount) {
		this.followCafeCount = followCafeCount;
	}
	public String getFollowUserCount() {
		return followUserCount;
	}
	public void setFollowUserCount(String followUserCount) {
		this.followUserCount = followUserCount;
	}
	public String getFollowedCount() {
		return followedCount;
	}
	public void setFollowedCount(String followedCount) {
		this.followedCount = followedCount;
	}
	public String getFoodCount() {
		return foodCount;
	}
	public void setFoodCount(String foodCount) {
		this.foodCount = foodCount;
	}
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
	public String getMedalCount() {
		return medalCount;
	}
	public void setMedalCount(String medalCount) {
		this.medalCount = medalCount;
	}
}
