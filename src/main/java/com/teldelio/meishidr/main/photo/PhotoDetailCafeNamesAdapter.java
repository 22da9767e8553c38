/*
 * Renders each cafe as one row showing its name and an address built from province, city and
 * street. Rows reuse recycled views through a ViewHolder kept in the view's tag. Cafes flagged as
 * surprise get a tip appended to the name in red.
 */
package com.teldelio.meishidr.main.photo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teldelio.meishidr.cafe.CafeBasicInfo;
import com.selvarix.meishitai.R;

import common.util.StringFactory;

import java.util.List;

/**
 * 本类只进行listview数据的填充
 */
public class PhotoDetailCafeNamesAdapter extends ArrayAdapter<CafeBasicInfo>
{
	/**
	 * Caches the two TextViews so a recycled row skips the findViewById lookups.
	 */
	class ViewHolder
	{
		TextView name;
		TextView address;
	} 
	

	private LayoutInflater mInflater;
	private Context context;
	public PhotoDetailCafeNamesAdapter(Context context,
			List<CafeBasicInfo> newsList)
	{
		// The layout resource is 0 because getView inflates its own row layout and never uses
		// ArrayAdapter's default view.
		super(context, 0, newsList);
		mInflater = LayoutInflater.from(context);
		this.context = context;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// 判断此项是否已经被绘制过
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.photodetailcafenames_listview_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.cafe);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// 取第position项数据
		CafeBasicInfo checkinDetailCafeNameBean = getItem(position);
		// 绘制此项
		holder.name.setText(checkinDetailCafeNameBean.getName());
		// Overwrites the name set just above with the name plus the surprise tip.
		if(checkinDetailCafeNameBean.getSurprise())
		{
			holder.name.setText(checkinDetailCafeNameBean.getName()+context.getResources().getString(R.string.cafe_name_surprise_tip));
			holder.name.setTextColor(context.getResources().getColor(R.color.red));
		}
		// Province, city and address are passed to StringFactory.CombineString with ", " as the
		// separator.
		holder.address.setText(StringFactory.CombineString(checkinDetailCafeNameBean.getProvince(), checkinDetailCafeNameBean.getCity(), checkinDetailCafeNameBean.getAddress(),", "));
		return convertView;
	}
}
