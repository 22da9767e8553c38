/*
 * Binds a list of CafeSurpriseBean to rows showing a 1-based number, a title and a description.
 * Each row's join button starts PhotoActivity for a result. It passes the cafe given to the
 * constructor and the row's assigned foods, and the hosting Activity receives the outcome under
 * PHOTO_REQUEST_ID.
 */
package com.teldelio.meishidr.cafe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.teldelio.meishidr.main.photo.PhotoActivity;
import com.selvarix.meishitai.R;

import java.util.List;

public class CafeSurpriseAdapter extends BaseAdapter{
	private List<CafeSurpriseBean> data;
	private Activity context;
	private LayoutInflater layoutInflater;

	/**************给btn_join_event准备*****************/
	private String cafeId;
	private String cafeName;
	/***************************************************/
	public static final int PHOTO_REQUEST_ID = 525;
	
	/**
	 * The context must be an Activity rather than any Context because the join button calls
	 * startActivityForResult on it.
	 */
	public CafeSurpriseAdapter(List<CafeSurpriseBean> data,Activity context,String cafe_id,String cafe_name){
		this.data = data;
		this.context = context;
		this.cafeId = cafe_id;
		this.cafeName = cafe_name;
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		// The bean's string id is parsed as a long, so "42" gives 42, while a null or non-numeric
		// id throws NumberFormatException.
		return Long.valueOf(data.get(position).getId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final CafeSurpriseBean csb = (CafeSurpriseBean)getItem(position);
		// A row is inflated only when no recycled view is supplied; the ViewHolder stored in its
		// tag saves repeated findViewById calls.
		if(convertView==null){
			convertView = layoutInflater.inflate(R.layout.cafe_surprise_item, null);
			
			holder = new ViewHolder();
			holder.ivNo = (ImageView)convertView.findViewById(R.id.ivNo);
			holder.tvSurpriseIndex = (TextView)convertView.findViewById(R.id.tvSurpriseIndex);
			holder.btnJoin = (Button)convertView.findViewById(R.id.btnJoin);
			
			holder.tvContent = (TextView)convertView.findViewById(R.id.tvContent);
			holder.tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
			
			convertView.setTag(holder);
			
		}else{
			holder = (ViewHolder)convertView.getTag();
			
		}
		// The join listener is set on every bind, so a recycled row joins with its own surprise.
		holder.btnJoin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(context, "upload");
				Intent intent = new Intent(context, PhotoActivity.class);
				intent.putExtra("huodong", "");//这里设置活动踢馆的图片事件活动信息 没有活动为空字符串
				// cafeId and cafeName travel as one comma-joined extra; for example "12" and
				// "Noodle Bar" become "12,Noodle Bar".
				intent.putExtra("cafe_id&cafe_name", cafeId + "," + cafeName);
				intent.putExtra("from", "surprise");
				intent.putExtra("assigned_foods", csb.getAssignedFoods());
				// The result comes back to the hosting Activity's onActivityResult with request
				// code PHOTO_REQUEST_ID, 525.
				context.startActivityForResult(intent, PHOTO_REQUEST_ID);
			}
		});
		
		holder.tvContent.setText(csb.getDescription());
		holder.tvTitle.setText(csb.getDescriptionTitle());
		// The index shown is 1-based, so position 0 shows "1".
		holder.tvSurpriseIndex.setText(""+(position+1));
		return convertView;
	}
	
	static class ViewHolder{
		TextView tvSurpriseIndex;
		ImageView ivNo;
		TextView tvTitle;
		TextView tvContent;
		Button btnJoin;
	}

}
