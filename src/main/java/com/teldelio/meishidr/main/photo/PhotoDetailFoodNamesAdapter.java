/*
 * Adapter that shows each Food of the given list as one row holding only its name, reusing
 * recycled rows through a ViewHolder tag.
 */
package com.teldelio.meishidr.main.photo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teldelio.meishidr.food.Food;
import com.selvarix.meishitai.R;

import java.util.List;

public class PhotoDetailFoodNamesAdapter extends ArrayAdapter<Food>{
	private LayoutInflater mInflater;
	
	public PhotoDetailFoodNamesAdapter(Context context, List<Food> newsList) {
		// Resource id 0 is passed because getView inflates the row layout itself.
		super(context, 0, newsList);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		// A row is inflated only when none is offered for reuse; its TextView is cached in the tag
		// so reused rows skip findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.photodetailfoodnames_listview_item, null);
			holder = new ViewHolder();
			
			holder.foodName = (TextView)convertView.findViewById(R.id.food);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		Food checkinDetailFoodNameBean = getItem(position);
		
		holder.foodName.setText(checkinDetailFoodNameBean.getFoodName());
		
		return convertView;
	}
	
	class ViewHolder {
		TextView foodName;
	}
	
}
