/*
 * Queues pending image requests as maps with url, callback, width and height keys, which the image
 * loader's worker reads back. getMap pops the newest request first, and addUrl prunes older
 * duplicates of a url before pushing it.
 */
package common.file;

import common.util.StringFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * 图片加载请求栈
 *
 */
public class CallbackStack {
	private Stack<Map<String, Object>> callbacks = new Stack<Map<String, Object>>();
	
	void addUrl(String url, AsyncImageLoader.ImageCallback callback, Integer width, Integer height) {
		if(clearUrl(url)) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("url", url);
			map.put("callback", callback);
			map.put("width", width);
			map.put("height", height);
			callbacks.add(map);			
		}
	}	

	Map<String, Object> getMap() {
		int size = callbacks.size();
		if(size > 0) {
			Map<String, Object> map = callbacks.pop();
			if(map != null)
				return map;
			else
				getMap();
		}			
		return null;
	}

	/**
	 * 清除重复的项目.
	 */
	private boolean clearUrl(String new_url) {
		if(StringFactory.isBlank(new_url)) return false;
		int size = callbacks.size();
		// With fewer than eight entries nothing is pruned. Otherwise entries whose url matches,
		// ignoring case, are removed, scanning from index 0 while i is below size minus 8. With
		// ten entries, indexes 0 and 1 are checked.
		if(size < 8)
			return true;				
		int i = 0;
		Map<String, Object> map = callbacks.get(i);
		while(map != null) {
			String url = (String)map.get("url");
			if(new_url.equalsIgnoreCase(url))
				callbacks.remove(i);
			else
				i++;
			map = null;
			if(i < callbacks.size()-8)
				try{map = callbacks.get(i);}catch(Exception e) {}
		}
		return true;
	}

}
