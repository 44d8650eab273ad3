/*
 * Shows remote images in ImageViews without blocking the UI thread. DisplayImage records which URL
 * each view last asked for and serves a bitmap from the memory map when it has one. Otherwise it
 * queues getBitmap on a two-thread pool, and the result is posted back to the main looper.
 * getBitmap reads a file named after the URL's hash, downloading it first when it is absent. The
 * imageViews map is shared between the caller and the posted task, so a view only receives the
 * image it asked for most recently. clearCache empties the memory map and deletes the cached
 * files.
 */
package com.bridevio.nativeenglish.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the UI thread and sets them on their views. Each image is kept in memory and
 * in a file under the app's cache dir, so it is fetched once.
 */
public class ImageLoader {

	private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Holds the latest URL per view. The posted task checks it before setting a bitmap, because
	 * the view may by then want another image.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new HashMap<ImageView, String>());
	private final File cacheDir;
	private final ExecutorService executorService = Executors.newFixedThreadPool(2);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// Clears the old picture at once, so a reused view does not show a stale image while the
		// new one loads.
		imageView.setImageDrawable(null);
		executorService.submit(new Runnable() {
			public void run() {
				final Bitmap loaded = getBitmap(url);
				if (loaded == null) {
					return;
				}
				memoryCache.put(url, loaded);
				handler.post(new Runnable() {
					public void run() {
						// the view may have been reused for another row meanwhile
						if (url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		// The file name is the URL's hashCode, so later calls for the same URL find the file and
		// skip the download.
		File f = new File(cacheDir, String.valueOf(url.hashCode()));
		try {
			if (!f.exists()) {
				InputStream is = new URL(url).openStream();
				OutputStream os = new FileOutputStream(f);
				byte[] buffer = new byte[1024];
				int count;
				while ((count = is.read(buffer)) != -1) {
					os.write(buffer, 0, count);
				}
				os.close();
				is.close();
			}
			// decodeFile gives null for bytes that are no image. The task then returns early and
			// the view stays empty.
			return BitmapFactory.decodeFile(f.getPath());
		} catch (Exception e) {
			Log.e("ImageLoader", "Image not loaded " + url + " " + e.toString());
			// Removes any partly written file, so the next call downloads it again instead of
			// decoding broken bytes.
			f.delete();
			return null;
		}
	}

	public void clearCache() {
		memoryCache.clear();
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
