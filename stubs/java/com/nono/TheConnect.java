package com.nono;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * Stand-in for the ad SDK's TheConnect (ad wall, push ads, ad-free points, update check). There
 * is no ad or update server: ads are shown (isShowAd true, isAdFree false) so the app's own ad
 * paths run, the ad wall is a plain placeholder dialog, push ads do nothing, and the update check
 * always answers 1, no new version. The download address is the "nono.softUrl" setting.
 */
public class TheConnect {

	private static TheConnect mInstance;

	/** The update answer's details; only the download address is read. */
	public static class UpdateMsg {
		public String softUrl = System.getProperty("nono.softUrl", "http://weather.example/download");
	}

	private final UpdateMsg mUpdateMsg = new UpdateMsg();

	private int mAdFreePoints;

	/** The context is not needed here, so null (as MainActivity may pass) is accepted. */
	public static synchronized TheConnect getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new TheConnect();
		}
		return mInstance;
	}

	public boolean isShowAd() {
		return true;
	}

	public boolean isAdFree() {
		return false;
	}

	public void setAdFreePoints(int points) {
		mAdFreePoints = points;
	}

	public void getPushAd() {
	}

	public void showAppOffers(Activity activity, boolean flag) {
		new AlertDialog.Builder(activity).setTitle("精品推荐")
				.setMessage("推荐应用墙（占位）：需要 " + mAdFreePoints + " 积分可去除广告")
				.setPositiveButton("关闭", null).show();
	}

	public void update(Activity activity, IUpdateListener listener) {
		listener.onUpdateReturned(1);
	}

	public void showUpdateDialog(Activity activity) {
		new AlertDialog.Builder(activity).setTitle("发现新版本")
				.setMessage("下载地址：" + mUpdateMsg.softUrl)
				.setPositiveButton("关闭", null).show();
	}

	public UpdateMsg getUpdateMsg() {
		return mUpdateMsg;
	}
}
