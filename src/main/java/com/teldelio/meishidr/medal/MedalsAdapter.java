/*
 * Binds each medal's name and picture into a grid cell, reusing recycled cells through a view
 * holder. A picture comes from the local file cache when it is there; otherwise AsyncImageLoader
 * fetches it. The callback finds the target cell by its URL tag in the grid rather than holding a
 * reference to it.
 */
package com.teldelio.meishidr.medal;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvarix.meishitai.R;

import common.file.AsyncImageLoader;
import common.file.LocalFileAndDirectory;

import java.util.List;

public class MedalsAdapter extends ArrayAdapter<Medal> {
	private LayoutInflater mInflater = null;
	private GridView gridView = null;
	private AsyncImageLoader imageLoader = null;
	public MedalsAdapter(Context context, List<Medal> newsList,
			GridView gridView) {
		super(context, 0, newsList);
		mInflater = LayoutInflater.from(context);
		this.gridView = gridView;
		imageLoader = new AsyncImageLoader();

	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.medals_grid_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView
					.findViewById(R.id.medalTextView);
			holder.img = (ImageView) convertView
					.findViewById(R.id.medalImageView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Medal medal = getItem(position);
		holder.name.setText(medal.getName());
		
		// 图像处理
		String imageUrl = medal.getImg();
		// Resetting the picture and the tag first stops a recycled cell from showing, or later
		// receiving, the previous medal's image.
		holder.img.setImageResource(R.drawable.default_medal);
		holder.img.setTag("");
		if (imageUrl != null) {
			holder.img.setTag(imageUrl);
			String picDirectory = LocalFileAndDirectory
					.UrlDirectoryCheck(imageUrl);
			Bitmap bMap = LocalFileAndDirectory.GetBitmap(picDirectory);

			if (bMap != null) {
				holder.img.setImageBitmap(bMap);
			} else {
				// The cell's layout width and height are passed as the requested bitmap size.
				imageLoader.loadBitmap(imageUrl, holder.img.getLayoutParams().width, holder.img.getLayoutParams().height,new AsyncImageLoader.ImageCallback() {  
					public void imageLoaded(Bitmap imageBitmap, String imageUrl) {  
						if (imageBitmap != null) {
							// A cell recycled to another medal no longer carries this URL, so a
							// late result for it is dropped. If two cells share a URL, only the
							// first one found is updated.
							ImageView imageViewByTag = (ImageView) gridView
									.findViewWithTag(imageUrl);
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

	/**
	 * Stored in each cell's tag, so findViewById runs once per inflated cell instead of on every
	 * bind.
	 */
	class ViewHolder {
		TextView name;
		ImageView img;
	}

}
