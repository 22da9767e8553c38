/*
 * Plain holder for a cafe's full record: location, two phone numbers, a tip text and several
 * counters, all kept as strings with no parsing or checks.
 */
package com.teldelio.meishidr.cafe;

/**
 * 餐厅详细信息
 */
public class CafeInfo {
	private String id;
	private String address;
	private String city;
	/**
	 * Coordinates as text; parse to double before use.
	 */
	private String lat;
	private String lon;
	private String name;
	/**
	 * Two separate numbers; either one stays null when never set.
	 */
	private String phone1;
	private String phone2;
	private String province;
	private String tip;
	/**
	 * The counters are strings, so "0" and an unset null differ, and both need handling before
	 * arithmetic.
	 */
	private String checkinCount;
	private String commentCount;
	private String favoriteCount;
	private String followedCount;
	private String foodCount;
	public void setId(String id) {
		this.id = id;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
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
	public void setName(String name) {
		this.name = name;
	}
	public String getPhone1() {
		return phone1;
	}
	public void setPhone1(String phone1) {
		this.phone1 = phone1;
	}
	public String getPhone2() {
		return phone2;
	}
	public void setPhone2(String phone2) {
		this.phone2 = phone2;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public String getTip() {
		return tip;
	}
	public void setTip(String tip) {
		this.tip = tip;
	}
	public String getCheckinCount() {
		return checkinCount;
	}
	public void setCheckinCount(String checkinCount) {
		this.checkinCount = checkinCount;
	}
	public void setCommentCount(String commentCount) {
		this.commentCount = commentCount;
	}
	public void setFavoriteCount(String favoriteCount) {
		this.favoriteCount = favoriteCount;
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
}
