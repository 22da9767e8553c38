/*
 * Pairs a food id with its name; the one-argument constructor sets only the name and leaves foodId
 * null.
 */
package com.teldelio.meishidr.food;

/**
 * 美食名称
 */
public class Food {
	private String foodId;
	private String foodName;
	public Food() {
	}
	public Food(String foodName) {
		this.foodName = foodName;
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
}
