package common.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.teldelio.meishidr.account.storage.Account;

import common.staticvalue.HttpUrl;
import common.util.StringFactory;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 
 * 类功能描述： HTTP连接
 */
public class Http {

	/**
	 * 
	 * 功能描述 GET方法访问URL
	 * 
	 * @param urlString
	 * @param context
	 * @return
	 */
	public static HttpResult Get(String urlString, Context context) {
		// Plain GET with no account, no XML accept header and no gzip request.
		return Get(urlString, false, context, false);
	}

	public static HttpResult Get(String urlString, Context context,
			boolean Gzip) {
		return Get(urlString, false, context, Gzip);
	}

	/**
	 * 
	 * 功能描述 GET方法访问URL
	 * 
	 * @param urlString 地址
	 * @param xmlFlag 是否是XML形式
	 * @param context 应用上下文
	 * @return
	 */
	public static HttpResult Get(String urlString, boolean xmlFlag,
			Context context) {
		return Get(urlString, null, xmlFlag, context, false);
	}

	public static HttpResult Get(String urlString, boolean xmlFlag,
			Context context, boolean Gzip) {
		return Get(urlString, null, xmlFlag, context, Gzip);
	}

	/**
	 * 
	 * 功能描述 带认证的GET方法访问URL
	 * 
	 * @param urlString
	 * @param ab
	 * @param xmlFlag
	 * @param context
	 * @return
	 */
	public static HttpResult Get(String urlString, Account ab, boolean xmlFlag,
			Context context) {
		return Get(urlString, ab, xmlFlag, context, false);
	}

	/**
	 * 
	 * 功能描述 带认证的GET方法访问URL
	 * 
	 * @param urlString 地址名称
	 * @param ab 账户信息
	 * @param xmlFlag 是否为XML格式
	 * @param context 应用上下文
	 * @return
	 */
	public static HttpResult Get(String urlString, Account ab, boolean xmlFlag,
			Context context, boolean Gzip) {
		// Every call builds a new client with its own connection and socket timeouts from HttpUrl.
		// Nothing is shared between requests.
		HttpParams httpParameters = new BasicHttpParams();
		/* Set the timeout in milliseconds until a connection is established. */
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				HttpUrl.TIMEOUT_CONNECTION);
		/* Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout */
		HttpConnectionParams.setSoTimeout(httpParameters,
				HttpUrl.TIMEOUT_SOCKET);
		/* Httpclient */
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

		/* 设置认证信息 */
		HttpGet httpGet = new HttpGet(urlString);
		httpGet.addHeader("User-Agent", HttpUrl.getClient(context));
		
		if (Gzip) {
			// Only the request header is added. The response entity is handed to HttpResult as it
			// arrives.
			httpGet.addHeader("Accept-Encoding", "gzip");
		}
		if (xmlFlag) {
			httpGet.addHeader("accept", "application/xml");
		}
		// Account headers are added only when an account is given. "user" needs hasLogged and
		// Basic auth needs hasAccounted. The two checks are independent, so either can be sent
		// alone.
		if (ab != null) {
			if (ab.hasLogged())
				httpGet.addHeader("user", ab.getUserId());
			if (ab.hasAccounted()) {
				httpGet.addHeader("Authorization", "Basic " + ab.toBase64());
			}
			httpGet.addHeader("Accept-Charset", "utf-8");
			
			// The cookie is sent only when both token and secret are non-blank. Having just one of
			// them sends no cookie.
			if(!StringFactory.isBlank(ab.getSinaToken()) && !StringFactory.isBlank(ab.getSinaTokenSecret())){
				String cookie = "sina_oauth_cookie_key="+ab.getSinaToken()+";sina_oauth_securet_cookie="+ab.getSinaTokenSecret();
				httpGet.addHeader("Cookie", cookie);
			}
		}
		/* 尝试连接服务器 */
		HttpResponse response = null;
		// Any failure is swallowed and leaves response null. HttpResult then holds status 0 and an
		// empty result, so hasConnected() is false.
		try{
			response = httpClient.execute(httpGet);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return new HttpResult(response);
	}

	/**
	 * 功能描述：带认证的POST方法访问URL。如果XML，则是发送XML内容
	 * @param urlString
	 * @param ab
	 * @param content
	 * @param xmlFlag
	 * @param context
	 * @return
	 */
	public static HttpResult Post(String urlString, Account ab, String content,
			boolean xmlFlag, Context context) {
		HttpParams httpParameters = new BasicHttpParams();
		/* Set the timeout in milliseconds until a connection is established. */
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				HttpUrl.TIMEOUT_CONNECTION);
		/* Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout */
		HttpConnectionParams.setSoTimeout(httpParameters,
				HttpUrl.TIMEOUT_SOCKET);
		/* Httpclient */
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

		/* 设置认证信息 */
		HttpPost httpPost = new HttpPost(urlString);
		httpPost.addHeader("User-Agent", HttpUrl.getClient(context));
		if (xmlFlag) {
			httpPost.addHeader("accept", "application/xml");
		}
		if (ab != null) {
			if (ab.hasLogged())
				httpPost.addHeader("user", ab.getUserId());
			if (ab.hasAccounted()) {
				httpPost.addHeader("Authorization", "Basic " + ab.toBase64());
			}
			httpPost.addHeader("Accept-Charset", "utf-8");
			
			// Same rule as GET: the cookie needs both token and secret to be non-blank.
			if(!StringFactory.isBlank(ab.getSinaToken()) && !StringFactory.isBlank(ab.getSinaTokenSecret())){
				String cookie = "sina_oauth_cookie_key="+ab.getSinaToken()+";sina_oauth_securet_cookie="+ab.getSinaTokenSecret();
				httpPost.addHeader("Cookie", cookie);
			}
		}

		/* 设置XML请求体 */
		if (content != null) {
			// Content-Type and a body are set only for non-null content. With null content the
			// POST goes out with no entity.
			httpPost.addHeader("Content-Type", "application/xml");
			try {
				// If building the entity fails, the request is still sent, without a body.
				StringEntity entityPost = new StringEntity(content, "UTF-8");
				entityPost.setContentType("application/xml");
				httpPost.setEntity(entityPost);
			} catch (Exception e) {

			}
		}
		/* 尝试连接服务器 */
		HttpResponse response = null;
		try {
			response = httpClient.execute(httpPost);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new HttpResult(response);
	}

	/**
	 * 功能描述：不带认证的POST方法访问URL。如果XML，则是发送XML内容
	 * @param urlString
	 * @param content
	 * @param xmlFlag
	 * @param context
	 * @return
	 */
	public static HttpResult Post(String urlString, String content,
			boolean xmlFlag, Context context) {
		// Passes a null account, so no user, auth, Accept-Charset or cookie headers are sent.
		return Post(urlString, null, content, xmlFlag, context);
	}
	
	/**
	 * Returns null for a null URL, for any connection or read failure, and when the data cannot be
	 * decoded as an image.
	 */
	public static Bitmap LoadPicture(String urlString){
		Bitmap Bm = null;
		if(urlString == null)
			return null;
		try {
			// 相对地址补全为完整地址
			if(!StringFactory.isHttpUrl(urlString))
				urlString = HttpUrl.MEISHITAI_URL() + urlString;
			URL aUrl = new URL(urlString);
			URLConnection conn = aUrl.openConnection();
			// Reading uses the image-specific timeout, while connecting uses the shared connection
			// timeout.
			conn.setReadTimeout(HttpUrl.TIMEOUT_READIMAGE);
			conn.setConnectTimeout(HttpUrl.TIMEOUT_CONNECTION);
			conn.connect();

			InputStream is =  conn.getInputStream();

			BufferedInputStream bis = new BufferedInputStream(is); //创建缓冲输入流
			Bm  = BitmapFactory.decodeStream(bis);
			
			bis.close();
			is.close();
		} catch (Exception e) {
			
		}
		
		return Bm;
	}
}
