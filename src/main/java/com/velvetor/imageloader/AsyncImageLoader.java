package com.velvetor.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures by URL on worker threads and hands each to its ImageCallback on the UI thread,
 * with null when it could not be had. A picture can be kept in memory, and with setCache2File in
 * a file of the cache folder (FileManager's by default), so a later load needs no network.
 */
public class AsyncImageLoader {
	private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
	private final HashMap<String, SoftReference<Bitmap>> memoryCache = new HashMap<String, SoftReference<Bitmap>>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean cache2File;
	private String cachedDir;

	public interface ImageCallback {
		void onImageLoaded(Bitmap bitmap, String imageUrl);
	}

	public AsyncImageLoader(Context context) {
		cachedDir = FileManager.getSaveFilePath();
	}

	public void setCache2File(boolean cache2File) {
		this.cache2File = cache2File;
	}

	public void setCachedDir(String cachedDir) {
		this.cachedDir = cachedDir;
	}

	/**
	 * Starts loading url. The callback always follows on the UI thread; a picture already in
	 * memory is also returned at once, else null.
	 */
	public Bitmap downloadImage(final String url, final boolean cache2Memory, final ImageCallback callback) {
		SoftReference<Bitmap> reference;
		synchronized (memoryCache) {
			reference = memoryCache.get(url);
		}
		final Bitmap cached = reference == null ? null : reference.get();
		if (cached != null) {
			deliver(callback, cached, url);
			return cached;
		}
		final boolean toFile = cache2File;
		final File file = new File(cachedDir, String.valueOf(url.hashCode()));
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					byte[] bytes = toFile && file.exists() ? read(new FileInputStream(file)) : null;
					if (bytes == null) {
						bytes = download(url);
						if (toFile) {
							file.getParentFile().mkdirs();
							FileOutputStream out = new FileOutputStream(file);
							out.write(bytes);
							out.close();
						}
					}
					bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (bitmap != null && cache2Memory) {
					synchronized (memoryCache) {
						memoryCache.put(url, new SoftReference<Bitmap>(bitmap));
					}
				}
				deliver(callback, bitmap, url);
			}
		});
		return null;
	}

	private void deliver(final ImageCallback callback, final Bitmap bitmap, final String url) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onImageLoaded(bitmap, url);
			}
		});
	}

	private static byte[] download(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			return read(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
