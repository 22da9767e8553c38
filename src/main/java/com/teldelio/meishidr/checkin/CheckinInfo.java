/*
 * Holds one check-in as read by CheckinInfoXmlReader. Each field except huodong comes from the
 * child element of the same name, matched case-insensitively, and stays null when that element is
 * missing.
 */
package com.teldelio.meishidr.checkin;

/**
 * 签到详细信息，huodong为rank大于10000的标签名
 */
public class CheckinInfo {
	private String checkinId;
	private String foodImg;
	private String type;
	/**
	 * Stored as raw text; no time parsing here.
	 */
	private String checkinTime;
	private String foodId;
	/**
	 * foodName and cafeName are display text read alongside their ids; nothing checks them against
	 * each other.
	 */
	private String foodName;
	private String userId;
	private String userName;
	private String cafeId;
	private String cafeName;
	/**
	 * Rating text as read; no range check.
	 */
	private String rate;
	private String clientName;
	private String description;
	/**
	 * Stored as given; nothing here loads or checks it.
	 */
	private String userLogo;
	/**
	 * Coordinates as text; parse to double before use.
	 */
	private String lat;
	private String lon;
	/**
	 * Counts as text: parse before use, and expect null when the element was absent.
	 */
	private String commentCount;
	private String favoriteCount;
	/**
	 * Stays null when no tag qualifies.
	 */
	private String huodong;
	public String getCheckinId() {
		return checkinId;
	}
	public void setCheckinId(String checkinId) {
		this.checkinId = checkinId;
	}
	public String getFoodImg() {
		return foodImg;
	}
	public void setFoodImg(String foodImg) {
		this.foodImg = foodImg;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getCheckinTime() {
		return checkinTime;
	}
	public void setCheckinTime(String checkinTime) {
		this.checkinTime = checkinTime;
	}
	public String getFoodId() {
		return foodId;
	}
	public void setFoodId(String foodId) {
		this.foodId = foodId;
	}
	public String getFoodName() {
		return foodName;
	}
	public void setFoodName(String foodName) {
		this.foodName = foodName;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getCafeId() {
		return cafeId;
	}
	public void setCafeId(String cafeId) {
		this.cafeId = cafeId;
	}
	public String getCafeName() {
		return cafeName;
	}
	public void setCafeName(String cafeName) {
		this.cafeName = cafeName;
	}
	public String getRate() {
		return rate;
	}
	public void setRate(String rate) {
		this.rate = rate;
	}
	public String getClientName() {
		return clientName;
	}
	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getUserLogo() {
		return userLogo;
	}
	public void setUserLogo(String userLogo) {
		this.userLogo = userLogo;
	}
	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public String getLon() {
		return lon;
	}
	public void setLon(String lon) {
		this.lon = lon;
	}
	public String getCommentCount() {
		return commentCount;
	}
	public void setCommentCount(String commentCount) {
		this.commentCount = commentCount;
	}
	public String getFavoriteCount() {
		return favoriteCount;
	}
	public void setFavoriteCount(String favoriteCount) {
		this.favoriteCount = favoriteCount;
	}
	public String getHuodong() {
		return huodong;
	}
	public void setHuodong(String huodong) {
		this.huodong = huodong;
	}
}
