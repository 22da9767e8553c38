/*
 * Manages the on-disk image cache: a url maps to a .dat file in one data folder, and bitmaps are
 * written there as PNG and read back. Empty or old files are swept away. Each read through
 * GetBitmap resets the file's modified time, so files still in use escape the age check in
 * delExpiredFiles.
 */
package common.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import common.staticvalue.HttpUrl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocalFileAndDirectory {
	public static String getCurrentPath(String pathStr) {
		File pathFile = new File(pathStr);
		pathFile.mkdirs();
		return pathStr;
	}

	/**
	 * @param f为文本文件夹
	 * @return 成功删除则为true，否则为false.
	 */
	public static boolean delExpiredFiles(File f) {
		boolean ret;
		try {
			ret = false;
			if (f.exists()) { // 判断是否存在
				File[] files = f.listFiles();// 声明目录下所有的文件 files[];
				// If f is a plain file, listFiles gives null and the loop throws. The catch turns
				// that into false.
				for (int i = 0; i < files.length; i++) {// 遍历目录下所有的文件
					if (files[i].isDirectory()) { // 判断是否文件夹
						// A failed subfolder stops the sweep at once, leaving later entries in
						// this folder unchecked.
						if (!delExpiredFiles(files[i])) // 递规清空文件夹
							return false;
					}
					// 删除为空或三天半内没有使用的缓存文件
					else if (files[i].length() <= 0 || files[i].lastModified() < System.currentTimeMillis() - 302400000) {
						files[i].delete(); // 删除文件
					}
				}
				if(f.length() <= 0) f.delete();
				ret = true;
			}
		} catch(Exception e) {
			ret = false;
		}
		return ret;
	}

    /**
     * @param f为文本文件夹
     * @return 成功删除则为true，否则为false.
     */
    public static boolean delDir(File f) {
        boolean ret;
        try {
            ret = false;
            if (f.exists()) { // 判断是否存在
                File[] files = f.listFiles();
                for (int i = 0; i < files.length; i++) {
                	if (files[i].isDirectory()) { // 判断是否文件夹
                        if (!delDir(files[i])) // 递规清空文件夹
                            return false;
                    } else
                        files[i].delete(); // 删除文件
                }
                // The results of delete are not checked, so true means the walk finished, not that
                // every file is gone.
                f.delete();
                ret = true;
            }
        } catch(Exception e) {
            ret = false;
        }
        return ret;
    }
    
    public static String UrlDirectoryCheck(String picUrl){
    	String[] strArray=picUrl.split("/");
    	String picLocation=HttpUrl.MSDR_DATA_LOCATION;
    	File picFile = new File(picLocation);
    	picFile.mkdirs();
    	// Only the last path segment names the file, so a url ending in /a/x.jpg becomes x.jpg.dat
    	// in the data folder. Urls sharing that segment share one cache file.
    	picLocation+="/"+strArray[strArray.length-1]+".dat";    	
    	return picLocation;
    }
    
	/**
	 * 保存图片到系统
	 * @param picDirectory为保存图片地址
	 * @param imageBitmap为保存图片的bitmap
	 */
	public static void SaveBitmap(String picDirectory, Bitmap imageBitmap){
		File f = new File(picDirectory);
		if(f.exists()) f.delete();
		try {
			f.createNewFile();
			f.setLastModified(System.currentTimeMillis());
			FileOutputStream img = new FileOutputStream(f);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
            // PNG is lossless, so the quality value of 100 has no effect. The whole image is
            // buffered in memory before it is written.
            imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);  
			img.write(baos.toByteArray());
			img.flush();
			img.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * 读取图片从系统
	 * @param picDirectory为保存图片地址
	 */
	public static Bitmap GetBitmap(String picDirectory){
		File f = new File(picDirectory);
		if(f.exists()) {
			f.setLastModified(System.currentTimeMillis());
			try{
				return BitmapFactory.decodeFile(picDirectory);
			}catch(Exception e) {}
		}
		return null;
	}
	public static Bitmap GetBitmap(String picDirectory, int sizeNumber){
		BitmapFactory.Options options = new BitmapFactory.Options();  
		// inSampleSize decodes at reduced resolution; a value of 4 yields a quarter of the width
		// and height.
		options.inSampleSize = sizeNumber;		
		File f = new File(picDirectory);
		if(f.exists()) {
			f.setLastModified(System.currentTimeMillis());
			try{
				return BitmapFactory.decodeFile(picDirectory, options);
			}catch(Exception e) {}
			return null;	
		}		
		return null;
	}	
}
