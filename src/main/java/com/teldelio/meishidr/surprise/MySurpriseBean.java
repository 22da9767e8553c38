/*
 * Carries one surprise the user has obtained, as String fields filled through setters. Because it
 * is Serializable, a whole bean can travel in an Intent extra, as ManifestActivitiesTest does
 * under the key msb.
 */
package com.teldelio.meishidr.surprise;

import java.io.Serializable;

/**
 * 我的惊喜，status为0放弃、1或3已兑换、2或4待兑换，auth为0表示无需密码
 */
public class MySurpriseBean implements Serializable {
	/**
	 * Kept fixed so that serialized beans stay readable as long as the fields do not change.
	 */
	private static final long serialVersionUID = 1L;
	private String cafeName;
	private String completeCount;
	/**
	 * Kept as one raw text. The test fills it as comma-separated parts, such as a number, a name,
	 * an image URL and a timestamp, and nothing here splits it.
	 */
	private String completeFoods;
	private String description;
	private String id;
	private String groupId;
	private String beginDate;
	private String endDate;
	/**
	 * MySurpriseAdapter matches this with String.equals, so a value such as " 1", or null, gets no
	 * icon.
	 */
	private String status;
	private String address;
	/**
	 * MySurpriseAdapter passes this unchanged into the obtain_date string resource, so it is shown
	 * exactly as stored.
	 */
	private String obtainTime;
	private String single;
	private String multiple;
	private String multipleProgress;
	private String auth;
	public String getCafeName() {
		return cafeName;
	}
	public void setCafeName(String cafeName) {
		this.cafeName = cafeName;
	}
	public String getCompleteCount() {
		return completeCount;
	}
	public void setCompleteCount(String completeCount) {
		this.completeCount = completeCount;
	}
	public String getCompleteFoods() {
		return completeFoods;
	}
	public void setCompleteFoods(String completeFoods) {
		this.completeFoods = completeFoods;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getObtainTime() {
		return obtainTime;
	}
	public void setObtainTime(String obtainTime) {
		this.obtainTime = obtainTime;
	}
	public void setSingle(String single) {
		this.single = single;
	}
	public void setMultiple(String multiple) {
		this.multiple = multiple;
	}
	public void setMultipleProgress(String multipleProgress) {
		this.multipleProgress = multipleProgress;
	}
	public String getAuth() {
		return auth;
	}
	public void setAuth(String auth) {
		this.auth = auth;
	}
}
