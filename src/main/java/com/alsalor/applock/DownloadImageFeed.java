/*
 * Loads one ad icon off the main thread from the URL passed to execute, then on the main thread
 * stores the bitmap in the list item at position and shows it. Both steps compare the URL again,
 * since by then a recycled row view or a changed list may belong to another item; a failed
 * download changes nothing.
 */
package com.alsalor.applock;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Downloads an ad icon, keeps it in the item's iconBitMap and shows it while the ImageView's tag
 * is still that URL.
 */
public class DownloadImageFeed extends AsyncTask<String, Void, Bitmap> {

	private final ImageView imageView;
	private final List<AdInfoItem> data;
	private final int position;
	private String url;

	public DownloadImageFeed(ImageView imageView, List<AdInfoItem> data, int position) {
		this.imageView = imageView;
		this.data = data;
		this.position = position;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		// Kept for onPostExecute, which gets only the bitmap.
		url = urls[0];
		try {
			InputStream in = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		// The bitmap is stored only if the item at that position still has this URL, so a changed
		// list does not get the wrong icon.
		if (position < data.size() && url.equals(data.get(position).iconUrl)) {
			data.get(position).iconBitMap = bitmap;
		}
		if (url.equals(imageView.getTag())) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
