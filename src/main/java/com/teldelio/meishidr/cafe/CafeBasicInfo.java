/*
 * Plain holder for a cafe's identity and location as strings, plus one flag.
 */
package com.teldelio.meishidr.cafe;

/**
 * 餐厅基本信息，surprise为真时该餐厅有惊喜
 */
public class CafeBasicInfo {
	private String id;
	private String name;
	private String province;
	private String city;
	private String address;
	/**
	 * A primitive boolean, so it reads false until setSurprise(true) is called; the getter is
	 * named getSurprise, not isSurprise.
	 */
	private boolean surprise;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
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
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public boolean getSurprise() {
		return surprise;
	}
	public void setSurprise(boolean surprise) {
		this.surprise = surprise;
	}
}
