package com.baidu.mobad.feeds;

import android.view.View;

import java.util.List;
import java.util.Map;

/**
 * Ad entry passed to BaiduNativeNetworkListener.onNativeLoad. Clicks and impressions must be
 * reported through the view that shows it.
 */
public interface NativeResponse {
	/**
	 * if download app, return the android app's package
	 */
	public String getAppPackage();

	/**
	 * if download app, return the app file's size
	 */
	public long getAppSize();

	/**
	 * description of the ad
	 */
	public String getDesc();

	/**
	 * return extra info from response
	 */
	public Map<String, String> getExtras();

	/**
	 * return the icon url of the ad
	 */
	public String getIconUrl();

	/**
	 * return the image url of the ad
	 */
	public String getImageUrl();

	/**
	 * return the picture url list of the ad, if there is
	 */
	public List<String> getMultiPicUrls();

	/**
	 * return the title of the ad
	 */
	public String getTitle();

	/**
	 * handle a click on the view showing the ad
	 * 
	 * @param view
	 */
	public void handleClick(View view);

	/**
	 * return if this ad is an app download
	 */
	public boolean isDownloadApp();

	/**
	 * record impression log on the view
	 * 
	 * @param view
	 */
	public void recordImpression(View view);
}
