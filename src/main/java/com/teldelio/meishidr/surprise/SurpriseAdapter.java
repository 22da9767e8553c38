package com.teldelio.meishidr.surprise;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.surprise_item, null);
			holder = new ViewHolder();
			holder.tvFood = (TextView) convertView.findViewById(R.id.tvFood);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
			holder.tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
			holder.tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SurpriseBean sb = data.get(position);
		holder.tvFood.setText(sb.getCafeName());
		holder.tvContent.setText(sb.getDescription());
		holder.tvAddress.setText(sb.getAddress());
		// 距离以米为单位
		holder.tvDistance.setText(context.getString(R.string.distance, sb.getDistance()));
		return convertView;
	}

	static class ViewHolder {
		TextView tvFood;
		TextView tvContent;
		TextView tvAddress;
		TextView tvDistance;
	}
}
