/*
 * Holds one event record as eight String fields, each read and written through a plain getter and
 * setter pair with no parsing or checks. Times, rank and count stay as text, so a caller comparing
 * or adding them must parse them first, and any field is null until it is set.
 */
package com.teldelio.meishidr.huodong;

/**
 * 活动数据对象，status为1表示进行中
 */
public class Huodong {
	private String beginTime;
	private String endTime;
	private String rank;
	private String status;
	private String tag;
	private String tip;
	private String count;
	private String img;
	public String getBeginTime() {
		return beginTime;
	}
	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public String getRank() {
		return rank;
	}
	public void setRank(String rank) {
		this.rank = rank;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public String getTip() {
		return tip;
	}
	public void setTip(String tip) {
		this.tip = tip;
	}
	public String getCount() {
		return count;
	}
	public void setCount(String count) {
		this.count = count;
	}
	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		this.img = img;
	}
}
