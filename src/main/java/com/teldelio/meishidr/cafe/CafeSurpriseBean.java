/*
 * Serializable holder for one cafe surprise as filled by CafeSurpriseInfo: an id, a title, a
 * description and the assigned foods, all strings.
 */
package com.teldelio.meishidr.cafe;

import java.io.Serializable;

/**
 * 餐厅的惊喜，id为十进制数字，assignedFoods为逗号分隔的美食名
 */
public class CafeSurpriseBean implements Serializable {
	/**
	 * Fixed at 1, so serialized instances stay readable after changes that keep the field set
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String descriptionTitle;
	private String description;
	private String assignedFoods;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getDescriptionTitle() {
		return descriptionTitle;
	}
	public void setDescriptionTitle(String descriptionTitle) {
		this.descriptionTitle = descriptionTitle;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getAssignedFoods() {
		return assignedFoods;
	}
	public void setAssignedFoods(String assignedFoods) {
		this.assignedFoods = assignedFoods;
	}
}
