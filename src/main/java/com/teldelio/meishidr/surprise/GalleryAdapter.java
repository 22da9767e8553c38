/*
 * Feeds a gallery with one cell per food map, showing its "date" text and an image fetched by
 * AsyncImageLoader at the ImageView's layout size. getView tags the ImageView with the url and
 * shows any bitmap the loader returns at once. The callback later looks the view up by that tag in
 * the parent, so a cell recycled for another url is left alone.
 */
package com.teldelio.meishidr.surprise;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvarix.meishitai.R;

import common.file.AsyncImageLoader;

import java.util.List;
import java.util.Map;

public class GalleryAdapter extends BaseAdapter{

	private LayoutInflater layoutInflater;  
	private List<Map<String,String>>data;
	private AsyncImageLoader imageLoader;
	private Context context;
	public GalleryAdapter(Context context,List<Map<String,String>>data){
		this.context=context;
		this.data=data;
		layoutInflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader=new AsyncImageLoader();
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
		// The row position doubles as the id.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		// A recycled cell is reused as it is, because every value it shows is overwritten below.
		if(convertView==null){
			convertView=layoutInflater.inflate(R.layout.multiple_gallery_item, null);
		}
		ImageView ivFood=(ImageView) convertView.findViewById(R.id.ivFood);
		TextView tvDate=(TextView) convertView.findViewById(R.id.tvDate);
		Map<String,String> map=data.get(position);
		tvDate.setText(map.get("date"));
		int width=ivFood.getLayoutParams().width;
		int height=ivFood.getLayoutParams().height;
		ivFood.setTag(map.get("url"));
		System.out.println("out:"+map.get("url"));
		Bitmap cacheBitmap=imageLoader.loadBitmap(map.get("url"), width, height,new AsyncImageLoader.ImageCallback(){
			@Override
			public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
				System.out.println("inner:"+imageBitmap);
				if (imageBitmap != null) {
					System.out.println(imageUrl);
					ImageView imageViewByTag = (ImageView) parent
							.findViewWithTag(imageUrl);
					if (imageViewByTag != null) {

						imageViewByTag.setImageBitmap(imageBitmap);

					}
				}
			}
		});
		// A null return clears any picture left over from the cell's previous row.
		ivFood.setImageBitmap(cacheBitmap);
		return convertView;
	}
	static class ViewHolder{
		ImageView ivFood;
		TextView tvDate;
	}

}
