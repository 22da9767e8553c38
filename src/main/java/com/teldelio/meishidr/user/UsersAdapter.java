/*
 * Binds each FollowUser into a list row showing a name, a line of counts and a logo. Rows are
 * reused through a ViewHolder kept in the row's tag. The logo comes from a local file for the
 * "-min.jpg" form of the user's logo URL when one exists; otherwise AsyncImageLoader fetches it,
 * and the callback finds the row through a view tag equal to that URL, which is the only use of
 * the ListView passed in.
 */
package com.teldelio.meishidr.user;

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
import common.util.StringFactory;

import java.util.List;

public class UsersAdapter extends ArrayAdapter<FollowUser> {
	private LayoutInflater mInflater;
	private ListView listView;
	private AsyncImageLoader imageLoader;
	
	class ViewHolder {
		TextView name;
		ImageView logo;
		TextView description;
	}
	
	public UsersAdapter(Context context, List<FollowUser> newsList,ListView listView) {
		// Resource id 0 is passed because getView inflates its own rows; the caller's list is used
		// as the backing data, so later edits show after notifyDataSetChanged.
		super(context, 0, newsList);
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		this.listView = listView;
		imageLoader = new AsyncImageLoader();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // No row is available for reuse, so one is inflated and its children looked up once.
        if (convertView == null) {
        	convertView = mInflater.inflate(R.layout.users_listview_item, null);

            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.user);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.logo = (ImageView) convertView.findViewById(R.id.logo);
            convertView.setTag(holder);
        } else {
            // A reused row already carries its holder; every field is overwritten below.
            holder = (ViewHolder) convertView.getTag();
        }
       
        // Bind the data efficiently with the holder.
        FollowUser peopleBean=getItem(position);
        //name
        String name=peopleBean.getName();
        holder.name.setText(name);
        //sex
        String sex_number=peopleBean.getSex();
		if ("0".equals(sex_number)) {
			getContext().getString(R.string.female);
		}else if("1".equals(sex_number)){
			getContext().getString(R.string.male);
		}
        //description
		String checkinCount=peopleBean.getCheckinCount();
		String followedCount=peopleBean.getFollowedCount();
		String followUserCount=peopleBean.getFollowUserCount();
		String followCafeCount=peopleBean.getFollowCafeCount();
		String medalCount=peopleBean.getMedalCount();
		if(checkinCount!=null&&!checkinCount.equals("")){			
			checkinCount=String.format(getContext().getString(R.string.checkin_count_iPhone), checkinCount);
		}
		if(followedCount!=null&&!followedCount.equals("")){
			followedCount=String.format(getContext().getString(R.string.followed_count), followedCount);
		}
		if(!StringFactory.isBlank(followUserCount)){
			followUserCount=String.format(getContext().getString(R.string.follow_count), followUserCount);
		}
		if(!StringFactory.isBlank(followCafeCount)){
			String.format(getContext().getString(R.string.followcafe_count), followCafeCount);
		}
		if(medalCount!=null&&!medalCount.equals("")){
			String.format(getContext().getString(R.string.medal_count), medalCount);
		}
		if(!StringFactory.isBlank(null)){}
		
		// Only the checkin, followed and follow-user counts go into the line, each already put
		// into its template when not blank, with two spaces passed as the separator.
		String dscrp=StringFactory.CombineString(checkinCount,followedCount,followUserCount,"  ");
	    holder.description.setText(dscrp);
        //logo
	    String logoUrl=peopleBean.getLogo();
	    System.out.println("LOGO:"+peopleBean.getLogo());
	    // Both image and tag are reset first so a reused row neither keeps the previous user's
	    // logo nor is matched by a late callback for the old URL.
	    holder.logo.setImageResource(R.drawable.default_user);
	    holder.logo.setTag("");
        // Only URLs ending in ".jpg" and longer than four characters are loaded; others keep the
        // default image. Example: "a/b.jpg" becomes "a/b-min.jpg" by cutting at the last dot.
        if(logoUrl!=null&&logoUrl.length()>4&&logoUrl.substring(logoUrl.length()-4).equals(".jpg")){
        	logoUrl=logoUrl.substring(0,logoUrl.lastIndexOf("."))+"-min.jpg";
        	// A local copy, when found, is shown immediately with no network request.
        	Bitmap b=LocalFileAndDirectory.GetBitmap(LocalFileAndDirectory.UrlDirectoryCheck(logoUrl));

        	if(b!=null){
        		holder.logo.setImageBitmap(b);
        	}else{
        		// The tag is set only on a cache miss so the callback can locate this view; the
        		// view's layout width and height are passed to the loader with the URL.
        		holder.logo.setTag(logoUrl);
        		imageLoader.loadBitmap(logoUrl,holder.logo.getLayoutParams().width,holder.logo.getLayoutParams().height, new AsyncImageLoader.ImageCallback(){
        			public void imageLoaded(Bitmap imageBitmap,String imageUrl) {
        				if (imageBitmap != null) {
        					// If the row was reused for another user its tag no longer matches, so
        					// the lookup returns null or the view now showing that URL, and the
        					// bitmap never lands on the wrong user.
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
	
}
