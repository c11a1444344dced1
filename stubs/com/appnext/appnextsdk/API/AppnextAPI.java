/*
 * Stand-in (stubs/) for the Appnext ad service, which is not rebuilt here. loadAds reads up to
 * the requested count of ads from a JSON feed whose URL the Java system property "appnext.feed"
 * names (a file: URL or a server on this machine), off the main thread, and hands them, or the
 * error text "Failed parsing response", to the listener on the main thread. The feed is
 * {"ads": [{"title", "description", "imageURL", "package", "revenueType", "revenueRate"}, ...]}.
 * adClicked opens the ad's store page.
 */
package com.appnext.appnextsdk.API;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class AppnextAPI {

	public static final String FEED_PROPERTY = "appnext.feed";
	static final String ERROR_PARSING = "Failed parsing response";

	public interface AppnextAdListener {
		void onError(String error);

		void onAdsLoaded(ArrayList<AppnextAd> ads);
	}

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private AppnextAdListener listener;

	public AppnextAPI(Context context, String placementId) {
		this.context = context;
	}

	public void setAdListener(AppnextAdListener listener) {
		this.listener = listener;
	}

	/** The stand-in shows no loading animation of its own. */
	public void setWillShowLoadingAnimation(boolean show) {
	}

	public void loadAds(final AppnextAdRequest request) {
		new Thread() {
			@Override
			public void run() {
				ArrayList<AppnextAd> ads = null;
				try {
					JSONArray feed = new JSONObject(read(System.getProperty(FEED_PROPERTY))).getJSONArray("ads");
					ads = new ArrayList<AppnextAd>();
					for (int i = 0; i < feed.length() && i < request.count; i++) {
						ads.add(new AppnextAd(feed.getJSONObject(i)));
					}
				} catch (Exception e) {
				}
				final ArrayList<AppnextAd> loaded = ads;
				mainHandler.post(new Runnable() {
					public void run() {
						if (listener == null) {
							return;
						}
						if (loaded == null) {
							listener.onError(ERROR_PARSING);
						} else {
							listener.onAdsLoaded(loaded);
						}
					}
				});
			}
		}.start();
	}

	public void adClicked(AppnextAd ad) {
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ad.getAdPackage()));
		store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(store);
	}

	private static String read(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
