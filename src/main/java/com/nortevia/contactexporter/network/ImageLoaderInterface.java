/*
 * Callback run on the UI thread when a shown load ends, with a null bitmap on failure.
 */
package com.nortevia.contactexporter.network;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

public interface ImageLoaderInterface
{
	public void imageDownloaded(ImageView imageview, String imageUrl,Bitmap bitmap, ProgressBar progress);
}
