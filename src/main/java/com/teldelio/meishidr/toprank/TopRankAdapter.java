/*
 * Renders leaderboard rows for a ListView: each row shows the entry's name, its count formatted
 * through the score string resource, its 1-based rank and an avatar. Inflated rows are reused
 * through a ViewHolder kept in the view tag. The avatar starts as the default image; for .jpg URLs
 * a thumbnail is tried from local storage first, then loaded asynchronously, and the callback
 * finds the target ImageView in the list by tag so a recycled row now showing another URL is not
 * updated.
 */
package com.teldelio.meishidr.toprank;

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

import java.util.List;

/**
 * 积分排行的适配器
 * 
 */
public class TopRankAdapter extends ArrayAdapter<TopRank> {
	private AsyncImageLoader imageLoader;
	private LayoutInflater mInflater;
	private ListView listView;

	public TopRankAdapter(Context context, List<TopRank> newsList,
			ListView listView) {
		// Resource id 0 is passed because getView inflates its own layout.
		super(context, 0, newsList);
		mInflater = LayoutInflater.from(context);
		this.listView = listView;
		this.imageLoader = new AsyncImageLoader();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.toprank_listview_item,
					null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.user);
			holder.description = (TextView) convertView
					.findViewById(R.id.description);
			holder.position = (TextView) convertView
					.findViewById(R.id.position);
			holder.logo = (ImageView) convertView.findViewById(R.id.logo);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		TopRank peopleBean = getItem(position);
		String name = peopleBean.getGenericName();
		holder.name.setText(name);

		String count = peopleBean.getCount();
		// Null or empty counts skip the format and are shown as they are, leaving the description
		// blank.
		if (count != null && !count.equals("")) {
			count = String.format(getContext().getString(R.string.score), count);
		}
		holder.description.setText(count);
		// Rank comes from the list position, so position 0 shows "1".
		holder.position.setText(position + 1 + "");
		String logoUrl = peopleBean.getGenericImg();

		// 先加载默认图片
		holder.logo.setImageResource(R.drawable.default_user);
		// Resetting the tag means a load started for this row's previous URL no longer matches it
		// in findViewWithTag.
		holder.logo.setTag("");
		// The suffix check is case-sensitive, so ".JPG" or ".png" URLs keep the default image.
		if (logoUrl != null && logoUrl.length() > 4
				&& logoUrl.substring(logoUrl.length() - 4).equals(".jpg")) {
			// 换成缩略图地址，如 xx.jpg -> xx-min.jpg
			logoUrl = logoUrl.substring(0, logoUrl.lastIndexOf(".")) + "-min"
					+ ".jpg";
			// The thumbnail URL is mapped to a local path, and a bitmap decoded from it is shown
			// without any network load.
			String str = LocalFileAndDirectory.UrlDirectoryCheck(logoUrl);
			Bitmap bMap = LocalFileAndDirectory.GetBitmap(str);
			if (bMap != null) {
				holder.logo.setImageBitmap(bMap);
			} else {
				// 给图片设置TAG，方便异步加载完成后，根据Tag找到图片
				holder.logo.setTag(logoUrl);
				// 异步加载图片
				imageLoader.loadBitmap(logoUrl,
						holder.logo.getLayoutParams().width,
						holder.logo.getLayoutParams().height,
						new AsyncImageLoader.ImageCallback() {

							@Override
							public void imageLoaded(Bitmap imageBitmap,
									String imageUrl) {

								if (imageBitmap != null) {
									// The whole ListView is searched because the row may have been
									// recycled or scrolled away by the time loading ends; if no
									// view carries that URL tag, the bitmap is dropped.
									ImageView imageViewByTag = (ImageView) listView
											.findViewWithTag(imageUrl);
									if (imageViewByTag != null) {
										imageViewByTag
												.setImageBitmap(imageBitmap);
									}
								}

							}
						});
			}
		}

		return convertView;
	}

	class ViewHolder {
		TextView name;
		TextView description;
		ImageView logo;
		TextView position;
	}
}
