/*
 * Holds the app's server endpoints, local storage paths, timeouts, image size settings and a
 * client identifier builder. Each endpoint is built when the class initialises by prefixing the
 * result of MEISHITAI_URL(), which uses the "meishitai.url" system property if set and otherwise
 * picks a host from the debug flag. Because the strings are computed once at class load, changing
 * debug or the property later does not alter URLs already built; only later calls to
 * MEISHITAI_URL() see the change.
 */
package common.staticvalue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class HttpUrl {
	/**
	 * Declared before the URL fields so that its value is already set when their initialisers call
	 * MEISHITAI_URL().
	 */
	public static boolean debug = false;
	public static String GET_LOGIN = MEISHITAI_URL()+"/rs/auth/login";
	public static String GET_SINA_LOGIN = MEISHITAI_URL()+"/rs/auth/sina-verify-email-new";
	
	public static String POST_PASSWORD_RESET= MEISHITAI_URL()+"/rs/account/sina-user-reset-account";
	public static String POST_REGISTER = MEISHITAI_URL()+"/rs/account/register";
	public static String POST_LOGO = MEISHITAI_URL()+"/rs/account/updatelogo";
	public static String POST_USERINFO = MEISHITAI_URL()+"/rs/account/update";
	
	public static String GET_FOOD = MEISHITAI_URL()+"/rs/food/";
	public static String GET_CAFE = MEISHITAI_URL()+"/rs/cafe/";
	
	public static String GET_USER = MEISHITAI_URL()+"/rs/account/user/";
	public static String CHECK_IN = MEISHITAI_URL()+"/rs/checkin";
	public static String GET_LATEST_ITEMS = MEISHITAI_URL()+"/rs/activity";
	public static String GET_CHECKIN = MEISHITAI_URL()+"/rs/checkin/";
	public static String CHECK_CHECKIN_FOLLOWED = MEISHITAI_URL()+"/rs/favorite/checkin/isFavorite/";
	public static String ADD_CHECKIN = MEISHITAI_URL()+"/rs/favorite/checkin/add/";
	public static String DELETE_CHECKIN = MEISHITAI_URL()+"/rs/favorite/checkin/delete/";
	public static String USER_FOLLOWED = MEISHITAI_URL()+"/rs/follow/fans/";
	
	public static String CHECK_FRIEND_FOLLOWED = MEISHITAI_URL()+"/rs/follow/user/isFollowed/";
	public static String GET_FRIENDS =  MEISHITAI_URL()+"/rs/follow/user/";
	public static String ADD_FRIENDS = MEISHITAI_URL()+"/rs/follow/user/add/";
	public static String DELETE_FRIENDS =  MEISHITAI_URL()+"/rs/follow/user/delete/";
	/**
	 * Ends with "name=", so callers append the search text directly.
	 */
	public static String FIND_FRIENDS = MEISHITAI_URL()+"/rs/search/user?name=";
	public static String CAFE_FOLLOWED = MEISHITAI_URL()+"/rs/follow/cafe-follower/";
	public static String CHECK_CAFE_FOLLOWED = MEISHITAI_URL()+"/rs/follow/cafe/isFollowed/";
	public static String GET_CAFES =  MEISHITAI_URL()+"/rs/follow/cafe/";
	public static String ADD_CAFES = MEISHITAI_URL()+"/rs/follow/cafe/add/";
	public static String DELETE_CAFES =  MEISHITAI_URL()+"/rs/follow/cafe/delete/";
	public static String GET_RESTNAME_BY_POS = MEISHITAI_URL()+"/rs/cafeName";
	public static String GET_DISHNAME_BY_REST = MEISHITAI_URL()+"/rs/foodName";

	public static String GET_FOOD_COMMENTS = MEISHITAI_URL()+"/rs/comment/food/";
	//获取评论列表的地址
	public static String GET_ITEM_COMMENTS = MEISHITAI_URL()+"/rs/comment/checkin/";
	//post评论的地址
	public static String POST_ITEM_COMMENT = MEISHITAI_URL() + "/rs/comment/add/";
	public static String POST_ITEM_REPLY = MEISHITAI_URL() + "/rs/comment/reply/";
	
	public static String GET_EVENT =  MEISHITAI_URL()+"/rs/event";
	/**
	 * Built from GET_EVENT, so GET_EVENT must stay declared above it; otherwise it would still be
	 * null here and the result would start with "null". The value ends up as
	 * "<base>/rs/event/delete/".
	 */
	public static String DELETE_EVENT=  HttpUrl.GET_EVENT + "/delete/";
	/**
	 * Appends to DELETE_EVENT, giving "<base>/rs/event/delete/checkin/".
	 */
	public static String DELETE_EVENT_CHECKIN= HttpUrl.DELETE_EVENT + "checkin/";
	
	public static String GET_TOPRANK= MEISHITAI_URL()+"/rs/toprank";
	public static String GET_TOPRANK_USER= HttpUrl.GET_TOPRANK + "/score";
	public static String GET_HUODONGS= MEISHITAI_URL()+"/rs/tag/huodong";
	/**
	 * Gives "<base>/rs/tag/huodong/", ready for an id to be appended.
	 */
	public static String GET_HUODONG= HttpUrl.GET_HUODONGS + "/";
	
	/**
	 * The only endpoint declared final; the others are mutable statics that any caller could
	 * reassign.
	 */
	public static final String REG_NUM_CHECK = MEISHITAI_URL() + "/rs/log/info";
	
	//图片位置
	public static String SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Storage paths are fixed from the external storage root when the class loads, for example
	 * "<root>/DCIM/meishidaren".
	 */
	public static String IMAGE_LOCATION = SDCARD + File.separator + "DCIM" + File.separator + "meishidaren";
	public static String MSDR_LOCATION =  SDCARD + File.separator + "meishidaren";
	/**
	 * The data, cache and upload folders all sit under MSDR_LOCATION, so changing that value after
	 * class load does not move them.
	 */
	public static String MSDR_DATA_LOCATION = MSDR_LOCATION + File.separator + "data";
	public static String MSDR_DATA_CACHE = MSDR_LOCATION + File.separator + "cache";
	public static String MSDR_UPLOAD_LOCATION = MSDR_LOCATION + File.separator + "upload";
	public static String DATABASE_SQLLITE = "Upload";
	//超时设置
	public static int TIMEOUT_CONNECTION = 30000;
	public static int TIMEOUT_SOCKET = 30000;
	public static int TIMEOUT_READIMAGE = 30000;
	//压缩质量
	public static int PICTURE_QUALITY = 97;
	public static float PIC_FINAL_WIDTH = 600f;
	public static float LOGO_FINAL_WIDTH = 150f;
	
	/**
	 * SURPRISE ends with "?" and CAFE_SURPRISE with "cafeId=", so callers append their query text
	 * straight onto them.
	 */
	public static String SURPRISE = MEISHITAI_URL() + "/rs/surprise/group?";
	public static String CAFE_SURPRISE = MEISHITAI_URL() + "/rs/surprise?cafeId=";
	public static String MY_SURPRISE = MEISHITAI_URL() + "/rs/surprise";
	public static String UPLOAD_SURPRISE = MEISHITAI_URL() + "/rs/surprise/exchange";
	public static String UPLOAD_VERIFY = MEISHITAI_URL() + "/rs/surprise/verify";
	/**
	 * Called once per endpoint field during class initialisation, and again on any direct call.
	 */
	public static String MEISHITAI_URL(){
		return System.getProperty("meishitai.url", debug?"http://192.168.0.222":"http://food-app.example"); //测试球地址//正式球地址
	}
	/**
	 * Builds "Android_<versionName>_<channel>", where the channel comes from the UMENG_CHANNEL
	 * manifest meta-data. For example, version "2.1" with channel "market" gives
	 * "Android_2.1_market". If the package lookup throws NameNotFoundException, the text appended
	 * so far, such as "Android_", is returned.
	 */
	public static String getClient(Context ctx){
		StringBuilder buf = new StringBuilder();
		PackageInfo packageInfo = null;
		ApplicationInfo appInfo = null;
		
		try {
			buf.append("Android_");
			packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			buf.append(packageInfo.versionName);
			buf.append("_");
			appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			buf.append(appInfo.metaData.getString("UMENG_CHANNEL"));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return buf.toString();
	}
}
