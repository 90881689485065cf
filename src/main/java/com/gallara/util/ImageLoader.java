/*
 * Loads remote images into ImageViews on a three-thread pool. DisplayImage serves from the
 * in-memory map when it can; otherwise it queues getBitmap, which reads the file cache or
 * downloads into it, then decodes and rounds the corners. The result is stored in the map and
 * posted to the main thread. There it is set only if the view still carries the same URL tag. The
 * map is shared between the UI thread and the pool, so every access locks on it.
 */
package com.gallara.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from URLs in ImageViews. Each image is fetched once off the UI thread, then kept in
 * memory and in the app's cache folder, with its corners rounded by the border radius.
 */
public class ImageLoader {
	/**
	 * Keyed by URL and holds bitmaps that are already rounded. Entries leave only through
	 * clearCache.
	 */
	private final Map<String, Bitmap> memoryCache = new HashMap<String, Bitmap>();
	private final File cacheDir;
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	/**
	 * Posts results back to the UI thread, because views may only be touched there.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Read at rounding time, so a change affects only images decoded afterwards. Zero leaves
	 * square corners.
	 */
	private int borderRadius;

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public void setBorderRadius(int borderRadius) {
		this.borderRadius = borderRadius;
	}

	/**
	 * The view is tagged with its URL, so a recycled view that has moved on to another URL is not
	 * given a late image.
	 */
	public void DisplayImage(final String url, final ImageView imageView) {
		imageView.setTag(url);
		Bitmap cached;
		synchronized (memoryCache) {
			cached = memoryCache.get(url);
		}
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// Blanks the view at once, so a recycled view does not keep showing its previous image
		// while this one loads.
		imageView.setImageDrawable(null);
		executor.submit(new Runnable() {
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				// A failed download or decode leaves the view blank and caches nothing, so the
				// next call tries again.
				if (bitmap == null) {
					return;
				}
				synchronized (memoryCache) {
					memoryCache.put(url, bitmap);
				}
				handler.post(new Runnable() {
					public void run() {
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	public void clearCache() {
		synchronized (memoryCache) {
			memoryCache.clear();
		}
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	private Bitmap getBitmap(String url) {
		// The file name is the URL's hash code, so one URL always maps to the same cache file.
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		File part = null;
		try {
			if (!file.exists()) {
				// Written under another name first, so that a view loading the same URL at the
				// same time never decodes a half-written file.
				part = File.createTempFile("part", null, cacheDir);
				InputStream in = new URL(url).openStream();
				OutputStream out = new FileOutputStream(part);
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
				part.renameTo(file);
			}
			// decodeFile gives null for a file it cannot decode. That null is passed on without
			// rounding.
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			return bitmap == null ? null : roundCorners(bitmap);
		} catch (Exception e) {
			// The cache file is deleted too, so a damaged entry is fetched again next time.
			file.delete();
			if (part != null) {
				part.delete();
			}
			RxLocalLogger.logException(e);
			return null;
		}
	}

	private Bitmap roundCorners(Bitmap bitmap) {
		// Draws the original through a shader onto a new ARGB_8888 bitmap. The area outside the
		// rounded rectangle stays transparent.
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(result).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				borderRadius, borderRadius, paint);
		return result;
	}
}
