/*
 * Nothing here converts or checks values. Numbers such as lat, lon and the three counts must be
 * parsed by the caller, and each field stays null until its setter runs.
 */
package com.teldelio.meishidr.activity;

/**
 * 动态（签到）数据对象，字段保存XML中的原始字符串
 */
public class Activity {
	/**
	 * Separate from checkinId; each has its own setter, and nothing here keeps the two equal.
	 */
	private String id;
	private String img;
	private String type;
	/**
	 * Stored exactly as given; no date parsing happens here.
	 */
	private String time;
	private String foodId;
	private String foodName;
	private String userId;
	private String userName;
	private String cafeId;
	private String cafeName;
	/**
	 * Rating as text; no numeric range is checked here.
	 */
	private String rate;
	private String clientName;
	private String description;
	/**
	 * Stored as given; nothing here resolves it to an image.
	 */
	private String userLogo;
	private String checkinId;
	/**
	 * Coordinates as text, e.g. "31.23"; convert with Double.parseDouble before use.
	 */
	private String lat;
	private String lon;
	/**
	 * The counts are strings, so "12" must be parsed before arithmetic, and an empty value fails
	 * Integer.parseInt.
	 */
	private String commentCount;
	private String likeCount;
	private String favoriteCount;
	/**
	 * A String rather than a boolean, so callers compare its text instead of testing it directly.
	 */
	private String isFavorited;
	/**
	 * Set only through setHuodong here; CheckinInfoXmlReader fills the field of the same name on
	 * CheckinInfo, not this one.
	 */
	private String huodong;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		this.img = img;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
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
	public String getCheckinId() {
		return checkinId;
	}
	public void setCheckinId(String checkinId) {
		this.checkinId = checkinId;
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
	public String getLikeCount() {
		return likeCount;
	}
	public void setLikeCount(String likeCount) {
		this.likeCount = likeCount;
	}
	public String getFavoriteCount() {
		return favoriteCount;
	}
	public void setFavoriteCount(String favoriteCount) {
		this.favoriteCount = favoriteCount;
	}
	public String getIsFavorited() {
		return isFavorited;
	}
	public void setIsFavorited(String isFavorited) {
		this.isFavorited = isFavorited;
	}
	public String getHuodong() {
		return huodong;
	}
	public void setHuodong(String huodong) {
		this.huodong = huodong;
	}
}
