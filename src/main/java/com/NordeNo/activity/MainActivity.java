/*
 * Runs the main screen as a three-page ViewPager (weather, trend, tools), with dot indicators and
 * previous/next captions updated on each page selection. onCreate inflates the pages, creates
 * MsgHandler, may offer a desktop shortcut, and posts message 2 so the weather page fills itself
 * one second later. onResume restores the last page from preferences and loads cities if the
 * manager is empty. It then publishes the current city and calendar info in static fields and
 * either refreshes, asks the user, or does nothing, based on a 10-hour expiry and the "inAuto"
 * preference. WeatherView and WeatherTrendView receive mHandler so their messages reach
 * MsgHandler.
 */
package com.NordeNo.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.NordeNo.CSplashScreen;
import com.NordeNo.CalendarActivity;
import com.NordeNo.CityManagerActivity;
import com.NordeNo.ConstellationActivity;
import com.NordeNo.R;
import com.NordeNo.adapter.MyPagerAdapter;
import com.NordeNo.data.CalendarInfo;
import com.NordeNo.data.CityWeatherInfo;
import com.NordeNo.data.CityWeatherManager;
import com.NordeNo.tools.MyTools;
import com.NordeNo.util.Utility;
import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.nono.IUpdateListener;
import com.nono.TheConnect;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

	/**
	 * This is the age in hours after which onResume treats the current city's data as stale.
	 */
	public static final int EXPIRED_HOURS = 10;

	/**
	 * These are static so other classes can read them through MainActivity. They are reassigned in
	 * onCreate and on every onResume.
	 */
	public static CityWeatherManager mCityWeatherManager;
	private Handler mHandler = null;

	public static CityWeatherInfo mCurCityWeatherInfo = null;
	public static CalendarInfo mCalendarInfo = null;

	private ViewPager myViewPager; // 定义一个ViewPager对象
	private MyPagerAdapter myAdapter; // 定义一个适配器PagerAdapter的对象
	private List<View> mListViews; // 列表View，用于在适配器的类装载数据

	private LayoutInflater mInflater;

	private WeatherView weatherView; // 第一屏：天气界面
	private WeatherTrendView weatherTrendView; // 第二屏：天气趋势界面
	private ToolsView toolsView; // 第三屏：工具视图

	private View layout0 = null;
	private View layout1 = null;
	private View layout2 = null;

	private ImageView first; // 三个imageview代表圆点
	private ImageView second;
	private ImageView third;
	private TextView textLeft; // p页标识
	private TextView textRight;

    private ProgressDialog mProgressDlg = null;

	/**
	 * This holds the selected page index, 0 to 2, and is mirrored in the "currentPage" preference
	 * so onResume can restore it.
	 */
	private int currentPage = 0; // 记录当前在哪一页

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 友盟客户端反馈设置
		UMFeedbackService.enableNewReplyNotification(this,
				NotificationType.AlertDialog);

		// 设置友盟错误报告
		MobclickAgent.onError(this);

		setContentView(R.layout.main_activity);

		// 检测新版本
		checkVersion(false);

		// The handler must exist before setupViews, because WeatherView and WeatherTrendView are
		// built with it, and before the delayed message below.
		mHandler = new MsgHandler();

		// 初始化pagerView界面
		setupViews();

		mCityWeatherManager = CityWeatherManager.getInstance(this);
		// The shortcut is offered only when the manager holds exactly two entries and "shortcut"
		// is still false. Either dialog button sets that flag, but backing out of the dialog does
		// not, so it is asked again next time.
		if (mCityWeatherManager.getSize() == 2) {
			boolean isAdd = PreferenceManager
					.getDefaultSharedPreferences(this).getBoolean("shortcut",
							false);
			if (!isAdd) {
				confirmAddShortcut();
			}
		}

		// After 1000 ms, MsgHandler case 2 calls weatherView.setContent().
		Message msg = new Message();
		msg.what = 2;
		mHandler.sendMessageDelayed(msg, 1000);
	}

	/**
	 * pagerView初始化
	 */
	private void setupViews() {

		mListViews = new ArrayList<View>();

		mInflater = getLayoutInflater();

		// 布局界面一：天气界面
		layout0 = mInflater.inflate(R.layout.weather_view, null);
		// 布局界面二：天气趋势
		layout1 = mInflater.inflate(R.layout.trend_view, null);
		// 布局界面三：工具箱
		if (TheConnect.getInstance(getParent()).isShowAd()) {
			layout2 = mInflater.inflate(R.layout.toolsview_layout, null);
		} else {
			layout2 = mInflater.inflate(R.layout.toolsview_layout_, null);
		}

		mListViews.add(layout0);
		mListViews.add(layout1);
		mListViews.add(layout2);

		// The tools page gets no ToolsView here; it is built lazily the first time page 2 is
		// selected.
		weatherView = new WeatherView(this, layout0, mHandler);
		weatherTrendView = new WeatherTrendView(this, layout1, mHandler);

		myAdapter = new MyPagerAdapter(mListViews); // 初始化适配器

		myViewPager = (ViewPager) findViewById(R.id.viewpagerLayout);
		myViewPager.setAdapter(myAdapter);
		first = (ImageView) findViewById(R.id.first);
		second = (ImageView) findViewById(R.id.second);
		third = (ImageView) findViewById(R.id.third);
		textLeft = (TextView) findViewById(R.id.textLeft);
		textRight = (TextView) findViewById(R.id.textRight);

		myViewPager.setCurrentItem(0); // 设置当前为第一页
		// Resetting to 0 on creation makes a fresh start open on the weather page, while later
		// resumes return to the last selected page.
		mDefaultSharedPreferences.edit().putInt("currentPage", 0).commit();

		myViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// For example, swiping to page 1 lights the second dot and shows both captions. Page 0
			// hides the left caption and page 2 hides the right one.
			public void onPageSelected(int arg0) {
				Log.d("k", "onPageSelected - " + arg0);
				currentPage = arg0;
				mDefaultSharedPreferences.edit()
						.putInt("currentPage", currentPage).commit();
				if (arg0 == 0) {
					first.setImageResource(R.drawable.current_page_light);
					second.setImageResource(R.drawable.current_page_dark);
					third.setImageResource(R.drawable.current_page_dark);
					textLeft.setVisibility(View.GONE);
					textRight.setVisibility(View.VISIBLE);
					textRight.setText("下一屏:趋势图");
				} else if (arg0 == 1) {
					first.setImageResource(R.drawable.current_page_dark);
					second.setImageResource(R.drawable.current_page_light);
					third.setImageResource(R.drawable.current_page_dark);
					textLeft.setVisibility(View.VISIBLE);
					textRight.setVisibility(View.VISIBLE);
					textLeft.setText("上一屏:天气");
					textRight.setText("下一屏:工具箱");
					if (weatherTrendView == null) {
						weatherTrendView = new WeatherTrendView(
								MainActivity.this, layout1, mHandler);
					}
				} else if (arg0 == 2) {
					first.setImageResource(R.drawable.current_page_dark);
					second.setImageResource(R.drawable.current_page_dark);
					third.setImageResource(R.drawable.current_page_light);
					textLeft.setVisibility(View.VISIBLE);
					textRight.setVisibility(View.GONE);
					textLeft.setText("上一屏:趋势图");
					if (toolsView == null) {
						toolsView = new ToolsView(MainActivity.this, layout2);
					}
				}

			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
				Log.d("cece", "onPageScrolled - " + arg0);
			}

			public void onPageScrollStateChanged(int arg0) {
				Log.d("cecek", "onPageScrollStateChanged - " + arg0);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// This requests a push ad on every pause.
		TheConnect.getInstance(getApplicationContext()).getPushAd();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		int currentPage = mDefaultSharedPreferences.getInt("currentPage", 0);
		System.out.println("currentPage:" + currentPage);
		myViewPager.setCurrentItem(currentPage);
		if (null != weatherView) {
			if (TheConnect.getInstance(getParent()).isShowAd()) {
				weatherView.mRecommendImgView.setVisibility(View.VISIBLE);
			} else {
				weatherView.mRecommendImgView.setVisibility(View.GONE);
			}
		}
		mCityWeatherManager = CityWeatherManager.getInstance(this);
		// The manager loads stored cities only when it is empty; a non-empty manager keeps its
		// entries.
		if (0 >= mCityWeatherManager.getSize()) {
			mCityWeatherManager.loadCityWeather();
		}

		// 更新widget
		Utility.updateAppWidget(this);

		// 获取当前城市天气信息
		mCurCityWeatherInfo = mCityWeatherManager.getCurInfo();
		mCalendarInfo = CityWeatherManager.getInstance(this).mCurCalendarInfo;

		// The weather page is initialised before the refresh decision below, so a refresh acts on
		// a set-up view.
		weatherView.init();

		if (null != mCurCityWeatherInfo) {

			// Empty data for a set city refreshes at once. Otherwise, data older than 10 hours
			// either opens a confirmation dialog when "inAuto" is false or refreshes silently when
			// it is true. Fresh data is left alone.
			if (mCurCityWeatherInfo.isEmpty()
					&& mCurCityWeatherInfo.mStatus != CityWeatherInfo.STATUS.STATUS_NOSET) {
				weatherView.refreshWeather();
			} else {
				boolean expired = mCityWeatherManager.isExpired(
						mCurCityWeatherInfo, EXPIRED_HOURS);
				if (expired) {
					boolean inAuto = PreferenceManager
							.getDefaultSharedPreferences(this).getBoolean(
									"inAuto", false);
					if (!inAuto) {
						confirUpdateWeather();
					} else {
						weatherView.refreshWeather();
					}
				}
			}
		}

		// Trend rows are drawn and shown only when a city is set. Otherwise they are cleared.
		if (null != mCurCityWeatherInfo
				&& mCurCityWeatherInfo.mStatus != CityWeatherInfo.STATUS.STATUS_NOSET) {

			// The trend rows are built first, then filled with text, then renewed; fillTextView
			// and renewAllView work on the rows createTrendView makes.
			weatherTrendView.createTrendView();
			weatherTrendView.fillTextView();
			weatherTrendView.renewAllView();
		} else {
			weatherTrendView.clearAllView();
		}
	}

	/**
	 * These are public so other components can trigger a weather or trend refresh through the
	 * activity.
	 */
	public void refreshWeather() {
		weatherView.refreshWeather();
	}

	public void refreshTrend() {
		weatherTrendView.fillTextView();
	}

	/**
	 * 检测新版本
	 */
	private void checkVersion(final boolean manual) {
		// onCreate passes manual = false, so only a found update (id 0) shows anything; the other
		// outcomes stay silent unless the check is manual.
		TheConnect tc = TheConnect.getInstance(getApplicationContext());

		tc.update(this, new IUpdateListener() {

			public void onUpdateReturned(int id) {
				switch (id) {
				case 0: // 有新版本
					TheConnect.getInstance(getApplicationContext())
							.showUpdateDialog(MainActivity.this);
					break;
				case 1: // 没有新版本
					if (manual) {
						Utility.showToast(MainActivity.this, "没有新版本");
					}
					break;
				case 2: // 连接网络失败
					if (manual) {
						Utility.showToast(MainActivity.this, "连接网络失败,请重试");
					}
					break;
				case 3: // 检测更新失败
					if (manual) {
						Utility.showToast(MainActivity.this, "检测更新失败");
					}
					break;
				}
			}
		});

	}

	private void confirmAddShortcut() {

		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("是否在桌面上创建快捷方式？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								addShortcut();
								SharedPreferences.Editor editor = PreferenceManager
										.getDefaultSharedPreferences(
												MainActivity.this).edit();
								editor.putBoolean("shortcut", true);
								editor.commit();
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								// Declining also stores "shortcut" = true, so the prompt is not
								// shown again after either button.
								SharedPreferences.Editor editor = PreferenceManager
										.getDefaultSharedPreferences(
												MainActivity.this).edit();
								editor.putBoolean("shortcut", true);
								editor.commit();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				}).create().show();
	}

	// 加入快捷方式
	public void addShortcut() {
		// The shortcut launches CSplashScreen with ACTION_MAIN, using the app name and icon.
		Intent intent = new Intent(this, CSplashScreen.class);
		intent.setAction(Intent.ACTION_MAIN);
		MyTools.installShortcut(this, intent, getResources().getString(
				R.string.app_name), R.drawable.icon);
		Toast.makeText(this, "桌面快捷方式已创建", Toast.LENGTH_LONG).show();
	}

    public void createProgressDialog(){
        mProgressDlg = new ProgressDialog(this);
        mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDlg.setMessage("正在更新数据，请稍候...");              
        mProgressDlg.setIndeterminate(false);
        mProgressDlg.setCancelable(true);                
        mProgressDlg.show();
    }
    
    public void stopProgressDialog(){
        if(mProgressDlg!=null){
            // Nulling the field makes later calls, such as repeated failure messages, do nothing.
            mProgressDlg.cancel();
            mProgressDlg = null; 
        }
    }
    
	/**
	 * This is reached only from onResume when the data has expired and "inAuto" is false;
	 * confirming runs the same refresh as automatic mode.
	 */
	private void confirUpdateWeather() {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("当前天气信息已过期，是否更新？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								weatherView.refreshWeather();
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Each go* method starts its screen and then sets the enter/exit animation;
	 * overridePendingTransition must follow startActivity to apply.
	 */
	public void goCityManagerActivity() {
		Intent intent = new Intent(this, CityManagerActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter, R.anim.exit);
	}

	public void goGuideActivity() {
		Intent intent = new Intent(this, MoreGuideActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter, R.anim.exit);
	}

	public void goCalendarActivity() {
		Intent intent = new Intent(this, CalendarActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter, R.anim.exit);
	}
	
	public void goConstellationActivity(){
		Intent intent = new Intent(this, ConstellationActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter, R.anim.exit);
	}

	public void goSettingsActivity() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter, R.anim.exit);
	}

	/**
	 * Created with the no-argument Handler constructor on the main thread, it handles messages on
	 * that thread, so it may touch views directly.
	 */
	private class MsgHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Codes: 2 fills the weather page, 3 adds the shortcut, and 1 reports a failed update
			// and closes the progress dialog; any other code is ignored.
			switch (msg.what) {
			case 2: // 加载界面内容
				System.out.println("2");
				weatherView.setContent();
				break;
			case 3: // 创建快捷方式
				addShortcut();
				break;
			case 1: // 更新失败
			    stopProgressDialog();
				Utility.showToast(MainActivity.this, "更新天气信息失败");
				break;
			default:
				break;
			}
		}
	}
}
