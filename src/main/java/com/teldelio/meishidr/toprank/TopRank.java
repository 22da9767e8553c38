/*
 * Holds one leaderboard entry as Strings: a count, a generic id, image and name, plus type, week
 * and year. Count, image and name can be read back.
 */
package com.teldelio.meishidr.toprank;

/**
 * 排行榜数据对象
 */
public class TopRank {
	private String count;
	private String genericId;
	private String genericImg;
	private String genericName;
	private String type;
	/**
	 * Week and year stay as text, so comparing two periods needs parsing first.
	 */
	private String week;
	private String year;
	public String getCount() {
		return count;
	}
	public void setCount(String count) {
		this.count = count;
	}
	public void setGenericId(String genericId) {
		this.genericId = genericId;
	}
	public String getGenericImg() {
		return genericImg;
	}
	public void setGenericImg(String genericImg) {
		this.genericImg = genericImg;
	}
	public String getGenericName() {
		return genericName;
	}
	public void setGenericName(String genericName) {
		this.genericName = genericName;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setWeek(String week) {
		this.week = week;
	}
	public void setYear(String year) {
		this.year = year;
	}
}
