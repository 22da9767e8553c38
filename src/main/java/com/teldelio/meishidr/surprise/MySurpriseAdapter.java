/*
 * Lists a user's surprises by passing each row to SurpriseAdapter.bindRow, which inflates or
 * reuses the shared row layout and fills its four texts. It then sets the status icon on the same
 * holder. The list is held by reference rather than copied, and getItemId returns the position.
 */
package com.teldelio.meishidr.surprise;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selvarix.meishitai.R;

import java.util.List;

/**
 * 我的惊喜列表：状态图标、餐厅名、描述、地址和获得日期
 */
public class MySurpriseAdapter extends BaseAdapter {
	private List<MySurpriseBean> data;
	private Context context;

	public MySurpriseAdapter(List<MySurpriseBean> data, Context context) {
		this.data = data;
		this.context = context;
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
		MySurpriseBean msb = data.get(position);
		convertView = SurpriseAdapter.bindRow(context, convertView, msb.getCafeName(), msb.getDescription(), msb.getAddress(),
				context.getString(R.string.obtain_date, msb.getObtainTime()));
		// 状态：0放弃，1、3已兑换，2、4待兑换；其他不显示图标
		String status = msb.getStatus();
		int icon = 0;
		if ("0".equals(status)) {
			icon = R.drawable.surprise_status0;
		} else if ("1".equals(status) || "3".equals(status)) {
			icon = R.drawable.surprise_status1;
		} else if ("2".equals(status)) {
			icon = R.drawable.surprise_status2;
		} else if ("4".equals(status)) {
			icon = R.drawable.surprise_status4;
		}
		((SurpriseAdapter.ViewHolder) convertView.getTag()).ivSurprise.setImageResource(icon);
		return convertView;
	}
}
