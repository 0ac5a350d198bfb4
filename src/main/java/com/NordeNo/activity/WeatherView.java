/*
 * Wraps an already inflated screen of a MainActivity and shows the current city's weather from the
 * static MainActivity.mCurCityWeatherInfo. The constructor looks up the widgets and registers this
 * object as their click and touch listener. init() fills today's block, up to four further
 * forecast days and the exponent texts, and hides the sections when there is no data.
 * refreshWeather() starts UpdateWeatherAsyncTask, which downloads one line of XML, saves it as
 * weather_<cityid>.xml, reloads the city info from that file and calls init() again. Failures post
 * a message with what = 1 to the supplied handler after 100 ms.
 */
package com.NordeNo.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.NordeNo.R;
import com.NordeNo.data.CityWeatherInfo;
import com.NordeNo.data.CityWeatherManager;
import com.NordeNo.data.ExponentInfo;
import com.NordeNo.tools.LauarUtil;
import com.NordeNo.util.Utility;
import com.NordeNo.util.WeatherInfoUtil;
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
import java.util.Calendar;

//定义 整个activity的VIEW
public class WeatherView implements android.view.View.OnClickListener, View.OnTouchListener 
{    
	/**
	 * Root of every findViewById lookup in this class, so it must contain all ids used by
	 * setupViews and init.
	 */
	private View view = null;
	/**
	 * Cast to MainActivity in onClick, refreshWeather and onPostExecute, so the Activity passed in
	 * must be a MainActivity.
	 */
	private Activity activity = null;
	
	private TextView mCityNameTextView;
	public  ImageView mRecommendImgView;
	private TextView mUpdateTimeTextView;
	private ImageView mRefreshImgView; 
	private LinearLayout ll_zhishuLayout;
	
	/**
	 * Gets a what = 1 message, delayed 100 ms, when the download or the file write fails; what it
	 * does with it is up to its owner.
	 */
	private Handler mHandler;
	private TextView more_guide;//点击跳转到更多指数
	//构造函数
	public WeatherView(Activity act,View v,Handler handler) 
	{       
		view = v;  
		activity = act;
		mHandler = handler;
		// Runs after view is assigned because every lookup in setupViews goes through it.
		setupViews();
	} 
	
	private void setupViews()
	{	
		mRecommendImgView = (ImageView)view.findViewById(R.id.recommend_imgview);
		mRecommendImgView.setOnClickListener(this);
		
		mUpdateTimeTextView = (TextView)view.findViewById(R.id.update_time);
		
		mCityNameTextView = (TextView)view.findViewById(R.id.textview_city_name);
		mCityNameTextView.setOnClickListener(this);
		
		mRefreshImgView = (ImageView)view.findViewById(R.id.update_weather); 
		
		 ll_zhishuLayout =(LinearLayout)view.findViewById(R.id.ll_zhishu);
		 ll_zhishuLayout.setOnClickListener(this);//点击 跳转到  指数 热点 界面
		
		 more_guide=(TextView)view.findViewById(R.id.more_guide);
		 more_guide.setOnClickListener(this);//点击跳转到更多指数
		 
		 RelativeLayout   mUpdateLayou =(RelativeLayout)view.findViewById(R.id.update_weather_layout);
		 // The same layout gets both listeners: onTouch swaps the refresh image and returns false,
		 // so the click is still delivered and starts refreshWeather.
		 mUpdateLayou.setOnTouchListener(this);
		 mUpdateLayou.setOnClickListener(this);
	} 
	
	//向view写入数据
	public void init()
	{
		// Three outcomes: null info or empty info hides the realtime block, publish time, forecast
		// block and update label and returns; otherwise the realtime block and publish time are
		// made visible and the code below fills them.
		if(MainActivity.mCurCityWeatherInfo != null)
		{
			if(MainActivity.mCurCityWeatherInfo.isEmpty())
			{
				LinearLayout realtimeLayout = (LinearLayout)view.findViewById(R.id.realtime_weather_relativelayout);//实时天气 父视图
				realtimeLayout.setVisibility(View.INVISIBLE);
				
				TextView pubTime = (TextView)view.findViewById(R.id.text_publish_time);
				pubTime.setVisibility(View.INVISIBLE);
				
				LinearLayout weekLayout = (LinearLayout)view.findViewById(R.id.weahter_zs_layout);//多日天气 父视图
				weekLayout.setVisibility(View.INVISIBLE);
				
				mUpdateTimeTextView.setVisibility(View.INVISIBLE);
				return;
			}
			else
			{// 显示天气数据 
				
				LinearLayout realtimeLayout = (LinearLayout)view.findViewById(R.id.realtime_weather_relativelayout);//实时天气 父视图
				realtimeLayout.setVisibility(View.VISIBLE);
				
				TextView pubTime = (TextView)view.findViewById(R.id.text_publish_time);
				pubTime.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			LinearLayout realtimeLayout = (LinearLayout)view.findViewById(R.id.realtime_weather_relativelayout);//实时天气 父视图
			realtimeLayout.setVisibility(View.INVISIBLE);
			
			TextView pubTime = (TextView)view.findViewById(R.id.text_publish_time);
			pubTime.setVisibility(View.INVISIBLE);
			
			LinearLayout weekLayout = (LinearLayout)view.findViewById(R.id.weahter_zs_layout);//多日天气 父视图
			weekLayout.setVisibility(View.INVISIBLE);
			
			mUpdateTimeTextView.setVisibility(View.INVISIBLE);
			return;
		}

		// Reached only with non-null, non-empty info.
		mCityNameTextView.setText(MainActivity.mCurCityWeatherInfo.mCityName);//显示 城市名称
		mUpdateTimeTextView.setVisibility(View.VISIBLE);
		
		// With EXPIRED_HOURS as the limit, stale data shows "信息已过期" instead of the update time
		// followed by "更新".
		if( MainActivity.mCityWeatherManager.isExpired(MainActivity.mCurCityWeatherInfo, MainActivity.EXPIRED_HOURS) )     //isExpired():提示信息是否过期 如果过期 setText("信息已过期");
		{
			mUpdateTimeTextView.setText("信息已过期");
		}
		else//提示信息没过期 显示更新时间
		{
			mUpdateTimeTextView.setText(MainActivity.mCityWeatherManager.getUpdateTime(MainActivity.mCurCityWeatherInfo)+"更新");
		}
		
		// Slot 0 is the first forecast day; realtime temperature, description, range, date line
		// and publish time are filled only when it exists.
		if(MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[0] != null)
		{// 显示 温度 等信息
			String str;

			// Shortens the unit sign, e.g. "25℃" becomes "25°".
			str = MainActivity.mCurCityWeatherInfo.m_mRealTimeWeatherInfo.m_Temperature.replace("℃", "°");//括号内是实时气温
			TextView txtView = (TextView)view.findViewById(R.id.text_realtime_temperature);//实时温度
			// Only a screen of exactly 800 by 1280 gets the 90 text size; every other size keeps
			// the layout's size.
			if(BaseActivity.width == 800 && BaseActivity.height == 1280)
				txtView.setTextSize(90f);
			txtView.setText(str);
			
			txtView = (TextView)view.findViewById(R.id.text_weather_describle);//当前天气 如"晴"
			txtView.getPaint().setFakeBoldText(true);
			txtView.setText(MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[0].mDayWeatherDescribe);
			
			txtView = (TextView)view.findViewById(R.id.text_temperature_range);//气温范围
			// Same unit replacement, then a space, then wind direction and wind power joined with
			// no separator between them.
			str = MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[0].mTemperatureRange.replace("℃", "°");
			str += " ";
			str += MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[0].mWindDirection;//添加 风向 
			str += MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[0].mWindPower;//添加风力
	
			txtView.setText(str);
		
			txtView = (TextView)view.findViewById(R.id.text_week);//农历日期+星期
			// The lunar date comes from the device clock at display time, not from the forecast
			// data, while the weekday comes from slot 0.
			txtView.setText(LauarUtil.getLauar(Calendar.getInstance()) + " " +
					MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[0].mWeekday);
			
			 txtView = (TextView)view.findViewById(R.id.text_publish_time);//发布时间 文本框
			// substring(5) drops the first five characters, so a non-empty publish date is
			// expected to have at least five; an empty one falls back to the manager's update
			// time.
			if( MainActivity.mCurCityWeatherInfo.m_mRealTimeWeatherInfo.mPublishDate.length() > 0 )        
			{
				txtView.setText("天气数据由专业气象台于"+
						MainActivity.mCurCityWeatherInfo.m_mRealTimeWeatherInfo.mPublishDate.substring(5)
						+"发布");
			}			
			else
			{
				txtView.setText("天气数据由专业气象台于"+
						MainActivity.mCityWeatherManager.getUpdateTime (MainActivity.mCurCityWeatherInfo)
						+"发布");
			}
		}
		
		// Shown again here because the empty-data branch above may have hidden it on an earlier
		// call.
		LinearLayout weekLayout = (LinearLayout)view.findViewById(R.id.weahter_zs_layout);//多日天气 父视图
		weekLayout.setVisibility(View.VISIBLE);
		//第二天
	    if(MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[1] != null)
	    {
	    	// Slots 1 to 4 fill the second to fifth day columns; a null slot leaves whatever that
	    	// column showed before untouched.
	    	ImageView imgView = (ImageView)view.findViewById(R.id.second_day_icon);//第二天 天气图标
	        imgView.setBackgroundResource( 
	        		WeatherInfoUtil.getWeatherIcon(MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[1].mDayWeatherDescribe,
	        		0));
	        TextView txtView = (TextView)view.findViewById(R.id.second_day_text);//第二天 星期
	        txtView.setText( MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[1].mWeekday);
	        txtView = (TextView)view.findViewById(R.id.second_day_high_temp);//第二天最高气温
	        // High and low go through String.valueOf and get "°" appended, so a high of 30 shows
	        // as "30°".
	        String str =String.valueOf(MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[1].mTemperatureHigh);
	        str = str + "°";
	        txtView.setText(str);
	        txtView = (TextView)view.findViewById(R.id.second_day_low_temp);//第二天最低气温
	        str =String.valueOf(MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[1].mTemperatureLow);
	        str = str + "°";
	        txtView.setText(str);
	        txtView = (TextView)view.findViewById(R.id.second_day_weather);//第二天天气 如 ”阴—晴”
	        txtView.setText( MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[1].mDayWeatherDescribe);

	    }
	  //第三天
	    if(MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[2] != null)
	    {
	    	ImageView imgView = (ImageView)view.findViewById(R.id.third_day_icon);//天气图标
	        imgView.setBackgroundResource( 
	        		WeatherInfoUtil.getWeatherIcon(MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[2].mDayWeatherDescribe,
	        		0));

	        TextView txtView = (TextView)view.findViewById(R.id.third_day_text);//星期
	        txtView.setText( MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[2].mWeekday);

	        txtView = (TextView)view.findViewById(R.id.third_day_high_temp);//最高气温
	        String str =String.valueOf(MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[2].mTemperatureHigh);
	        str = str + "°";
	        txtView.setText(str);
	        txtView = (TextView)view.findViewById(R.id.third_day_low_temp);
	        str =String.valueOf(MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[2].mTemperatureLow);
	        str = str + "°";
	        txtView.setText(str);

	        txtView = (TextView)view.findViewById(R.id.third_day_weather);//天气
	        txtView.setText( MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[2].mDayWeatherDescribe);
	    }
	  //第四天
	    if(MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[3] != null)
	    {
	    	ImageView imgView = (ImageView)view.findViewById(R.id.fourth_day_icon);
	        imgView.setBackgroundResource( 
	        		WeatherInfoUtil.getWeatherIcon(MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[3].mDayWeatherDescribe,
	        		0));
	        TextView txtView = (TextView)view.findViewById(R.id.fourth_day_text);//星期
	        txtView.setText( MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[3].mWeekday);

	        txtView = (TextView)view.findViewById(R.id.fourth_day_high_temp);//最高气温
	        String str =String.valueOf(MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[3].mTemperatureHigh);
	        str = str + "°";
	        txtView.setText(str);
	        txtView = (TextView)view.findViewById(R.id.fourth_day_low_temp);
	        str =String.valueOf(MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[3].mTemperatureLow);
	        str = str + "°";
	        txtView.setText(str);
	        txtView = (TextView)view.findViewById(R.id.fourth_day_weather);//天气
	        txtView.setText( MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[3].mDayWeatherDescribe);
	    }
	  //第五天
	    if(MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[4] != null)
	    {
	    	// Index 4 is read here, so m_ForecastDayWeather must have at least five elements.
	    	ImageView imgView = (ImageView)view.findViewById(R.id.fifth_day_icon);
	        imgView.setBackgroundResource( 
	        		WeatherInfoUtil.getWeatherIcon(MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[4].mDayWeatherDescribe,
	        		0));
	        TextView txtView = (TextView)view.findViewById(R.id.fifth_day_text);//星期
	        txtView.setText( MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[4].mWeekday);

	        txtView = (TextView)view.findViewById(R.id.fifth_day_high_temp);//最高气温
	        String str =String.valueOf(MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[4].mTemperatureHigh);
	        str = str + "°";
	        txtView.setText(str);
	        txtView = (TextView)view.findViewById(R.id.fifth_day_low_temp);
	        str =String.valueOf(MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[4].mTemperatureLow);
	        str = str + "°";
	        txtView.setText(str);
	        txtView = (TextView)view.findViewById(R.id.fifth_day_weather);//天气
	        txtView.setText( MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[4].mDayWeatherDescribe);
		}
	    
	    // Exponent texts come from slot 0's ExponentInfo.
	    if(MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[0] != null)//详细到第一天
	    {//指 数 视图 
	    	ExponentInfo exponentInfo = MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[0].getExponentInfo();
	    	TextView txtview_UV = ((TextView)view.findViewById(R.id.text_ziwaixian));//紫外线文本
	    	txtview_UV.setText(exponentInfo.mZiWaiXian);//显示指数信息
	    	TextView txtview_comfort = ((TextView)view.findViewById(R.id.text_shushi));//舒适度
	    	txtview_comfort.setText(exponentInfo.mShuShiDu);
	    	TextView txtview_wear = ((TextView)view.findViewById(R.id.text_chuanyi));//穿衣
	    	txtview_wear.setText(exponentInfo.mChuanYi);
	    	TextView txtview_flu = ((TextView)view.findViewById(R.id.text_ganmao));//感冒
	    	// Only the cold text has a default: an empty string shows "适中"; the other three are
	    	// shown as they are.
	    	txtview_flu.setText(exponentInfo.mGanMao.equals("")?"适中":exponentInfo.mGanMao);
	    }//end if
	}
	
	/**
	 * Pins the forecast block's height to its current measured height; getHeight() is 0 before the
	 * first layout pass, so calling this earlier fixes the height at 0.
	 */
	public void setContent()
	{//获取 多日天气 的父布局
		LinearLayout weekLayout = (LinearLayout)view.findViewById(R.id.weahter_zs_layout);
		LinearLayout.LayoutParams weekLayoutParams = (LinearLayout.LayoutParams)weekLayout.getLayoutParams();//多日天气 父布局参数设定
		weekLayoutParams.height = weekLayout.getHeight();//将当前高度固定为布局高度
		weekLayout.setLayoutParams(weekLayoutParams);
	}
	
	//刷新天气状态
	public void refreshWeather()
	{
		// Does nothing without a current city; without network it only shows a toast.
		if( MainActivity.mCurCityWeatherInfo != null )
		{ 
			boolean bAvailable = Utility.isNetworkAvailable(activity);//能否 连上網絡
			if( bAvailable )
			{
				((MainActivity) activity).createProgressDialog();
				// The city id is passed as the cid query parameter.
				String url = "http://weather.example/xml/weather/weather_and.jsp?" +
						"cid=" + MainActivity.mCurCityWeatherInfo.mCityId;
				// The task keeps the info object captured now, so it writes into that object even
				// if the current city changes during the download.
				UpdateWeatherAsyncTask updateWeatherAsyncTask = 
						new UpdateWeatherAsyncTask(MainActivity.mCurCityWeatherInfo);
				updateWeatherAsyncTask.execute(url);
			}
			else
			{
				Utility.showToast(activity, "网络不可用");
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Shows the pressed image on down and the normal image on up; returning false lets the
		// click still reach onClick.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if( v.equals( view.findViewById(R.id.update_weather_layout)) )
			{
				mRefreshImgView.setImageResource(R.drawable.update_press);
			}
		}else if(event.getAction() == MotionEvent.ACTION_UP)
		{
			if( v.equals( view.findViewById(R.id.update_weather_layout)) )
			{
				mRefreshImgView.setImageResource(R.drawable.update);
			}
		}return false;
	}
	@Override
	public void onClick(View v) {
		// The city name opens city management, the refresh layout or image refreshes, the
		// recommend image calls TheConnect, and the exponent layout or "more" text opens the guide
		// screen.
		switch(v.getId())
		{// 切换城市
		case R.id.textview_city_name://跳到 城市管理
			((MainActivity) activity).goCityManagerActivity();
			break;
			
		case R.id.update_weather_layout:
		case R.id.update_weather:
			refreshWeather();
			break;
			
		case R.id.recommend_imgview:// 点击后显示软件墙  
			TheConnect.getInstance(activity.getApplicationContext()).showAppOffers(activity, false);
			break;
			
		case R.id.ll_zhishu:////跳转到 指数 详情界面
		case R.id.more_guide :
			((MainActivity)activity).goGuideActivity();
			break;
		}
	}
	
	/**
	 * doInBackground runs off the UI thread and only fetches text; onPostExecute runs on the UI
	 * thread and does the file write, reload and redraw.
	 */
	public class UpdateWeatherAsyncTask extends AsyncTask<String, Integer, String>
	{
	       /**
	        * Kept as a field so both branches below can assign it before the shared timeout and
	        * read code.
	        */
	       URLConnection conn = null; 
	       CityWeatherInfo mCurInfo = null;
	       public UpdateWeatherAsyncTask(CityWeatherInfo input)
	       {
	    	   mCurInfo = input;
	       }
	       
			@Override
			protected String doInBackground(String... params) 
			{
				String strXML = null;
				try 
				{
					URL url = new URL(params[0]);
					// When Utility.isCmwap reports true, the connection goes through an HTTP proxy
					// built from the system default host and port.
					boolean bCmwap = Utility.isCmwap(activity);
					if( bCmwap )
					{
						Proxy proxy = new Proxy(
								Proxy.Type.HTTP, new InetSocketAddress(
										android.net.Proxy.getDefaultHost(), 
										android.net.Proxy.getDefaultPort()));
					
						conn = url.openConnection(proxy);
					}
					else
					{
						conn = url.openConnection();
					}

					if (conn != null) 
					{
						// Connect timeout of 10000 ms, i.e. 10 seconds.
						conn.setConnectTimeout(10000);
						InputStreamReader isr = new InputStreamReader(conn.getInputStream());
						BufferedReader rd = new BufferedReader(isr);
						// Only the first line is kept, so the whole response is expected on one
						// line.
						strXML = rd.readLine();
						rd.close();
						// An empty answer or a blank first line is a failed update too.
						if(strXML == null || strXML.trim().length() == 0)
							throw new IOException("empty response");
					}
				} 
				catch (Exception ex) 
				{				
					// Any failure, including the empty-response case, posts what = 1; the method
					// still returns strXML, which is null or blank here.
					ex.printStackTrace();
					Message message = new Message();
	  		    	message.what = 1;
	  				mHandler.sendMessageDelayed(message, 100);												
				}
				
				return strXML;
			}
			
			@Override
			protected void onPostExecute(String result)  
			{// update weather info
				// Repeats the blank check because doInBackground can return a blank line after
				// throwing on it.
				if(result != null && result.trim().length() != 0 && mCurInfo != null)
				{// write in file
					String cityid = mCurInfo.mCityId;
					// For a city id of 42 this is FILE_PATH + "/weather_42.xml".
					String filename = CityWeatherManager.FILE_PATH + "/weather_"+cityid+".xml";
					File file = new File(filename);
					if(file != null)
					{
						// try-with-resources closes the stream; getBytes() uses the platform
						// default charset.
						try (FileOutputStream fos = new FileOutputStream(filename))
						{
							fos.write(result.getBytes());
						} 
						catch (Exception e) 
						{					
							// A failed write posts what = 1 but the code goes on to read whatever
							// file is on disk.
							Message message = new Message();
	  		    			message.what = 1;
	  						mHandler.sendMessageDelayed(message, 100);												
						}

						// readXML must come before init(); init reads
						// MainActivity.mCurCityWeatherInfo, which shows the new data while it is
						// still the same object as mCurInfo.
						mCurInfo.readXML(Utility.openXML(filename));
						init();
						((MainActivity)activity).stopProgressDialog();
						((MainActivity)activity).refreshTrend();//调用函数 刷新走势图
						// After the screen and trend chart are redrawn, the home screen widget is
						// updated with the same data.
						Utility.updateAppWidget(activity);
					}	
				}
			}
	}
}
