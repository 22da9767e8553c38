/*
 * Binds event entries to list rows and makes the user name and the referenced item clickable.
 * getView reuses inflated rows through ViewHolder, builds the row's sentence from type "1", "2" or
 * "3" and shows a relative time. The two listener classes each launch a screen through factory,
 * passing the id both in a Bundle and in a msdata URI. The list passed to the constructor is the
 * activity's own and getItem reads it directly.
 */
package com.teldelio.meishidr.event;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selvarix.meishitai.R;

import common.framework.tabhost.HistoricalTabContentFactory;
import common.util.TimeFactory;

import java.util.List;

public class EventsAdapter extends ArrayAdapter<EventInfo> {

	private Context context;
	private HistoricalTabContentFactory factory;

	private List<EventInfo> newsList;
	private LayoutInflater mInflater;

	/**
	 * Resource id 0 is passed because getView inflates its own layout.
	 */
	public EventsAdapter(Context context, List<EventInfo> objects, HistoricalTabContentFactory factory) {
		super(context, 0, objects);
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.factory = factory;
		this.newsList = objects;
	}

	/**
	 * Reads the shared list directly, so it reflects whatever the activity last put there.
	 */
	public EventInfo getItem(int position) {
		return newsList.get(position);
	}

	/**
	 * Caches a row's five TextViews in its tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView tv1;
		TextView tv2;
		TextView tv3;
		TextView tv4;
		TextView tvDate;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.events_listview_item2, null);

			holder = new ViewHolder();
			holder.tv1 = (TextView) convertView.findViewById(R.id.tvEventUser);
			holder.tv2 = (TextView) convertView.findViewById(R.id.tvEventAction);
			holder.tv3 = (TextView) convertView.findViewById(R.id.tvEventGenericName);
			holder.tv4 = (TextView) convertView.findViewById(R.id.tvEventObject);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tvEventDate);
			// For types 1 to 3 the listeners set below replace these with ones for the current
			// row.
			EventInfo ei = getItem(position);
		
			String genericId = ei.getGenericId();
			String name = ei.getUserName();
			String userId = ei.getUserId();
			holder.tv1.setOnClickListener(new EventUserClickListener(userId, name));
			
			holder.tv3.setOnClickListener(new EventGenericClickListener(genericId));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}


		final EventInfo event = getItem(position);
		if ("1".equals(event.getType())) {
			holder.tv1.setText(event.getUserName());
			// The opening quote here and the closing quote in tv4 wrap the generic name.
			holder.tv2.setText(getContext().getResources().getString(R.string.event_reviewed) + " “");
			holder.tv3.setText(event.getGenericName());
			holder.tv4.setText("” " + getContext().getResources().getString(R.string.event_picture_of));
			
			holder.tv1.setOnClickListener(new EventUserClickListener(event.getUserId(), event.getUserName()));
			holder.tv3.setOnClickListener(new EventGenericClickListener(event.getGenericId()));
		} else if ("2".equals(event.getType())) {
			holder.tv1.setText(event.getUserName());
			holder.tv2.setText(getContext().getResources().getString(R.string.event_reply));
			holder.tv3.setText(event.getGenericName());
			holder.tv4.setText("");
			// Overwritten at the end of getView by the relative time.
			holder.tvDate.setText(event.getTime());
			holder.tv1.setOnClickListener(new EventUserClickListener(event.getUserId(), event.getUserName()));
			holder.tv3.setOnClickListener(new EventGenericClickListener(event.getGenericId()));
		} else if ("3".equals(event.getType())) {
			holder.tv1.setText(event.getUserName());
			holder.tv2.setText(getContext().getString(R.string.event_liked) + " “");
			holder.tv3.setText(event.getGenericName());
			holder.tv4.setText("” " + getContext().getString(R.string.event_picture_of));		
			holder.tv1.setOnClickListener(new EventUserClickListener(event.getUserId(), event.getUserName()));
			holder.tv3.setOnClickListener(new EventGenericClickListener(event.getGenericId()));
		}
		// Runs for every row, so the date shows TimeFactory's relative form of getTime.
		holder.tvDate.setText( TimeFactory.TimeBeforeNow( event.getTime(), getContext() ) );
		return convertView;
	}
	private class EventGenericClickListener implements View.OnClickListener{
		private String id;	
		public EventGenericClickListener(String id) {
			this.id = id;			
		}
		public void onClick(View v) {
			Bundle b = new Bundle();
			b.putString("checkinId", id);
			Intent intent = new Intent("android.intent.action.Checkin");
			intent.setData(Uri.parse("msdata://checkin" + id));
			intent.putExtra("ItemBean", b);
			intent.putExtra("From", "main");
			factory.startActivity(intent);			
		}
	}
	private class EventUserClickListener implements View.OnClickListener{
		private String id;
		private String name;
		public EventUserClickListener(String id, String name) {
			this.id = id;
			this.name = name;
		}
		public void onClick(View v) {
			Bundle b = new Bundle();
			b.putString("id", id);
			b.putString("name", name);
			Intent intent = new Intent("android.intent.action.User");
			intent.setData(Uri.parse("msdata://user" + id));
			intent.putExtra("PeopleBean", b);
			intent.putExtra("From", "main");
			factory.startActivity(intent);
			
		}
	}
}
