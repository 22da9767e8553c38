package common.file;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import common.http.Http;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads bitmaps one request at a time on a low-priority worker thread. Results are delivered to
 * callbacks through the handler, on the thread that created this loader.
 */
public class AsyncImageLoader {
    /**
     * Keyed by url and requested size, so each size keeps its own bitmap. Synchronized, because
     * the worker stores while the UI thread reads. A hit counts only if the soft reference is
     * still set, because cached bitmaps can be reclaimed under memory pressure.
     */
    private Map<String, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
    private CallbackStack callbackStack = new CallbackStack();
	private	Thread thread = null;
	private Map<String, Object> current_map = null;
	/**
	 * Returns the cached bitmap at once. Otherwise it queues the request and returns null, and the
	 * callback fires later only if a bitmap was obtained.
	 */
	public Bitmap loadBitmap(final String imageUrl, int width, int height, final ImageCallback imageCallback) {
	    String key = imageUrl + " " + width + "x" + height;
	    if(imageCache.containsKey(key)) {
	        SoftReference<Bitmap> softReference = imageCache.get(key);
	        if(softReference.get() != null) {
	            return softReference.get();
	        }
	    }
	    
	    callbackStack.addUrl(imageUrl, imageCallback, width, height);
	    // Only one worker runs at a time. The handler starts the next queued request after each
	    // one finishes.
	    if(thread == null || !thread.isAlive()){
	    	doThread();
	    }
	    return null;
	}

	private void doThread(){
		current_map = callbackStack.getMap();
		if(current_map != null)
		{
			if(thread != null && thread.isAlive())
				thread.interrupt();
			thread = new Thread(){
				// These fields are copied when the thread object is built, before start, so a
				// later doThread cannot change this request.
				String url = (String)current_map.get("url");
				ImageCallback callback = (ImageCallback)current_map.get("callback");
				Integer width = (Integer)current_map.get("width");
				Integer height = (Integer)current_map.get("height");

				@Override
				public void run() {
				    String picDirectory = LocalFileAndDirectory.UrlDirectoryCheck(url);
				    Bitmap bitmap = LocalFileAndDirectory.GetBitmap(picDirectory);				    
					if(bitmap == null)
						bitmap =  Http.LoadPicture(url);
					if(bitmap != null){						
						// The bitmap is scaled only when both sizes are positive, so 0 keeps the
						// original size. If scaling fails, the unscaled bitmap is kept.
						if(width > 0 && height > 0){
							try{
								bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
							}catch(Exception e){}
						}
						// This also rewrites a bitmap read from disk, which refreshes the file's
						// modification time.
						LocalFileAndDirectory.SaveBitmap(picDirectory, bitmap);
						imageCache.put(url + " " + width + "x" + height, new SoftReference<Bitmap>(bitmap));
					}
				    Message message = Message.obtain();
					message.what = 0;
					//传送数据。并由handler接受
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("url", url);
					map.put("callback", callback);
					map.put("bitmap", bitmap);
					map.put("thread", this);
					message.obj = map;
					handler.sendMessage(message);
				}               
			};
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}
	// 定义一个接口
	public interface ImageCallback {
	    public void imageLoaded(Bitmap bitmap, String imageUrl);
	}	
	/**
	 * The handler binds to the looper of the thread that constructs the loader, so that thread
	 * needs a Looper.
	 */
	Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0)
            {
            	try {
					Map<String, Object> map = (Map<String, Object>)msg.obj;
					String url = (String)map.get("url");
					ImageCallback callback = (ImageCallback)map.get("callback");
					Bitmap bitmap = (Bitmap)map.get("bitmap");
					if (bitmap != null) {
						callback.imageLoaded(bitmap, url);
					}
            	}catch(Exception e) {
					
				}
            	// Runs even when the callback threw, so the queue keeps draining. Only the current
            	// worker's message starts the next one: if loadBitmap has already started a newer
            	// worker, that worker's message does.
            	if(((Map<String, Object>)msg.obj).get("thread") == thread)
            		doThread();
            }
        }
    };	
}
