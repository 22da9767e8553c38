/*
 * Holds one check-in comment as six string slots that CommentForCheckinXmlReader fills from child
 * elements named by COLUMN1_NAME to COLUMN6_NAME and that callers read back through the getters.
 */
package com.teldelio.meishidr.checkin.comment;

/**
 * 签到评论
 *
 */
public class CommentForCheckin {

	/**
	 * CommentForCheckinXmlReader uses this as the element tag that marks one comment in a
	 * response.
	 */
	public static final String TABLE_NAME = "commentForCheckin";

	/**
	 * Each COLUMNn_NAME is the exact child element name whose text the reader stores through
	 * setColumnn, so column1 holds comment, column2 commentTime, and so on up to column6 userName.
	 */
	public static final String COLUMN1_NAME = "comment";

	public static final String COLUMN2_NAME = "commentTime";

	public static final String COLUMN3_NAME = "id";

	public static final String COLUMN4_NAME = "userId";

	public static final String COLUMN5_NAME = "userLogo";

	public static final String COLUMN6_NAME = "userName";
	public static final int COLUMN_COUNT = 6;

	/**
	 * 设置comment
	 *
	 * @param theString comment
	 */

	public void setColumn1(String theString) {
		this.column1 = theString;
	}

	public void setColumn2(String theString) {
		this.column2 = theString;
	}

	public void setColumn3(String theString) {
		this.column3 = theString;
	}

	public void setColumn4(String theString) {
		this.column4 = theString;
	}

	public void setColumn5(String theString) {
		this.column5 = theString;
	}

	public void setColumn6(String theString) {
		this.column6 = theString;
	}

	/**
	 * A slot stays null when its element was absent; the reader stores an empty string only when
	 * reading an element's text fails.
	 */
	private String column1;

	private String column2;

	private String column3;

	private String column4;

	private String column5;

	private String column6;

	public String getColumn1() {
		return this.column1;
	}

	public String getColumn2() {
		return this.column2;
	}

	public String getColumn3() {
		return this.column3;
	}

	public String getColumn4() {
		return this.column4;
	}

	public String getColumn5() {
		return this.column5;
	}

	public String getColumn6() {
		return this.column6;
	}
}
