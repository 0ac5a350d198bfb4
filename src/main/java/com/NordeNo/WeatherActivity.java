/*
 * Shows the weather for one selected city at a time and lets the user swipe between the cities
 * held by CityWeatherManager, with a row of page dots marking the position. onResume pulls the
 * current city from the manager and init() paints its current conditions, a four-day outlook and
 * the daily index texts. refreshWeather starts UpdateWeatherAsyncTask, which downloads the city's
 * data, saves it as weather_<cityId>.xml, parses it back into the CityWeatherInfo and repaints.
 * Worker-thread failures and delayed layout work go through MsgHandler, so view changes happen on
 * the main thread. The same file also prompts for a home-screen shortcut and runs the app-version
 * check.
 */
package com.NordeNo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.NordeNo.data.CalendarInfo;
import com.NordeNo.data.CityWeatherInfo;
import com.NordeNo.data.CityWeatherManager;
import com.NordeNo.data.ExponentInfo;
import com.NordeNo.util.Utility;
import com.NordeNo.util.WeatherInfoUtil;
import com.mobclick.android.MobclickAgent;
import com.nono.IUpdateListener;
import com.nono.TheConnect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

public class WeatherActivity extends Activity
	implements View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener
{
	/**
	 * Minimum horizontal travel in pixels for onFling to count a swipe as a city change.
	 */
	private final int FLING_MIN_DISTANCE = 50;
	/**
	 * Minimum horizontal speed, in pixels per second as GestureDetector reports it, for a swipe to
	 * count; its sign is ignored.
	 */
	private final int FLING_MIN_VELOCITY = 50;
	/**
	 * Age in hours passed to CityWeatherManager.isExpired; older data makes init() show the
	 * expired label and onResume ask whether to refresh.
	 */
	private final int EXPIRED_HOURS = 10;
	private GestureDetector gestureDetector;
	private CityWeatherManager mCityWeatherManager;
	/**
	 * Created in onCreate on the main thread, so UpdateWeatherAsyncTask.doInBackground can post
	 * failure messages to it and have them run on the UI thread.
	 */
	private Handler mHandler = null;
	/**
	 * The city now on screen; onResume, onFling and refreshWeather read it, and onFling also
	 * writes it back to the manager as the current item.
	 */
	private CityWeatherInfo mCurCityWeatherInfo = null;
	private CalendarInfo mCalendarInfo = null;
	private ProgressDialog mProgressDlg = null;
	private TextView mUpdateTimeTextView;
	private ImageView mRecommendImgView;
	private ImageView mSwitchImgView;
	private ImageView mRefreshImgView;
	private TextView mCityNameTextView;
	/**
	 * Set by checkVersion before the request, so the async callback can tell a silent launch check
	 * from a manual one.
	 */
	private boolean mManualCheckVersion;
	
	public WeatherActivity(){}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weather_main);
		// The detector receives touches only through onTouchEvent below; this class is its gesture
		// listener.
		gestureDetector = new GestureDetector(this);
		mHandler = new MsgHandler();
		
		mUpdateTimeTextView = (TextView)findViewById(R.id.update_time);
		mRecommendImgView = (ImageView)findViewById(R.id.recommend_imgview);
		mRecommendImgView.setOnClickListener(this);
		mRecommendImgView.setOnTouchListener(this);
		mSwitchImgView = (ImageView)findViewById(R.id.add_city_manager);
		mRefreshImgView = (ImageView)findViewById(R.id.update_weather);
		LinearLayout managerLinearLayout = (LinearLayout)findViewById(R.id.manager_city_layout);
		managerLinearLayout.setOnTouchListener(this);
		managerLinearLayout.setOnClickListener(this);
		LinearLayout refreshLinearLayout = (LinearLayout)findViewById(R.id.update_weather_layout);
		refreshLinearLayout.setOnTouchListener(this);
		refreshLinearLayout.setOnClickListener(this);
		mCityNameTextView = (TextView)findViewById(R.id.textview_city_name);
		
		mCityWeatherManager = CityWeatherManager.getInstance(this);
		// The shortcut prompt is offered only while the manager holds exactly two entries, and
		// only until either button has stored shortcut=true; dismissing with back stores nothing,
		// so the prompt can return on a later launch.
		if (mCityWeatherManager.getSize() == 2)
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			boolean isAdd = pref.getBoolean("shortcut", false);
			if (isAdd == false)
			{
				confirmAddShortcut();
			}
		}
		// False makes this a silent check: only a found update (status 0) shows anything to the
		// user.
		checkVersion(false);
		
		// Message 2 is posted after one second so that weahter_zs_layout has been laid out and has
		// a real height when MsgHandler pins it.
		Message msg = new Message();
		msg.what = 2;
		mHandler.sendMessageDelayed(msg, 1000);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		MobclickAgent.onResume(this);
		
		mCityWeatherManager = CityWeatherManager.getInstance(this);
		// Reload stored cities only when the manager is empty, for example when the activity is
		// created again after the process was killed.
		if (mCityWeatherManager.getSize() <= 0)
		{
			mCityWeatherManager.loadCityWeather();
		}
		Utility.updateAppWidget(this);

		mCurCityWeatherInfo = mCityWeatherManager.getCurInfo();
		mCalendarInfo = CityWeatherManager.getInstance(this).mCurCalendarInfo;
		init();
		if (mCurCityWeatherInfo != null)
		{
			// An empty entry with a city assigned is fetched right away; an empty NOSET entry has
			// no city id to fetch, so it falls to the else branch and only updates the dots.
			if (mCurCityWeatherInfo.isEmpty() && mCurCityWeatherInfo.mStatus != CityWeatherInfo.STATUS.STATUS_NOSET)
			{
				refreshWeather();
			}
			else
			{
				int index = mCityWeatherManager.getInfoIndex(mCurCityWeatherInfo);
				selectPage(index);
				// Data older than EXPIRED_HOURS asks before refreshing instead of refreshing on
				// its own.
				if (mCityWeatherManager.isExpired(mCurCityWeatherInfo, EXPIRED_HOURS))
				{
					confirUpdateWeather();
				}
			}
		}
		else
		{
			selectPage(-1);
		}
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Both the cancel button and a back-press cancel just close the dialog; only the positive
	 * button calls refreshWeather.
	 */
	private void confirUpdateWeather()
	{
		AlertDialog dlg = new AlertDialog.Builder(this)
		.setTitle("提示")
		.setMessage("当前天气信息已过期，是否更新？")
		.setPositiveButton("确定", 
			new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
					refreshWeather();
				}

			}
		).setNegativeButton("取消",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}

			}
		).setOnCancelListener(
			new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					dialog.dismiss();
				}
			}
		).create();
		dlg.show();
	}
	
	/**
	 * Paints the whole screen from mCurCityWeatherInfo; the null case and the empty case hide the
	 * same four areas, so an unset city shows a blank page rather than the last city's data.
	 */
	private void init()
	{
		if (mCurCityWeatherInfo != null)
		{
			if (mCurCityWeatherInfo.isEmpty())
			{
				LinearLayout realtimeLayout = (LinearLayout) findViewById(R.id.realtime_weather_relativelayout);
				realtimeLayout.setVisibility(View.INVISIBLE);
				TextView publish = (TextView)findViewById(R.id.text_publish_time);
				publish.setVisibility(View.INVISIBLE);
				LinearLayout weatherLayout = (LinearLayout) findViewById(R.id.weahter_zs_layout);
				weatherLayout.setVisibility(View.INVISIBLE);
				mUpdateTimeTextView.setVisibility(View.INVISIBLE);
			}
			else
			{
				LinearLayout realtimeLayout = (LinearLayout) findViewById(R.id.realtime_weather_relativelayout);
				realtimeLayout.setVisibility(View.VISIBLE);
				TextView publish = (TextView)findViewById(R.id.text_publish_time);
				publish.setVisibility(View.VISIBLE);
				mCityNameTextView.setText(mCurCityWeatherInfo.mCityName);
				mUpdateTimeTextView.setVisibility(View.VISIBLE);
				// A stale entry shows a fixed expired label in place of its update time.
				if (mCityWeatherManager.isExpired(mCurCityWeatherInfo, EXPIRED_HOURS))
				{
					mUpdateTimeTextView.setText("信息已过期");
				}
				else
				{
					mUpdateTimeTextView.setText(mCityWeatherManager.getUpdateTime(mCurCityWeatherInfo)+"更新");
				}
				
				// Slot 0 of m_ForecastDayWeather is today; its null check guards both the realtime
				// block here and the index block further down.
				if (mCurCityWeatherInfo.m_ForecastDayWeather[0]!= null)
				{
					// The degree-Celsius sign is swapped for a plain degree sign, so a value such
					// as 25℃ is shown as 25°.
					String temp = mCurCityWeatherInfo.m_mRealTimeWeatherInfo.m_Temperature.replace('℃', '°');
					TextView tempTextView = (TextView)findViewById(R.id.text_realtime_temperature);
					tempTextView.setText(temp);
					
					TextView weTextView = (TextView)findViewById(R.id.text_weather_describle);
					weTextView.getPaint().setFakeBoldText(true);
					weTextView.setText(mCurCityWeatherInfo.m_ForecastDayWeather[0].mDayWeatherDescribe);

					TextView tempRangeTextView = (TextView)findViewById(R.id.text_temperature_range);
		            temp = mCurCityWeatherInfo.m_ForecastDayWeather[0].mTemperatureRange.replace('℃', '°');
		            temp += " ";
		            temp += mCurCityWeatherInfo.m_ForecastDayWeather[0].mWindDirection;
		            temp += mCurCityWeatherInfo.m_ForecastDayWeather[0].mWindPower;
		            tempRangeTextView.setText(temp);
		        
		        
		        	TextView dt = (TextView)findViewById(R.id.text_week);
		        	// Reads mCalendarInfo, which onResume takes from the manager's
		        	// mCurCalendarInfo; it is not refreshed when the user swipes to another city.
		        	dt.setText(mCalendarInfo.chinaCalendar+" "+mCurCityWeatherInfo.m_ForecastDayWeather[0].mWeekday);
		        	
		        	TextView pt = (TextView)findViewById(R.id.text_publish_time);
		        	// The first five characters of the publish date are dropped with substring(5);
		        	// without a publish date, the manager's update time is shown instead.
		        	if (mCurCityWeatherInfo.m_mRealTimeWeatherInfo.mPublishDate.length() > 0)
		        	{
		        		pt.setText("天气数据由专业气象台于" + mCurCityWeatherInfo.m_mRealTimeWeatherInfo.mPublishDate.substring(5) + "发布");
		        	}
		        	else
		        	{
		        		pt.setText("天气数据由专业气象台于" + mCityWeatherManager.getUpdateTime(mCurCityWeatherInfo) + "发布");
		        	}
		        	
				}
	            
	            LinearLayout layout = (LinearLayout)findViewById(R.id.weahter_zs_layout);
	            layout.setVisibility(View.VISIBLE);
	            
	            // Slots 1 to 4 fill the four outlook columns; each null slot leaves its column
	            // with whatever it held before, possibly another city's values.
	            if (mCurCityWeatherInfo.m_ForecastDayWeather[1] != null)
	            {
	            	ImageView imageview = (ImageView) findViewById(R.id.second_day_icon);
		            // The second argument 0 is passed the same way for all four outlook icons.
		            int iWeatherIcon = WeatherInfoUtil.getWeatherIcon(mCurCityWeatherInfo.m_ForecastDayWeather[1].mDayWeatherDescribe, 0);
		            imageview.setBackgroundResource(iWeatherIcon);

	            	TextView tv = (TextView) findViewById(R.id.second_day_text);
	            	tv.setText(mCurCityWeatherInfo.m_ForecastDayWeather[1].mWeekday);
					
					TextView high = (TextView) findViewById(R.id.second_day_high_temp);
					String str = String.valueOf(mCurCityWeatherInfo.m_ForecastDayWeather[1].mTemperatureHigh);
					str += "°";
					high.setText(str);
					
					TextView low = (TextView) findViewById(R.id.second_day_low_temp);
					str = String.valueOf(mCurCityWeatherInfo.m_ForecastDayWeather[1].mTemperatureLow);
					str += "°";
					low.setText(str);
					
					TextView weather = (TextView) findViewById(R.id.second_day_weather);
					weather.setText(mCurCityWeatherInfo.m_ForecastDayWeather[1].mDayWeatherDescribe);
	            }
	            
	            if (mCurCityWeatherInfo.m_ForecastDayWeather[2] != null)
	            {
	            	ImageView imageview = (ImageView) findViewById(R.id.third_day_icon);
		            int iWeatherIcon = WeatherInfoUtil.getWeatherIcon(mCurCityWeatherInfo.m_ForecastDayWeather[2].mDayWeatherDescribe, 0);
		            imageview.setBackgroundResource(iWeatherIcon);
	            	
	            	TextView tv = (TextView) findViewById(R.id.third_day_text);
	            	tv.setText(mCurCityWeatherInfo.m_ForecastDayWeather[2].mWeekday);
					
					TextView high = (TextView) findViewById(R.id.third_day_high_temp);
					String str = String.valueOf(mCurCityWeatherInfo.m_ForecastDayWeather[2].mTemperatureHigh);
					str += "°";
					high.setText(str);
					
					TextView low = (TextView) findViewById(R.id.third_day_low_temp);
					str = String.valueOf(mCurCityWeatherInfo.m_ForecastDayWeather[2].mTemperatureLow);
					str += "°";
					low.setText(str);
					
					TextView weather = (TextView) findViewById(R.id.third_day_weather);
					weather.setText(mCurCityWeatherInfo.m_ForecastDayWeather[2].mDayWeatherDescribe);
	            }
	            
	            if (mCurCityWeatherInfo.m_ForecastDayWeather[3] != null)
	            {
	            	ImageView imageview = (ImageView) findViewById(R.id.fourth_day_icon);
		            int iWeatherIcon = WeatherInfoUtil.getWeatherIcon(mCurCityWeatherInfo.m_ForecastDayWeather[3].mDayWeatherDescribe, 0);
		            imageview.setBackgroundResource(iWeatherIcon);
	            	
	            	TextView tv = (TextView) findViewById(R.id.fourth_day_text);
	            	tv.setText(mCurCityWeatherInfo.m_ForecastDayWeather[3].mWeekday);
					
					TextView high = (TextView) findViewById(R.id.fourth_day_high_temp);
					String str = String.valueOf(mCurCityWeatherInfo.m_ForecastDayWeather[3].mTemperatureHigh);
					str += "°";
					high.setText(str);
					
					TextView low = (TextView) findViewById(R.id.fourth_day_low_temp);
					str = String.valueOf(mCurCityWeatherInfo.m_ForecastDayWeather[3].mTemperatureLow);
					str += "°";
					low.setText(str);
					
					TextView weather = (TextView) findViewById(R.id.fourth_day_weather);
					weather.setText(mCurCityWeatherInfo.m_ForecastDayWeather[3].mDayWeatherDescribe);
	            }
	            
	            if (mCurCityWeatherInfo.m_ForecastDayWeather[4] != null)
	            {
	            	ImageView imageview = (ImageView) findViewById(R.id.fifth_day_icon);
		            int iWeatherIcon = WeatherInfoUtil.getWeatherIcon(mCurCityWeatherInfo.m_ForecastDayWeather[4].mDayWeatherDescribe, 0);
		            imageview.setBackgroundResource(iWeatherIcon);
	            	
	            	TextView tv = (TextView) findViewById(R.id.fifth_day_text);
	            	tv.setText(mCurCityWeatherInfo.m_ForecastDayWeather[4].mWeekday);
					
					TextView high = (TextView) findViewById(R.id.fifth_day_high_temp);
					String str = String.valueOf(mCurCityWeatherInfo.m_ForecastDayWeather[4].mTemperatureHigh);
					str += "°";
					high.setText(str);
					
					TextView low = (TextView) findViewById(R.id.fifth_day_low_temp);
					str = String.valueOf(mCurCityWeatherInfo.m_ForecastDayWeather[4].mTemperatureLow);
					str += "°";
					low.setText(str);
					
					TextView weather = (TextView) findViewById(R.id.fifth_day_weather);
					weather.setText(mCurCityWeatherInfo.m_ForecastDayWeather[4].mDayWeatherDescribe);
	            }
	            
	            // The index texts all come from today's ExponentInfo; the view ids and the field
	            // names do not always match, so check both before you move a field.
	            if (mCurCityWeatherInfo.m_ForecastDayWeather[0]!= null)
	            {
	            	ExponentInfo ei = mCurCityWeatherInfo.m_ForecastDayWeather[0].getExponentInfo();
	            	TextView tv = (TextView) findViewById(R.id.text_ziwaixian);
	            	tv.setText(ei.mZiWaiXian);
	            	
	            	tv = (TextView) findViewById(R.id.text_shushi);
	            	tv.setText(ei.mShuShiDu);
	            	
	            	tv = (TextView) findViewById(R.id.text_liangshai);
	            	tv.setText(ei.mFangShai);
	            	
	            	tv = (TextView) findViewById(R.id.text_chuanyi);
	            	tv.setText(ei.mChuanYi);
	            	
	            	tv = (TextView) findViewById(R.id.text_xiche);
	            	tv.setText(ei.mXiChe);
	            	
	            	tv = (TextView) findViewById(R.id.text_ganmao);
	            	tv.setText(ei.mGanMao);
	            	
	            	tv = (TextView) findViewById(R.id.text_lvyou);
	            	tv.setText(ei.mLuXing);
	            	
	            	tv = (TextView) findViewById(R.id.text_chenlian);
	            	tv.setText(ei.mChenLian);
	            	
	            	tv = (TextView) findViewById(R.id.text_yundong);
	            	tv.setText(ei.mYunDong);
	            	
	            	tv = (TextView) findViewById(R.id.text_yuehui);
	            	tv.setText(ei.mYueHui);
	            	
	            	tv = (TextView) findViewById(R.id.text_dasan);
	            	tv.setText(ei.mYuSan);
	            	
	            	tv = (TextView)findViewById(R.id.text_gouwu);
	            	tv.setText(ei.mGuangJie);
	            }
			}
		}
		else
		{
			LinearLayout realtimeLayout = (LinearLayout) findViewById(R.id.realtime_weather_relativelayout);
			realtimeLayout.setVisibility(View.INVISIBLE);
			TextView publish = (TextView)findViewById(R.id.text_publish_time);
			publish.setVisibility(View.INVISIBLE);
			LinearLayout weatherLayout = (LinearLayout) findViewById(R.id.weahter_zs_layout);
			weatherLayout.setVisibility(View.INVISIBLE);
			mUpdateTimeTextView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Nine dot views, so the dots can show at most nine cities and selectPage lights indices 0 to
	 * 8.
	 */
	private int PageId[] = {R.id.page1, R.id.page2, R.id.page3, R.id.page4, R.id.page5, R.id.page6, R.id.page7, R.id.page8, R.id.page9};
	/**
	 * Draws the page dots for a list of getSize() entries with index as the lit dot; an index of
	 * -1 or any value above 8 leaves every dot dark.
	 */
	private void selectPage(int index)
	{
		int count = mCityWeatherManager.getSize();
		CityWeatherInfo manualCityInfo = mCityWeatherManager.getItem(count-1);
		int showCount;
		// The trailing entry is not counted as a page while no city is set for it
		if (manualCityInfo.mStatus == CityWeatherInfo.STATUS.STATUS_NOSET)
		{
			// Example: four entries whose last is NOSET give showCount 3, so dots 1 to 3 show and
			// dots 4 to 9 are GONE.
			showCount = count - 1;
		}
		else
		{
			showCount = count;
		}
		// With one visible city or none, the whole dot bar is hidden and no dot is drawn.
		if (showCount > 1)
		{
			ImageView iv;
			for (int i = 0; i < PageId.length; ++i)
			{
				iv = (ImageView)findViewById(PageId[i]);
				if (i < showCount || i >= PageId.length)
				{
					iv.setVisibility(View.VISIBLE);
				}
				else
				{
					iv.setVisibility(View.GONE);
				}
				// Every dot is first reset to dark, so the one lit by the switch below is the only
				// light one.
				iv.setImageResource(R.drawable.current_page_dark);
			}
			switch (index)
			{
			case 0:
				iv = (ImageView)findViewById(R.id.page1);
				iv.setImageResource(R.drawable.current_page_light);
				break;
			case 1:
				iv = (ImageView)findViewById(R.id.page2);
				iv.setImageResource(R.drawable.current_page_light);
				break;
			case 2:
				iv = (ImageView)findViewById(R.id.page3);
				iv.setImageResource(R.drawable.current_page_light);
				break;
			case 3:
				iv = (ImageView)findViewById(R.id.page4);
				iv.setImageResource(R.drawable.current_page_light);
				break;
			case 4:
				iv = (ImageView)findViewById(R.id.page5);
				iv.setImageResource(R.drawable.current_page_light);
				break;
			case 5:
				iv = (ImageView)findViewById(R.id.page6);
				iv.setImageResource(R.drawable.current_page_light);
				break;
			case 6:
				iv = (ImageView)findViewById(R.id.page7);
				iv.setImageResource(R.drawable.current_page_light);
				break;
			case 7:
				iv = (ImageView)findViewById(R.id.page8);
				iv.setImageResource(R.drawable.current_page_light);
				break;
			case 8:
				iv = (ImageView)findViewById(R.id.page9);
				iv.setImageResource(R.drawable.current_page_light);
				break;
			default:
				break;
			}
		}
		else
		{
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.page_layout);
			layout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
			// Each action is listed under both the layout id and its inner image id, so it runs
			// whichever of the two views delivers the click.
			case R.id.update_weather_layout:
			case R.id.update_weather:
				refreshWeather();
				break;
			case R.id.manager_city_layout:
			case R.id.add_city_manager:
				// goCityManagerActivity finishes this activity, so this screen is rebuilt through
				// onCreate when the user comes back.
				goCityManagerActivity();
				break;
			case R.id.recommend_imgview:
				TheConnect conect = TheConnect.getInstance(this.getApplicationContext());
				conect.showAppOffers(this,false);
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onDown(MotionEvent e) 
	{
		// Returning true on the down event keeps GestureDetector tracking the gesture; without it
		// onFling would never be reported.
		return true;
	}


	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) 
	{
		// The start point minus the end point being positive means a leftward swipe, which moves
		// to the next city: from x=300 to x=220 is 80 > 50, so it advances if the speed is also
		// over 50.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) 
		{
			mCurCityWeatherInfo = mCityWeatherManager.getNextItem(mCurCityWeatherInfo);
			// The new city is stored in the manager too, so onResume and the widget show the same
			// city later.
			mCityWeatherManager.setCurInfo(mCurCityWeatherInfo);
			init();
			int index = mCityWeatherManager.getInfoIndex(mCurCityWeatherInfo);
			selectPage(index);
		} 
		else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) 
		{
			mCurCityWeatherInfo = mCityWeatherManager.getPrevItem(mCurCityWeatherInfo);
			mCityWeatherManager.setCurInfo(mCurCityWeatherInfo);
			init();
			int index = mCityWeatherManager.getInfoIndex(mCurCityWeatherInfo);
			selectPage(index);
		}

		return false;
	}


	@Override
	public void onLongPress(MotionEvent e) 
	{
	}


	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) 
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) 
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Only touches that reach the activity itself go to the detector; views with their own
		// handlers may consume them first.
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Swaps the pressed and normal images of the three buttons on down and up; a gesture that ends
	 * in a cancel keeps the pressed image.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN) 
		{
			LinearLayout managerLinearLayout = (LinearLayout)findViewById(R.id.manager_city_layout);
			if (v.equals(managerLinearLayout))
			{
				mSwitchImgView.setImageResource(R.drawable.mamager_city_press);
			}
			else 
			{
				LinearLayout refreshLinearLayout = (LinearLayout)findViewById(R.id.update_weather_layout);
				if (v.equals(refreshLinearLayout))
				{
					mRefreshImgView.setImageResource(R.drawable.update_press);
				}
				else 
				{
					ImageView recommendImageView = (ImageView)findViewById(R.id.recommend_imgview);
					if (v.equals(recommendImageView))
					{
						mRecommendImgView.setImageResource(R.drawable.recommend_normal_press);
					}
				}
			}
		} 
		else if (event.getAction() == MotionEvent.ACTION_UP) 
		{
			LinearLayout managerLinearLayout = (LinearLayout)findViewById(R.id.manager_city_layout);
			if (v.equals(managerLinearLayout))
			{
				mSwitchImgView.setImageResource(R.drawable.mamager_city);
			}
			else 
			{
				LinearLayout refreshLinearLayout = (LinearLayout)findViewById(R.id.update_weather_layout);
				if (v.equals(refreshLinearLayout))
				{
					mRefreshImgView.setImageResource(R.drawable.update);
				}
				else 
				{
					ImageView recommendImageView = (ImageView)findViewById(R.id.recommend_imgview);
					if (v.equals(recommendImageView))
					{
						mRecommendImgView.setImageResource(R.drawable.recommend_normal);
					}
				}
			}
		}
		// Returning false lets the view go on to handle the touch, so its OnClickListener still
		// fires after the image swap.
		return false;
	}

	/**
	 * Passes the caller name in the activityname extra, then finishes this screen so Back does not
	 * return to it.
	 */
	private void goAddCityActivity()
	{
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this,AddCityActivity.class);
		bundle.putString("activityname", "WeatherActivity");
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.enter, R.anim.exit);
		finish();
	}

	private void goCityManagerActivity()
	{
		Intent intent = new Intent(this,CityManagerActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter, R.anim.exit);
		finish();
	}

	/**
	 * Does nothing when there is no current city; without a network it shows a toast and starts no
	 * download.
	 */
	private void refreshWeather()
	{
		if (mCurCityWeatherInfo != null)
		{
			if (Utility.isNetworkAvailable(this))
			{
				createProgressDialog();
				String url = "http://weather-service.example/xml/weather/weather_and.jsp?cid=" + mCurCityWeatherInfo.mCityId;

				// The task takes the city at this moment, so a swipe during the download still
				// saves the result to the city that asked for it.
				UpdateWeatherAsyncTask task = new UpdateWeatherAsyncTask(mCurCityWeatherInfo);
				task.execute(url);
			}
			else
			{
				Utility.showToast(this, "网络不可用");
			}
		}
	}

	private void createProgressDialog()
	{
		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDlg.setMessage("正在更新数据，请稍候...");
		mProgressDlg.setIndeterminate(false);
		// The user can cancel the spinner, but the download keeps running and onPostExecute still
		// saves the file and repaints.
		mProgressDlg.setCancelable(true);
		mProgressDlg.show();
	}

	/**
	 * Nulling the field makes repeated calls harmless; the version callback, the failure message
	 * and onPostExecute can each call it.
	 */
	private void stopProgressDialog()
	{
		if (mProgressDlg != null)
		{
			mProgressDlg.cancel();
			mProgressDlg = null;
		}
	}

	/**
	 * Message codes: 1 closes the spinner and reports a failed update, 2 finishes the index-area
	 * layout after the first draw, and 3 adds the home-screen shortcut.
	 */
	private class MsgHandler extends Handler 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case 1:	
					stopProgressDialog();
					Utility.showToast(WeatherActivity.this, "更新天气信息失败");
					break;
				case 2:
					// Fix the index area's height at its current size, then reveal the remaining rows
					LinearLayout layout = (LinearLayout)findViewById(R.id.weahter_zs_layout);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)layout.getLayoutParams();
					// Pinning the height to the measured size keeps the container from growing
					// when the extra rows below are made visible.
					lp.height = layout.getHeight();
					layout.setLayoutParams(lp);
					
					layout = (LinearLayout)findViewById(R.id.second_line_zs);
					layout.setVisibility(View.VISIBLE);
					
					layout = (LinearLayout)findViewById(R.id.third_line_zs);
					layout.setVisibility(View.VISIBLE);

					ImageView imageView = (ImageView)findViewById(R.id.second_divider);
					imageView.setVisibility(View.VISIBLE);
					imageView = (ImageView)findViewById(R.id.third_divider);
					imageView.setVisibility(View.VISIBLE);
					break;
				case 3:
					addShortcut();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Both buttons store shortcut=true so onCreate does not ask again; only the positive button
	 * actually adds the shortcut.
	 */
	private void confirmAddShortcut()
	{
		AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle("提示")
			.setMessage("是否在桌面上创建快捷方式？")
			.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						addShortcut();
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WeatherActivity.this);
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean("shortcut", true);
						editor.commit();
					}
				}
			).setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WeatherActivity.this);
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean("shortcut", true);
						editor.commit();
					}
				}
			).setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				}
			).create();
		dlg.show();
	}

	/**
	 * Status codes handled by the callback: 0 means an update is available and always shows the
	 * update dialog; 1, 2 and 3 (no new version, network failure, check failure) close the spinner
	 * and toast only on a manual check.
	 */
	private void checkVersion(boolean manual)
	{
		mManualCheckVersion = manual;
		TheConnect conect = TheConnect.getInstance(this.getApplicationContext());
		conect.update(this,new IUpdateListener(){
			@Override
			public void onUpdateReturned(int updateStatusCode) {
				switch (updateStatusCode) {
					case 0:
						stopProgressDialog();
						TheConnect conect = TheConnect.getInstance(WeatherActivity.this.getApplicationContext());
						conect.showUpdateDialog(WeatherActivity.this);
						break;
					case 1:
						if (mManualCheckVersion)
						{
							stopProgressDialog();
							Utility.showToast(WeatherActivity.this, "没有新版本");
						}
						break;
					case 2:
						if (mManualCheckVersion)
						{
							stopProgressDialog();
							Utility.showToast(WeatherActivity.this, "连接网络失败,请重试");
						}
						break;
					case 3:
						if (mManualCheckVersion)
						{
							stopProgressDialog();
							Utility.showToast(WeatherActivity.this, "检测更新失败");
						}
						break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * Broadcasts the launcher's install-shortcut intent for the splash-screen component, using the
	 * app icon.
	 */
	public void addShortcut()
	{
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, " ET天气");
		// Asks the launcher not to place a second copy when a shortcut with this name already
		// exists.
		shortcut.putExtra("duplicate", false);
		ComponentName comp = new ComponentName(this.getPackageName(), CSplashScreen.class.getName());
		Intent componentIntent = new Intent(Intent.ACTION_MAIN).setComponent(comp);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, componentIntent);
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
		sendBroadcast(shortcut);
	}

	/**
	 * Downloads one city's weather on a worker thread and on the main thread writes it to
	 * weather_<cityId>.xml, then reloads and repaints from that file.
	 */
	public class UpdateWeatherAsyncTask extends AsyncTask<String, Integer, String> 
	{
		/**
		 * Set in doInBackground; the proxy branch and the direct branch both store into it.
		 */
		URLConnection conn = null;
		
		public UpdateWeatherAsyncTask(CityWeatherInfo info)
		{
			mCurInfo = info;
		}
		
		CityWeatherInfo mCurInfo = null;

		@Override
		protected String doInBackground(String... params) 
		{
			String content = null;
			try 
			{
				URL url = new URL(params[0]);
				// On a CMWAP connection the request goes through the system's default HTTP proxy
				// host and port; any other network connects directly.
				if (Utility.isCmwap(WeatherActivity.this))
				{
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
					conn = url.openConnection(proxy);
				}
				else
				{	
					conn = url.openConnection();
				}
				
				if (conn != null)
				{
					// Only the connect timeout is set here, to 10 seconds.
					conn.setConnectTimeout(10000);
					InputStreamReader isr = new InputStreamReader(conn.getInputStream());
					BufferedReader rd = new BufferedReader(isr);
					// Only the first line of the response is read, so the service is expected to
					// return the whole XML on one line; later lines are dropped.
					content = rd.readLine();
					rd.close();
					// An empty body or a blank first line is a failed refresh too.
					if (content == null || content.trim().length() == 0)
					{
						throw new IOException("empty response");
					}
				}
			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
				// The failure is reported through mHandler because toasts and dialog changes must
				// run on the main thread; the result reaching onPostExecute is null or blank, so
				// it skips the save.
				Message msg = new Message();
				msg.what = 1;
				mHandler.sendMessageDelayed(msg, 100);
			}
			return content;        	
		}

		@Override
		protected void onPostExecute(String result) 
		{
			// A failed download returns here. doInBackground has already posted message 1, which
			// closes the spinner and reports the failure.
			if ((result == null) || (result.trim().length() == 0) || mCurInfo == null)
			{
				return;
			}

			String cityid = mCurInfo.mCityId;
			// The same FILE_PATH/weather_<cityId>.xml naming is used here to write and below to
			// read back, so the parsed data is exactly what was just saved.
			String filename = CityWeatherManager.FILE_PATH + "/weather_" + cityid + ".xml";
			File file = new File(filename);
			if (file != null)
			{
				try (FileOutputStream fos = new FileOutputStream(filename))
				{
					// getBytes() uses the platform default charset, so the saved bytes match what
					// InputStreamReader decoded only when the response fits that charset.
					fos.write(result.getBytes());
				} 
				catch (Exception e) 
				{
					// A write failure posts the failure message, but the steps below still run and
					// parse whatever the file then holds.
					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessageDelayed(msg, 100);
				}

				// After parsing, the screen is repainted from mCurCityWeatherInfo rather than
				// mCurInfo, so a user who swiped away sees the city now on screen while the saved
				// data goes to the requesting city.
				mCurInfo.readXML(Utility.openXML(filename));
				init();
				int index = CityWeatherManager.getInstance(WeatherActivity.this).getInfoIndex(mCurInfo);
				selectPage(index);
				stopProgressDialog();
				// The home-screen widget is redrawn last so it picks up the newly parsed data.
				Utility.updateAppWidget(WeatherActivity.this);
			}
		}
	}
}
