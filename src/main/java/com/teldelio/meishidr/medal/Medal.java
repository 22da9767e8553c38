/*
 * Holds a medal's name, description and image as Strings with getters and setters, plus an id that
 * can only be set.
 */
package com.teldelio.meishidr.medal;

/**
 * 勋章数据对象
 */
public class Medal {
	private String id;
	private String description;
	private String img;
	private String name;
	public void setId(String id) {
		this.id = id;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		this.img = img;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
