/*
 * Holds one user entry from a follow list, with every value kept as the text read from the XML
 * reply. The reader fills it through the setters, and the list screen reads id and name through
 * the getters. TABLE_NAME also serves as the XML element tag that the reader searches for.
 */
package com.teldelio.meishidr.user;

public class FollowUser {
	public static final String TABLE_NAME = "followUser";
	/**
	 * Matches the length of COLUMN_NAMES, which lists 14 names; followCount is not among them.
	 */
	public static final int COLUMN_COUNT = 14;
	public static final String[] COLUMN_NAMES = { "id", "name", "logo", "province", "city",
		"sex", "cafeCount", "checkinCount", "commentCount", "followCafeCount", "followUserCount", "followedCount", "foodCount",
		"medalCount"
		};
		
	private String id;
	private String name;
	private String logo;
	private String province;
	private String city;
	private String sex;
	/**
	 * Counts stay as strings; the reader stores an empty string when a node's text cannot be read,
	 * and null when the element is absent.
	 */
	private String cafeCount;
	private String checkinCount;
	private String commentCount;
	private String followCafeCount;
	private String followUserCount;
	private String followedCount;
	private String foodCount;
	private String medalCount;
	/**
	 * Not in COLUMN_NAMES and not filled by FollowUserXmlReader, so it is null on users built by
	 * that reader.
	 */
	private String followCount;
	
	
	public String getFollowCount() {
		return followCount;
	}
	public void setFollowCount(String followCount) {
		this.followCount = followCount;
	}
	public void setId( String id )
	{
		this.id=id;
	}
	public String getId(){
		return id;
	}
	public void setName( String name )
	{
		this.name=name;
	}
	public String getName(){
		return name;
	}
	public void setLogo( String logo )
	{
		this.logo=logo;
	}
	public String getLogo(){
		return logo;
	}
	public void setProvince( String province )
	{
		this.province=province;
	}
	public String getProvince(){
		return province;
	}
	public void setCity( String city )
	{
		this.city=city;
	}
	public String getCity(){
		return city;
	}
	public void setSex( String sex )
	{
		this.sex=sex;
	}
	public String getSex(){
		return sex;
	}
	public void setCafeCount( String cafeCount )
	{
		this.cafeCount=cafeCount;
	}
	public String getCafeCount(){
		return cafeCount;
	}
	public void setCheckinCount( String checkinCount )
	{
		this.checkinCount=checkinCount;
	}
	public String getCheckinCount(){
		return checkinCount;
	}
	public void setCommentCount( String commentCount )
	{
		this.commentCount=commentCount;
	}
	public String getCommentCount(){
		return commentCount;
	}
	public void setFollowCafeCount( String followCafeCount )
	{
		this.followCafeCount=followCafeCount;
	}
	public String getFollowCafeCount(){
		return followCafeCount;
	}
	public void setFollowUserCount( String followUserCount )
	{
		this.followUserCount=followUserCount;
	}
	public String getFollowUserCount(){
		return followUserCount;
	}
	public void setFollowedCount( String followedCount )
	{
		this.followedCount=followedCount;
	}
	public String getFollowedCount(){
		return followedCount;
	}
	public void setFoodCount( String foodCount )
	{
		this.foodCount=foodCount;
	}
	public String getFoodCount(){
		return foodCount;
	}
	public void setMedalCount( String medalCount )
	{
		this.medalCount=medalCount;
	}
	public String getMedalCount(){
		return medalCount;
	}

}
