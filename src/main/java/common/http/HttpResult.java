package common.http;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * 
 * 类功能描述： HTTP结果
 */
public class HttpResult {
	public static int DEFAULT = 0;
	public static int STATUS_MIN = 100;
	public static int UNAUTHORIZED = 401;
	public static int OK_MIN=200;
	public static int OK_MAX=299;
	/**
	 * These defaults remain when the response is null or unreadable: status 0 and an empty result.
	 */
	private int status = DEFAULT;
	private String result = "";
	
	/**
	 * 
	 * 功能描述 HTTPResult，状态和内容为空
	 *
	 */
	public HttpResult() {
		setStatus(DEFAULT);
		setResult("");
	}
	
	/**
	 * 
	 * 功能描述 HTTP Response构造函数
	 *
	 * @param response
	 */
	public HttpResult(HttpResponse response) {

		try {
			// Status is set before the body is read. A 200 whose body cannot be read still reports
			// isOK() true with an empty result.
			setStatus(response.getStatusLine().getStatusCode());
			setResult(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * 功能描述 设置状态
	 *
	 * @param status
	 * @return
	 */
	public boolean setStatus(int status) {
		this.status = status;
		return true;
	}

	/**
	 * 
	 * 功能描述 获得状态
	 *
	 * @return
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * 
	 * 功能描述 设置内容
	 *
	 * @param result
	 * @return
	 */
	public boolean setResult(String result) {
		// A null result is rejected and the previous value is kept, so getResult() never returns
		// null.
		if(result == null)
			return false;
		this.result = result;
		return true;
	}

	/**
	 * 
	 * 功能描述  获得内容
	 *
	 * @return
	 */
	public String getResult() {
		return result;
	}

	/**
	 * 
	 * 功能描述 判断结果是否正常
	 *
	 * @return
	 */
	public boolean isOK() {
		// The range is inclusive: 200 and 299 count as OK, while 301 or 401 do not.
		return getStatus()>=OK_MIN && getStatus()<=OK_MAX;
	}
	
	/**
	 * 
	 * 功能描述 返回结果是否401
	 * 
	 * @return
	 */
	public boolean isUnauthorized() {
		return getStatus() == UNAUTHORIZED;
	}
	
	/**
	 * 功能描述  是否连接到服务器
	 *
	 * @return
	 */
	public boolean hasConnected() {
		// Status 0 means no response was received. Any real HTTP status is at least 100.
		return getStatus() >= STATUS_MIN;
	}
}
