/*
 * Carries one nearby surprise group as String fields set one at a time. It is Serializable so it
 * can be passed in Intent extras, and SurpriseAdapter reads its cafe name, description, address
 * and distance.
 */
package com.teldelio.meishidr.surprise;

import java.io.Serializable;

/**
 * 附近的惊喜（惊喜组），lat、lon为度，distance为离中心点的米数
 */
public class SurpriseBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String cafeId;
	private String cafeName;
	private String description;
	private String beginDate;
	private String endDate;
	private String address;
	/**
	 * Stored as text. Turning these into a GeoPoint means parsing them and multiplying by 1e6, as
	 * PhotoDetailLocationActivity does with its extras.
	 */
	private String lat;
	private String lon;
	/**
	 * Shown exactly as stored through the distance string resource, with no rounding done here.
	 */
	private String distance;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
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
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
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
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
}
