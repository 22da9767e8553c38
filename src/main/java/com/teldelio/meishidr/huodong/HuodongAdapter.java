/*
 * Binds each Huodong item to a list row, filling three text views and an image. The image is first
 * looked up as a local file derived from its URL. Failing that, the row's ImageView is tagged with
 * the URL and an asynchronous load is started. The load's callback looks the view up by that tag
 * in the ListView, so a recycled row is not given another item's bitmap.
 */
package com.teldelio.meishidr.huodong;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvarix.meishitai.R;

import common.file.AsyncImageLoader;
import common.file.LocalFileAndDirectory;
import common.util.TimeFactory;

import java.util.Date;
import java.util.List;

public class HuodongAdapter extends ArrayAdapter<Huodong> {

	private LayoutInflater mInflater;
	private ListView listView;
	private AsyncImageLoader imageLoader;

	public HuodongAdapter(Context context, List<Huodong> newsList,ListView listView) {
		super(context, 0, newsList);
		mInflater = LayoutInflater.from(context);
		this.listView = listView;
		// A single loader serves every row this adapter binds.
		imageLoader = new AsyncImageLoader();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row view is inflated only when none is recycled; the holder stored in its tag spares
		// the findViewById calls on later binds.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.huodong_listview_item, null);
			holder = new ViewHolder();
			holder.tag = (TextView) convertView.findViewById(R.id.tag);
			holder.tip = (TextView) convertView.findViewById(R.id.tip);
			holder.count = (TextView) convertView.findViewById(R.id.counts);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Huodong huodong = getItem(position);
		holder.tag.setText(huodong.getTag());
		holder.tip.setText(huodong.getTip());
		holder.count.setText(huodong.getCount());
		huodong.getEndTime();
		if("1".equalsIgnoreCase(huodong.getStatus())) {
			Date date = TimeFactory.TimeFormat(huodong.getEndTime(), true);
			if (date != null && TimeFactory.TimePassed(date)) {

			} else {

			}
		}

		final String imgUrl = huodong.getImg();
		System.out.println(imgUrl);
		// The default image and an empty tag are reset on every bind because a recycled view may
		// still show the previous item's bitmap and carry its URL tag, which a late callback could
		// otherwise match.
		holder.img.setImageResource(R.drawable.default_huodong);
		holder.img.setTag("");
		if(imgUrl != null) {
			String logoDirectory = LocalFileAndDirectory.UrlDirectoryCheck(imgUrl);
			Bitmap bMap = LocalFileAndDirectory.GetBitmap(logoDirectory);
			if (bMap != null) {
				holder.img.setImageBitmap(bMap);
			} else {
				holder.img.setTag(imgUrl);
				// The ImageView's layout width and height are passed as the requested size.
				imageLoader.loadBitmap(imgUrl, holder.img.getLayoutParams().width, holder.img.getLayoutParams().height,new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap imageBitmap,String imageUrl) {
						if (imageBitmap != null) {
							// The view is found again by tag instead of using holder.img, because
							// it may since have been rebound to another URL; then nothing matches
							// and the bitmap is dropped.
							ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageBitmap(imageBitmap);
							}
						}
					}
				});
			}
		}
		return convertView;
	}

	class ViewHolder {
		TextView tag;
		TextView tip;
		TextView count;

		ImageView img;
	}
	  
}
