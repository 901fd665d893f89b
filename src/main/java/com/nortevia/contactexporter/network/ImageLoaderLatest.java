/*
 * Loads images from URLs into ImageViews off the UI thread, with an in-memory map and a disk
 * folder as two cache levels. DisplayImage shows the stub, then either sets a bitmap already in
 * memory or queues a request. One background thread, started by the first queued request, takes
 * the newest request first, reads the disk file or downloads it, and decodes it scaled to the
 * view. It stores the result in memory and posts it back to the view. The result is shown, and
 * passed to the ImageLoaderInterface callback, only if the view's tag still equals the URL.
 */
package com.nortevia.contactexporter.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nortevia.contactexporter.R;
import com.nortevia.contactexporter.custom.AppDebugLog;
import com.nortevia.contactexporter.data.ApplicationData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ImageLoaderLatest {

	/**
	 * Drawable shown while a load is pending and when a load fails. It is a transparent color
	 * until setStubResourceId changes it.
	 */
	private int stubResourceId = R.color.transparent;
	// Shared by the UI thread and the loader thread.
	private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Disk cache folder taken from ApplicationData. Each image is stored there under the decimal
	 * hashCode of its URL, so URLs with equal hash codes share one file.
	 */
	private File cacheDir;
	public Bitmap bImage;
	public Bitmap img;
	public ArrayList<Bitmap> bigImage= new ArrayList<Bitmap>();
	private ImageLoaderInterface imageLoaderInterface;
	PhotosQueue photosQueue = new PhotosQueue();
	/**
	 * Single worker thread for every request. Thread.start may run only once, so after stopThread
	 * ends this thread, queuePhoto does not start it again.
	 */
	PhotosLoader photoLoaderThread = new PhotosLoader();
	private ApplicationData appData;

	/**
	 * Creates the cache folder if it is missing. The loader thread is not started here but by the
	 * first queuePhoto call.
	 */
	public ImageLoaderLatest(Context context, ImageLoaderInterface imageLoaderDownloaded) {
		appData = ApplicationData.getSharedInstance();
		this.imageLoaderInterface  = imageLoaderDownloaded;
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		cacheDir = appData.getImageDirectory();
		if (cacheDir != null && !cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		if (cacheDir != null) {
			AppDebugLog.println("cacheDir in ImageLoader : "+ cacheDir.getAbsolutePath());
		}
	}

	public int getStubResourceId() {
		return stubResourceId;
	}

	public void setStubResourceId(int stubId) {
		stubResourceId = stubId;
	}

	public void DisplayImage(String url, boolean loader, ImageView imageView,ProgressBar progress) {
		imageView.setImageResource(getStubResourceId());
		// A failed load stores nothing, so its URL is tried again.
		if (cache.containsKey(url)) {
			Bitmap bitmap = cache.get(url);
			imageView.setImageBitmap(bitmap);
		} else if (url != null && url.length() > 0) {
			queuePhoto(url, imageView, progress);
		} else {
			imageView.setImageBitmap(null);
		}
	}

	/**
	 * Looks only in memory and then on disk, never on the network, so it returns null for a URL
	 * not yet downloaded. A disk hit is decoded for this view's size and put into the memory map.
	 */
	public Bitmap getCachedImage(ImageView imageView, String imageUrl) {
		if (imageUrl != null) {
			Bitmap bitmap = cache.get(imageUrl);
			if (bitmap == null) {
				String name = String.valueOf(imageUrl.hashCode());
				File imageFile = new File(cacheDir, name);
				if (imageFile.exists()) {
					bitmap = decodeFile(imageView, imageFile);
					addToLocalCache(imageUrl, bitmap);
				}
			}
			return bitmap;
		} else {
			return null;
		}
	}

	/**
	 * Runs on the loader thread. A missing or undecodable cache file makes decodeFile return null,
	 * which leads to a download into that file and a second decode.
	 */
	private Bitmap getBitmap(ImageView imageView, String url) {
		String name = String.valueOf(url.hashCode());
		File imageFile = new File(cacheDir, name);
		Bitmap bitmap = decodeFile(imageView, imageFile);
		if (bitmap != null) {
			return bitmap;
		}
		try (InputStream is = new URL(url).openStream(); OutputStream os = new FileOutputStream(imageFile)) {
			CopyStream(is, os);
			os.close();
			bitmap = decodeFile(imageView, imageFile);
			return bitmap;
		} catch (Exception ex) {
			ex.printStackTrace();
			// A broken download is not kept as a cache file.
			imageFile.delete();
			return null;
		}
	}

	/**
	 * Copies in 1024-byte chunks until end of stream. A read or write error is thrown to the
	 * caller.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		final int buffer_size = 1024;
		byte[] bytes = new byte[buffer_size];
		for (;;) {
			int count = is.read(bytes, 0, buffer_size);
			if (count == -1)
				break;
			os.write(bytes, 0, count);
		}
	}

	/**
	 * Decodes in two passes. The first, with inJustDecodeBounds, reads only the image's
	 * dimensions, which calculateInSampleSize compares with the view's size, and the second
	 * decodes the pixels at that sample size. A view not yet laid out reports a width or height of
	 * 0, so its image is decoded at full size. A missing file or a read error gives null.
	 */
	private Bitmap decodeFile(ImageView imageView, File file) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			try (InputStream bounds = new FileInputStream(file)) {
				BitmapFactory.decodeStream(bounds, null, o);
			}
			int REQUIRED_WIDTH = imageView.getWidth();
			int REQUIRED_HEIGHT = imageView.getHeight();
			AppDebugLog.println("Image In decodeFile : " + REQUIRED_WIDTH
					+ " : " + REQUIRED_HEIGHT);
			int sampleSize = 1;
			if (REQUIRED_WIDTH > 0 && REQUIRED_HEIGHT > 0) {
				sampleSize = appData.calculateInSampleSize(o, REQUIRED_WIDTH,
						REQUIRED_HEIGHT);
			}
			AppDebugLog.println("sampleSize In decodeFile : " + sampleSize);
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = sampleSize;
			try (InputStream in = new FileInputStream(file)) {
				return BitmapFactory.decodeStream(in, null, o2);
			}

		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Requests still waiting for the same view are dropped first, so a reused view loads only its
	 * latest URL. notifyAll wakes the loader if it is waiting on the empty stack.
	 */
	private void queuePhoto(String url, ImageView imageView,ProgressBar progress) {
		PhotoToLoad photo = new PhotoToLoad(url, imageView,progress);
		synchronized (photosQueue.photosToLoad) {
			photosQueue.Clean(imageView);
			photosQueue.photosToLoad.push(photo);
			photosQueue.photosToLoad.notifyAll();
		}
		if (photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();
	}

	/**
	 * Interrupting ends a loader blocked in wait at once. A loader busy with a request finishes it
	 * and then stops at the Thread.interrupted check.
	 */
	public void stopThread() {
		photoLoaderThread.interrupt();
	}

	/**
	 * Drops only the waiting requests, so one the loader has already popped still completes.
	 */
	public void clearQueue() {
		synchronized (photosQueue.photosToLoad) {
			photosQueue.photosToLoad.clear();
		}
	}

	private void addToLocalCache(String url, Bitmap bitmap) {
		// There is no single eviction. A put into a map holding 51 entries clears it and leaves 1.
		// A null bitmap, from a failed load, is not stored.
		synchronized (cache) {
			int size = cache.size();
			if (size > 50)
				cache.clear();
			if (bitmap != null)
				cache.put(url, bitmap);
		}
	}

	/**
	 * Empties the memory map and deletes every file in the cache folder. With no folder, only
	 * memory is cleared.
	 */
	public void clearCache() {
		cache.clear();
		File[] files = cacheDir != null ? cacheDir.listFiles() : null;
		if (files == null)
			return;
		for (File f : files)
			f.delete();
	}

	class PhotosLoader extends Thread {

		public void run() {
			try {
				while (true) {
					// The size is checked under the lock, so a request pushed just before cannot be
					// missed.
					synchronized (photosQueue.photosToLoad) {
						if (photosQueue.photosToLoad.size() == 0)
							photosQueue.photosToLoad.wait();
					}
					if (photosQueue.photosToLoad.size() != 0) {
						PhotoToLoad photoToLoad;
						synchronized (photosQueue.photosToLoad) {
							photoToLoad = photosQueue.photosToLoad.pop();
						}
						// The download runs outside the lock, so new requests can be queued
						// meanwhile.
						Bitmap bmp = getBitmap(photoToLoad.imageView,photoToLoad.url);
						addToLocalCache(photoToLoad.url, bmp);
						// The view may have been given another URL while this one loaded, and the
						// tag check keeps a stale image off it, though the bitmap stays cached. A
						// view whose tag was never set to the URL never shows the result.
						if (photoToLoad.url.equals(photoToLoad.imageView.getTag())) {
							try {
								BitmapDisplayer bmpDisplayer = new BitmapDisplayer(
										bmp, photoToLoad.imageView,photoToLoad.url,photoToLoad.progress);
								// Views may only be changed on the UI thread, which the view posts
								// to, whatever its context is.
								photoToLoad.imageView.post(bmpDisplayer);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Runs on the UI thread. A null bitmap shows the stub, and the callback is told in both cases,
	 * receiving the null bitmap on failure.
	 */
	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;
		String imgUrl;
		ProgressBar progress;

		public BitmapDisplayer(Bitmap b, ImageView i,String url,ProgressBar progress) {
			bitmap = b;
			imageView = i;
			imgUrl = url;
			this.progress = progress;
		}

		public void run() {
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			else
				imageView.setImageResource(getStubResourceId());
			imageLoaderInterface.imageDownloaded(imageView, imgUrl, bitmap, progress);
		}
	}

	class PhotosQueue {

		/**
		 * Used as a stack, so the latest request loads first. The same object is also the lock and
		 * wait monitor shared by queuePhoto, clearQueue and the loader.
		 */
		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

		/**
		 * Matches requests by view identity. j advances only when nothing is removed, because a
		 * removal shifts the next entry into index j. queuePhoto calls this while holding the
		 * stack's lock.
		 */
		public void Clean(ImageView view) {
			for (int j = 0; j < photosToLoad.size();) {
				if (photosToLoad.get(j).imageView == view)
					photosToLoad.remove(j);
				else
					++j;
			}
		}

	}

	/**
	 * One pending request, holding the URL, the view to fill, and the progress bar that is handed
	 * on to the callback.
	 */
	private class PhotoToLoad {
		public String url;
		public ImageView imageView;
		public ProgressBar progress;

		public PhotoToLoad(String u, ImageView i, ProgressBar progress) {
			url = u;
			imageView = i;
			this.progress = progress;
		}
	}

}
