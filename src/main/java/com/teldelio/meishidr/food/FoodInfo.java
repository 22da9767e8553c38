/*
 * Holds one food record as ten string fields. FoodInfoXmlReader fills each field from a child
 * element whose name equals the matching COLUMNn_NAME constant, so column5 goes with "lon" and
 * column10 with "type". Longitude and latitude are kept as strings too.
 */
package com.teldelio.meishidr.food;

/**
 *全部美食数据对象
 *
 */
public class FoodInfo {
	/**
	 * Nothing is set at construction, so each getter returns null until its setter runs. The
	 * reader stores an empty string when an element's text cannot be read.
	 */
	private String column1;
	private String column2;
	private String column3;
	private String column4;
	private String column5;
	private String column6;
	private String Column7;
	private String Column8;
	private String Column9;
	private String Column10;
	/**
	 * The COLUMNn_NAME constants give the name that pairs with each columnN field in number order.
	 * COLUMN_COUNT is 10, one per field.
	 */
	public final static String TABLE_NAME="foodInfo";
	public final static String COLUMN1_NAME="foodId";
	public final static String COLUMN2_NAME="foodName";
	public final static String COLUMN3_NAME="foodImg";
	public final static String COLUMN4_NAME="cafeName";
	public final static String COLUMN5_NAME="lon";
	public final static String COLUMN6_NAME="lat";
	public final static String COLUMN7_NAME="userId";
	public final static String COLUMN8_NAME="userName";
	public final static String COLUMN9_NAME="cafeId";
	public final static String COLUMN10_NAME="type";
	public final static int COLUMN_COUNT=10;
	
	/**
	 * 美食Id
	 */
	public void setColumn1(String column1) {
		this.column1 = column1;
	}
	public String getColumn1() {
		return column1;
	}
	
	/**
	 * 美食名称
	 */
	public void setColumn2(String column2) {
		this.column2 = column2;
	}
	public String getColumn2() {
		return column2;
	}
	
	/**
	 * 美食Img
	 */
	public void setColumn3(String column3) {
		this.column3 = column3;
	}
	public String getColumn3() {
		return column3;
	}
	
	/**
	 * 店名
	 */
	public void setColumn4(String column4) {
		this.column4 = column4;
	}
	public String getColumn4() {
		return column4;
	}
	
	/**
	 * 经度
	 */
	public void setColumn5(String column5) {
		this.column5 = column5;
	}
	public String getColumn5() {
		return column5;
	}
	
	/**
	 * 纬度
	 */
	public void setColumn6(String column6) {
		this.column6 = column6;
	}
	public String getColumn6() {
		return column6;
	}
	
	/**
	 * 用户Id
	 */
	public void setColumn7(String column7) {
		Column7 = column7;
	}
	public String getColumn7() {
		return Column7;
	}
	
	/**
	 * 用户名
	 */
	public void setColumn8(String column8) {
		Column8 = column8;
	}
	public String getColumn8() {
		return Column8;
	}
	
	/**
	 * 餐厅Id
	 */
	public void setColumn9(String column9) {
		Column9 = column9;
	}
	public String getColumn9() {
		return Column9;
	}
	/**
	 * 美食出现类型
	 */
	public void setColumn10(String column10) {
		Column10 = column10;
	}
	public String getColumn10() {
		return Column10;
	}
}
