/*
 * Plain holder for one new-message entry, all strings: who acted, when, the event id and type, the
 * content, and a genericId with genericName.
 */
package com.teldelio.meishidr.event;

/**
 * 新消息数据对象，type为1被评论、2回复、3喜欢
 */
public class EventInfo {
	private String content;
	/**
	 * genericId and genericName are set separately; nothing here keeps them consistent.
	 */
	private String genericId;
	private String id;
	private String time;
	/**
	 * Kept as text, so callers compare it with "1", "2" or "3" as strings, not ints.
	 */
	private String type;
	private String userId;
	private String userName;
	private String genericName;
	public void setContent(String content) {
		this.content = content;
	}
	public String getGenericId() {
		return genericId;
	}
	public void setGenericId(String genericId) {
		this.genericId = genericId;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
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
	public String getGenericName() {
		return genericName;
	}
	public void setGenericName(String genericName) {
		this.genericName = genericName;
	}
}
