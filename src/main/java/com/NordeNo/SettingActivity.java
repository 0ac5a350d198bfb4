/*
 * Runs a settings screen built from the set preference XML. onCreate loads the preferences and
 * enables the update-interval entry according to the stored autoupdate flag, and
 * onPreferenceTreeClick sends each clicked preference, by its key, to the matching action. Toggle
 * keys read their value back from the default SharedPreferences held in mDefaultSharedPreferences,
 * then start or stop the weather update service or show or hide static layouts on MainBottom. The
 * version check shows a blocking spinner that the update callback closes, and the share dialog
 * hands off to one of two routines that send the installed package file.
 */
package com.NordeNo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.NordeNo.service.UpdateWeatherService;
import com.NordeNo.util.Utility;
import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.nono.Ae77626a7345549f580d75bdcb2af4dc5;
import com.nono.IUpdateListener;
import com.nono.TheConnect;

import java.io.File;

/**
 * 应用设置
 * 
 */

public class SettingActivity extends PreferenceActivity implements
		View.OnClickListener {
	/**
	 * Set by createProgressDialog and closed by stopProgressDialog; it stays null until the first
	 * version check, which is why the stop method tests for null.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Assigned in onCreate before any click can arrive, so onPreferenceTreeClick reads it without
	 * a check.
	 */
	private SharedPreferences mDefaultSharedPreferences = null;

	private Ae77626a7345549f580d75bdcb2af4dc5 adViewLayout;
	/**
	 * Passed to setAdFreePoints in initAd when the Ae77626a7345549f580d75bdcb2af4dc5 view is
	 * added.
	 */
	private int mNeedIntegral = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDefaultSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Must run before findPreference, because the "updateinterval" preference only exists once
		// this resource is loaded; without it p would be null.
		addPreferencesFromResource(R.xml.set);

		// 配置是否启用自动更新天气
		Preference p = findPreference("updateinterval");
		// A missing autoupdate value counts as enabled, so on first start the interval entry is
		// usable.
		if (mDefaultSharedPreferences.getBoolean("autoupdate", true)) {
			p.setEnabled(true);
		} else {
			p.setEnabled(false);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// Any layout id passed in is ignored and R.layout.settings is always used, so that layout
		// has to provide the list view that PreferenceActivity expects.
		super.setContentView(R.layout.settings);
	}

	@Override
	protected void onResume() {
		super.onResume();
		/** 友盟统计 **/
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		/** 友盟统计 **/
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Each branch matches one key from the set resource; a key with no branch falls straight
		// through to the super call at the end.
		if (preference.getKey().equals("appwidget_help")) {
			// 使用帮助
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(this, AppWidgetHelpActivity.class);
			startActivity(intent);
		} else if (preference.getKey().equals("autoupdate")) {
			// 自动更新天气
			Preference p = preferenceScreen.findPreference("updateinterval");
			// Start and stop use the same intent naming the service, so switching off stops the
			// instance started earlier.
			Intent intent = new Intent(this, UpdateWeatherService.class);
			// The stored value decides the state: true enables the interval entry and starts the
			// service, false disables it and stops the service.
			if (mDefaultSharedPreferences.getBoolean("autoupdate", true)) {
				p.setEnabled(true);
				startService(intent);
			} else {
				p.setEnabled(false);
				stopService(intent);
			}
		} else if (preference.getKey().equals("calendar")) {
			// 显示日历
			if (mDefaultSharedPreferences.getBoolean("calendar", true)) {
				// The change applies at once to views held in static fields of MainBottom, so
				// those fields must be assigned before this runs.
				MainBottom.mCalendar_Layout.setVisibility(View.VISIBLE);
			} else {
				MainBottom.mCalendar_Layout.setVisibility(View.GONE);
			}
		} else if (preference.getKey().equals("constellation")) {
			// 显示星座
			if (mDefaultSharedPreferences.getBoolean("constellation", true)) {
				MainBottom.mConstellation_Layout.setVisibility(View.VISIBLE);
			} else {
				MainBottom.mConstellation_Layout.setVisibility(View.GONE);
			}
		}

		else if (preference.getKey().equals("feedback")) {
			// 意见反馈
			UMFeedbackService.openUmengFeedbackSDK(SettingActivity.this);
		} else if (preference.getKey().equals("checkversion")) {
			// 检测版本更新
			checkVersion();
		} else if (preference.getKey().equals("share")) {
			// 分享应用
			showShareDialog();
		} else if (preference.getKey().equals("evaluate")) {
			StringBuffer urlBuffer = new StringBuffer();
			urlBuffer.append("market://details?id=");
			urlBuffer.append(this.getPackageName());
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(urlBuffer.toString()));
				this.startActivity(intent);
			} catch (Exception e) {
				Utility.showToast(SettingActivity.this, "您的手机未安装任何市场，暂时无法评价");
			}
		} else if (preference.getKey().equals("about")) {
			// 关于此应用
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(this, AboutActivity.class);
			startActivity(intent);
		}
		// Every branch ends here, so the superclass still gets the click and its return value is
		// passed back.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * App开始检测版本更新后弹出的progressDialog
	 */
	private void createProgressDialog() {
		// The dialog is not cancelable, so the spinner stays until stopProgressDialog runs from
		// the update callback.
		progressDialog = new ProgressDialog(SettingActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在检测更新，请稍候...");
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * App版本检测完毕后，关闭progressDialog
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}

	private void initAd() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		// When the ad-free check is true, the R.id.adlayout container gets height 0 so it takes no
		// space. Otherwise an Ae77626a7345549f580d75bdcb2af4dc5 view is built, styled and added to
		// that container.
		if (TheConnect.getInstance(this).isAdFree()) {
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) layout
					.getLayoutParams();
			param.height = 0;
			layout.setLayoutParams(param);
		} else {
			adViewLayout = new Ae77626a7345549f580d75bdcb2af4dc5(
					SettingActivity.this);
			RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			adViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL,
					RelativeLayout.TRUE);

			// 设置背景颜色
			adViewLayout.setBgColor(Color.BLACK);

			// 设置轮播时间间隔
			adViewLayout.setDelayTime(10L);

			// 获得消息内容的textview
			TextView tx_content = (TextView) adViewLayout.findViewById(2);
			// 获得消息标题的textview
			TextView tx_name = (TextView) adViewLayout.findViewById(3);
			tx_content.setTextColor(Color.WHITE);
			tx_name.setTextColor(Color.GRAY);

			TheConnect.getInstance(this).setAdFreePoints(mNeedIntegral);
			layout.addView(adViewLayout, adViewLayoutParams);
		}
	}

	private void checkVersion() {
		// The spinner is shown before the request starts, so the user cannot act until
		// onUpdateReturned closes it.
		createProgressDialog();
		TheConnect.getInstance(getApplicationContext()).update(
				SettingActivity.this, new IUpdateListener() {
					@Override
					public void onUpdateReturned(int id) {
						stopProgressDialog();
						// Code 0 opens the update dialog and codes 1 to 3 each show a toast; any
						// other value only closes the spinner.
						switch (id) {
						case 0:
							TheConnect.getInstance(getApplicationContext())
									.showUpdateDialog(SettingActivity.this);
							break;
						case 1:
							Utility.showToast(SettingActivity.this, "没有新版本");
							break;
						case 2:
							Utility.showToast(SettingActivity.this, "连接网络失败,请重试");
							break;
						case 3:
							Utility.showToast(SettingActivity.this, "检测更新失败");
							break;
						}
					}
				});
	}

	private void showShareDialog() {
		final String title = "请选择";
		final String textRightButton = "取消";
		View view;
		TextView shareUserText, shareSystemText;
		view = LayoutInflater.from(SettingActivity.this).inflate(
				R.layout.layout_share_items_menu, null);
		
		shareUserText = (TextView) view.findViewById(R.id.textview_share_user);
		shareSystemText = (TextView) view.findViewById(R.id.textview_share_system);
		// The negative button's listener is empty because an AlertDialog dismisses itself after a
		// button click, so cancel needs no code.
		final AlertDialog shareDialog = new AlertDialog.Builder(
				SettingActivity.this).setTitle(title).setView(view)
				.setNegativeButton(textRightButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		shareDialog.show();

		// Each choice dismisses the dialog first and then starts its own share route.
		shareUserText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialog.dismiss();
				shareMyPackageThroughUser();
			}
		});

		shareSystemText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialog.dismiss();
				shareMyPackageThroughSystem();
			}
		});
	}

	/**
	 * 分享安装包
	 */
	private void shareMyPackageThroughSystem() {
		// 分享安装包，用户选择分享方式
		PackageManager pm = this.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(
					this.getPackageName(), 0);
			// sourceDir is the path of the installed package file, which is attached as
			// EXTRA_STREAM through a file Uri.
			String path = pi.applicationInfo.sourceDir;
			Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mms://"));
			intent.setType("application/vnd.android.package-archive");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			// The chooser lets the user pick any app that accepts this MIME type; any exception in
			// this block, including a failed package lookup, ends in a toast.
			startActivity(Intent.createChooser(intent, "请选择发送方式"));
		} catch (Exception e) {
			e.printStackTrace();
			Utility.showToast(this, "分享失败");
		}
	}

	/**
	 * 分享安装包
	 */
	private void shareMyPackageThroughUser() {
		// 利用蓝牙分享安装包
		PackageManager pm = this.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(
					this.getPackageName(), 0);
			String path = pi.applicationInfo.sourceDir;
			Intent intent = new Intent(Intent.ACTION_SEND);
			String type = "*/*";
			intent.setType(type);
			// Targets a fixed activity class in the com.android.bluetooth package; if it cannot be
			// started, the catch retries the same send with a second class name.
			intent.setClassName("com.android.bluetooth",
					"com.android.bluetooth.opp.BluetoothOppLauncherActivity");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			this.startActivity(intent);
		} catch (Exception e) {
			// The fallback repeats the lookup and the intent with another launcher class; only
			// when that also fails does the user see the failure toast.
			try {
				PackageInfo pi = pm.getPackageInfo(
						this.getPackageName(), 0);
				String path = pi.applicationInfo.sourceDir;
				Intent intent = new Intent(Intent.ACTION_SEND);
				String type = "*/*";
				intent.setType(type);
				intent.setClassName("com.android.bluetooth",
						"com.broadcom.bt.app.opp.OppLauncherActivity");
				intent.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(new File(path)));
				this.startActivity(intent);
			} catch (Exception e1) {
				e1.printStackTrace();
				Utility.showToast(this, "分享失败");
			}

		}
	}
}
