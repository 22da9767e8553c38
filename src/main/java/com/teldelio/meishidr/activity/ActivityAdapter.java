/*
 * Binds a list of Activity items to recycled ListView rows: it fills in the text fields, a time
 * line and a marker icon, and makes the avatar open a user page. getView inflates a row only when
 * no recycled view is passed in, and keeps the row's child views in a ViewHolder stored as the
 * row's tag. The avatar and the main image are read from local storage first. On a miss, the image
 * view is tagged with the URL and AsyncImageLoader fetches it. Its callback then looks through the
 * ListView's current children for views still tagged with that URL before setting the bitmap.
 */
package com.teldelio.meishidr.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.teldelio.meishidr.account.storage.Account;
import com.teldelio.meishidr.account.storage.AccountFactory;
import com.selvarix.meishitai.R;

import common.file.AsyncImageLoader;
import common.file.LocalFileAndDirectory;
import common.framework.ToastFactory;
import common.framework.tabhost.HistoricalTabContentFactory;
import common.framework.tabhost.Register;
import common.util.StringFactory;
import common.util.TimeFactory;

import java.util.List;

public class ActivityAdapter extends ArrayAdapter<Activity> {
	private LayoutInflater mInflater;
	private AsyncImageLoader imageLoader;
	/**
	 * The image callbacks use this to find rows among the list's current children by tag, so it
	 * must be the ListView this adapter feeds.
	 */
	private ListView listView;
	protected Account account;
	protected HistoricalTabContentFactory factory;
	public ActivityAdapter(Context context, List<Activity> newsList,
			ListView listView) {
		// Resource id 0 is passed because getView inflates its own row layout.
		super(context, 0, newsList);
		mInflater = LayoutInflater.from(context);
		this.listView = listView;
		imageLoader = new AsyncImageLoader();
	}

	/**
	 * Caches one row's child views so findViewById runs only when a row is first inflated.
	 */
	class ViewHolder {
		TextView userName;
		TextView description;
		ImageView userLogo;
		ImageView img;
		ImageView huodong;
		TextView time;
		TextView foodName;
		TextView cafeName;
		TextView favouriteCount;
		TextView commentCount;
	}

	// 重写ArrayAdapter中的getView方法，用处是把存放本项数据的对象(Activity)中的数据给视图上的组件赋值
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = null;
		ViewHolder holder;
		// 如果传进的view为空ListView就同平常的时候一样建立一个组合控件对象即view对象
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.activities_listview_item,
					null);

			holder = new ViewHolder();
			holder.time = (TextView)convertView.findViewById(R.id.time);
			holder.userName = (TextView) convertView.findViewById(R.id.user);
			holder.foodName = (TextView) convertView.findViewById(R.id.food);
			holder.cafeName = (TextView) convertView.findViewById(R.id.cafe);
			holder.description = (TextView) convertView.findViewById(R.id.description);
			holder.favouriteCount = (TextView) convertView.findViewById(R.id.favorite);
			holder.commentCount = (TextView) convertView.findViewById(R.id.comment);
			holder.userLogo = (ImageView) convertView.findViewById(R.id.logo);
			holder.img = (ImageView) convertView.findViewById(R.id.image);
			holder.huodong = (ImageView)convertView.findViewById(R.id.huodong);
			convertView.setTag(holder);
		} else {// 如果不为空就进行取对象操作
			holder = (ViewHolder)convertView.getTag(); 
		}
		view = convertView;//我们所要设置数据的一行视图的view

		// 以上的操作都是为了能得到view对象。
		// 拿到本次要显示的数据对象
		final Activity item = getItem(position);
		// The tab content factory is looked up in the shared registry on every bind; the avatar
		// click starts the user screen through it.
		factory = (HistoricalTabContentFactory)Register.getInstance().get("TAB");
		String userId = item.getUserId();
		final String userName = item.getUserName();
		holder.userLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Context thisContext = getContext();
				// A blank user id shows the network-error toast instead of opening a profile.
				// Tapping your own avatar while logged in shows a different toast and opens
				// nothing.
				if (StringFactory.isBlank(userId)) {
					ToastFactory.Toast(R.string.error_net, thisContext);
				} else {
					Account ab = AccountFactory.getAccountBean(thisContext);
					if (ab.hasLogged() && userId.equals(ab.getUserId())) {
						ToastFactory.Toast(R.string.yourself, thisContext);
					} else {
						MobclickAgent.onEvent(thisContext, "checkin", "user");
						Bundle b = new Bundle();
						b.putString("id", userId);
						b.putString("name", userName);
						b.putString("From", "news");
						Intent intent = new Intent("android.intent.action.User");
						intent.setData(Uri.parse("msdata://user" + userId));
						intent.putExtra("PeopleBean", b);
						factory.startActivity(intent);
					}
				}
			}
		});
		holder.foodName.setText(item.getFoodName());
		holder.cafeName.setText(item.getCafeName());
		holder.userName.setText(item.getUserName());
		String description = item.getDescription();
		if(StringFactory.isBlank(description))holder.description.setText("");else
			holder.description.setText(description);
		holder.favouriteCount.setText(item.getFavoriteCount());
		holder.commentCount.setText(item.getCommentCount());
		
		//设置时间
		String clientName = item.getClientName();
		// With no client name, the info_time format gets only the relative time. With one,
		// info_time_client gets the relative time and then the client name, in that order.
		if(StringFactory.isBlank(clientName)){
			holder.time.setText(String.format(getContext().getString(R.string.info_time), TimeFactory.TimeBeforeNow(item.getTime(),getContext())));
	   }else{
		   holder.time.setText(String.format(getContext().getString(R.string.info_time_client), TimeFactory.TimeBeforeNow(item.getTime(),getContext()),clientName));
	   }
		
		//设置活动
		if(StringFactory.isBlank(item.getHuodong())){
			// INVISIBLE rather than GONE keeps the icon's space, so rows with and without an
			// activity keep the same layout.
			holder.huodong.setVisibility(View.INVISIBLE);
		}else holder.huodong.setVisibility(View.VISIBLE);
		
	
		// 装入用户头像
		String imageUrl = item.getUserLogo();
		// The default picture and an empty tag are set first on every bind. That way a recycled
		// row never keeps the previous item's avatar, and a download still running for the old
		// item finds no view tagged with its URL.
		holder.userLogo.setImageResource(R.drawable.default_user);
		holder.userLogo.setTag("");
		// Only URLs longer than four characters that end in .jpg are loaded; any other value
		// leaves the default picture.
		if (imageUrl != null && imageUrl.length() > 4
				&& imageUrl.substring(imageUrl.length() - 4).equals(".jpg")) {
			imageUrl = imageUrl
					.substring(0, imageUrl.lastIndexOf("."))
					+ "-min.jpg";
			Bitmap bMap = LocalFileAndDirectory
					.GetBitmap(LocalFileAndDirectory
							.UrlDirectoryCheck(imageUrl));
			if (bMap != null) {
				holder.userLogo.setImageBitmap(bMap);
			} else {
				holder.userLogo.setTag(imageUrl);
				// The target size is the view's width and height from its layout params.
				imageLoader.loadBitmap(imageUrl, 
						holder.userLogo.getLayoutParams().width,
						holder.userLogo.getLayoutParams().height,
						new AsyncImageLoader.ImageCallback() {

							@Override
							public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
								if (imageBitmap != null) {
									// The rows are found by tag, not captured, because by the time
									// the download finishes the view may have been recycled for
									// another item; then no view carries this URL and the bitmap
									// is dropped. Every visible row with this avatar gets it.
									for (int i = 0; i < listView.getChildCount(); i++) {
										ImageView imageViewByTag = (ImageView) listView
												.getChildAt(i).findViewWithTag(imageUrl);
										if (imageViewByTag != null) {
											imageViewByTag.setImageBitmap(imageBitmap);
										}
									}

								}
							}
						});
			}
		}

		// 装入图片
		imageUrl = item.getImg();
		// Same scheme as the avatar, except the main image uses the URL unchanged and a white
		// placeholder.
		holder.img.setImageResource(R.drawable.white);
		holder.img.setTag("");
		if (imageUrl != null && imageUrl.length() > 4
				&& imageUrl.substring(imageUrl.length() - 4).equals(".jpg")) {
			Bitmap bMap = LocalFileAndDirectory
					.GetBitmap(LocalFileAndDirectory
							.UrlDirectoryCheck(imageUrl));
			if (bMap != null) {
				holder.img.setImageBitmap(bMap);
			} else {
				holder.img.setTag(imageUrl);
				imageLoader.loadBitmap(imageUrl,
						holder.img.getLayoutParams().width,
						holder.img.getLayoutParams().height,
						new AsyncImageLoader.ImageCallback() {

							@Override
							public void imageLoaded(Bitmap imageBitmap,
									String imageUrl) {
								if (imageBitmap != null) {
									for (int i = 0; i < listView.getChildCount(); i++) {
										ImageView imageViewByTag = (ImageView) listView
												.getChildAt(i).findViewWithTag(imageUrl);
										if (imageViewByTag != null) {
											imageViewByTag
													.setImageBitmap(imageBitmap);

										}
									}

								}
							}
						});
			}
		}
		// Returns the recycled or newly inflated row, now bound to the item at this position.
		return view;

	}
}
