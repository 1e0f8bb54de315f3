/*
 * Returns a cached image at once when one exists, and otherwise starts a background download and
 * reports the result later through ImgCallback. loadImg asks ImageManager for a memory or disk
 * copy. On a miss, and only when the "setting_image_view" preference is true (default true), it
 * marks the URL in mapTag. The thread pool then downloads the image and writes it to disk. Finally
 * the work is posted to the Handler's thread, which clears the mark and calls refresh.
 */
package com.selterio.info.util;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 【用法】1. 实例化AsyncImageLoader；2. 调用loadImg()得到Bitmap；3. 实现接口ImgCallback刷新图片
 */
@SuppressWarnings("unused")
public class AsyncImageLoader {

	// 内存图片缓存器
	private Map<String, SoftReference<Bitmap>> imgCache = new HashMap<String, SoftReference<Bitmap>>();
	private ImageManager manager = new ImageManager(imgCache, "picdata/");
	/** 异步处理 **/
	private Handler handler = new Handler();
	/** 线程池 **/
	private ExecutorService threadPool = Executors.newFixedThreadPool(20);
	/** 保留正在下载的图片url **/
	private Map<String, String> mapTag = new HashMap<String, String>();
	private SharedPreferences settings;

	public AsyncImageLoader(SharedPreferences settings){
		this.settings = settings;
	}
	
	public Bitmap loadImg(final String url, final ImgCallback callback) {
		Bitmap bitmap = null;
		try {
			// 内存缓存
			bitmap = manager.getImgFromCache(url);
			if (bitmap == null) {
				String tag = mapTag.get(url);
				if (tag == null) {
					// 从网络下载图片
					boolean image_view = settings.getBoolean("setting_image_view", true);
					if (image_view) {
						// The mark stops repeated calls for the same URL from queueing another
						// download until the posted callback removes it.
						mapTag.put(url, "1");
						threadPool.submit(new Runnable() {
							@Override
							public void run() {
								final Bitmap bitmapFromUrl = manager
										.getBitMapFromUrl(url);
								// 写入SD卡缓存
								try {
									manager.writePic2SDCard(bitmapFromUrl, url);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// The Handler binds to the thread that constructed this loader, so
								// refresh and the mapTag removal run there.
								handler.post(new Runnable() {
									@Override
									public void run() {
										mapTag.remove(url);
										// bitmapFromUrl is null when the download or decode
										// failed, and the callback still receives it.
										callback.refresh(bitmapFromUrl, url);
									}
								});
							}
						});
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null means the caller should wait for the callback, or that a download is already
		// pending or disabled.
		return bitmap;
	}

	// 刷新图片的回调接口
	public interface ImgCallback {
		public void refresh(Bitmap bitmap, String imgUrl);
	}

}
