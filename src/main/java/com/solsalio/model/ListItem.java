/*
 * Mutable holder for one row of list data, read and written through public fields. The
 * six-argument constructor fills title, subtitle, detail, timestamp, category and count, leaving
 * every other field at its default.
 */
package com.solsalio.model;

import android.graphics.drawable.Drawable;

// 列表中的一行item
public class ListItem {
	/**
	 * Stays -1 until an id is assigned; getItemId returns the field unchanged.
	 */
	public long itemId = -1;
	public long getItemId(){return itemId;};	//行唯一标识

	public String fileName;//文件名

	public String title = null;		// 标题
	public String subtitle;		// 副标题
	public double ratio;    //数值
	/**
	 * Starts at -1 with the empty constructor; the six-argument constructor overwrites it.
	 */
	public int count = -1;				// 数量
	public int progress;//进度
	public String iconUrl = null;		// 图标网址
	public Drawable placeholderIcon = null;	// 图标占位图
	public Drawable errorIcon = null;		// 图标错误提示图
	public Drawable iconNormal;		//默认（未选中时）图标
	public Drawable iconSelected;	//选中后的图标
	public String detail;		// 详细信息
	public String defaultText = "\u03b4\u05aa";	//默认文字
	public long timestamp;		// 时间戳
	public String category;		// 类别标识
	public String link;			// 链接
	public boolean selected = false; //true为选中，false为未选中
	public int rank;
	public String message;
	// 构造函数...
	public ListItem() {}
	public ListItem(String title, String subtitle, String detail,
			long timestamp, String category, int count) {
		super();
		this.title = title;
		this.subtitle = subtitle;
		this.detail = detail;
		this.timestamp = timestamp;
		this.category = category;
		this.count = count;
	}
	public int quantity;
	public String origin;
	
}
