/*
 * Lists nearby surprises and owns the row binding that both surprise lists share. bindRow inflates
 * surprise_item once for each recycled view, caches its five views in a ViewHolder tag, and sets
 * four texts. For this list the last text is the distance, formatted through a string resource,
 * and bindRow never touches the status icon.
 */
package com.teldelio.meishidr.surprise;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvarix.meishitai.R;

import java.util.List;

/**
 * 附近的惊喜列表：餐厅名、描述、地址和距离
 */
public class SurpriseAdapter extends BaseAdapter {
	private Context context;
	private List<SurpriseBean> data;

	public SurpriseAdapter(Context context, List<SurpriseBean> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SurpriseBean sb = data.get(position);
		// 距离以米为单位
		return bindRow(context, convertView, sb.getCafeName(), sb.getDescription(), sb.getAddress(),
				context.getString(R.string.distance, sb.getDistance()));
	}

	/**
	 * 两个惊喜列表共用的行（surprise_item）：餐厅名、描述、地址和最后一行文字
	 */
	static View bindRow(Context context, View convertView, String cafeName, String description, String address, String last) {
		ViewHolder holder;
		// A null convertView means there is no row to recycle. Inflating with a null parent skips
		// the parent's layout params.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.surprise_item, null);
			holder = new ViewHolder();
			holder.ivSurprise = (ImageView) convertView.findViewById(R.id.ivSurprise);
			holder.tvFood = (TextView) convertView.findViewById(R.id.tvFood);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
			holder.tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
			holder.tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
			convertView.setTag(holder);
		} else {
			// Recycled rows must have been made by this method; otherwise the tag is not a
			// ViewHolder and the cast fails.
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvFood.setText(cafeName);
		holder.tvContent.setText(description);
		holder.tvAddress.setText(address);
		holder.tvDistance.setText(last);
		return convertView;
	}

	/**
	 * Package-visible so that MySurpriseAdapter can reach ivSurprise through the row's tag.
	 */
	static class ViewHolder {
		ImageView ivSurprise;
		TextView tvFood;
		TextView tvContent;
		TextView tvAddress;
		TextView tvDistance;
	}
}
