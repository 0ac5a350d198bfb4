/*
 * Shows a five-day weather forecast for the city held in MainActivity.mCurCityWeatherInfo, as rows
 * of text labels and as a custom-drawn chart of daily high and low temperatures with weather
 * icons. The outer class binds to an already-inflated layout and wires up the city name and the
 * refresh button. createTrendView adds the inner TrendView to the trend_content container and
 * collects the label views that fillTextView later fills. TrendView.onDraw reads the container
 * size and a lazily built off-screen bitmap through the outer class's getters, then plots both
 * temperature series. Taps on the city name or refresh are passed to MainActivity.
 */
package com.NordeNo.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.NordeNo.R;
import com.NordeNo.data.CityWeatherInfo;
import com.NordeNo.data.ForecastDayWeatherInfo;
import com.NordeNo.util.WeatherInfoUtil;

/**
 * Acts as the touch and click listener for its own header views, so one instance both renders the
 * screen and handles its buttons.
 */
public class WeatherTrendView implements View.OnClickListener, View.OnTouchListener {
	
	private Activity activity;
	private View view;
	private Handler handler;
	
	private TextView mCityNameTextView;
	private ImageView mRefreshImgView;
	private TextView mUpdateTimeTextView;
	
	/**
	 * The view passed in must already contain every id looked up here and in init, because each
	 * lookup is cast and used without a null check.
	 */
	public WeatherTrendView(Activity activity, View view, Handler handler){
		this.activity = activity;
		this.view = view;
		this.handler = handler;
		setupViews();
	}
	
	/**
	 * Both a touch and a click listener go on the refresh layout: the touch listener swaps the
	 * button image, and the click listener does the refresh.
	 */
	private void setupViews(){
		mCityNameTextView = (TextView) view.findViewById(R.id.textview_city_name);
		mCityNameTextView.setOnClickListener(this);
		mRefreshImgView = (ImageView) view.findViewById(R.id.update_weather);
		mUpdateTimeTextView = (TextView) view.findViewById(R.id.update_time);
		RelativeLayout but_refreshweather = (RelativeLayout) view.findViewById(R.id.update_weather_layout);
		but_refreshweather.setOnTouchListener(this);
		but_refreshweather.setOnClickListener(this);
	}
	
	/**
	 * Each array holds five labels, one per forecast day in order, filled by init and written by
	 * fillTextView.
	 */
	private TextView[] mWeatherDays;
	private TextView[] mWeatherNights;
	private TextView[] mDates;
	private TextView[] mWeekDays;
	/*初始化趋势图*/
	
	private class TrendView extends View {
		private Context mContext = null;
		private final int DAY_LINE_COLOR_R = 0xff;
		private final int DAY_LINE_COLOR_G = 0;
		private final int DAY_LINE_COLOR_B = 0;
		private final int NIGHT_LINE_COLOR_R = 0;
		private final int NIGHT_LINE_COLOR_G = 0xff;
		private final int NIGHT_LINE_COLOR_B = 0;
		private final int DRAW_LINE_WIDTH = 4;//温度趋势线的线宽
		/**
		 * These act as starting values for the max and min search in onDraw: the running maximum
		 * starts low and the running minimum starts high, so any real forecast value replaces
		 * them.
		 */
		private final int TEMPERATURE_HIGHEST = -99;
		private final int TEMPERATURE_LOWEST = 99;
		private final float SCALE;
		private final float TEXT_SIZE;
		
		TrendView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			mContext = context;
			// Screen density.
			SCALE = getResources().getDisplayMetrics().density;
			TEXT_SIZE = 21;
		}
		
		/**
		 * Shifts the start x left by half the measured text width, so the text is centered on
		 * center_x; y is the text baseline.
		 */
		private void drawTextInCenterHorizontal(Canvas canvas, float center_x, float y, String text, Paint textpaint) {
			float length = textpaint.measureText(text);
			canvas.drawText(text, center_x - length / 2, y, textpaint);
		}
	
		/*画趋势图*/
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The size comes from the container LinearLayout, not from this view, so the chart
			// fills whatever space trend_content was given.
			int mWidth = getLinearLayout().getWidth();
			int mHeight = getLinearLayout().getHeight();
			
			Bitmap canvasBuffer = getBitmap();
			// The buffer is created on first draw only, because the container has its real size by
			// then.
			if(canvasBuffer == null) {
				createTrendBuffer();
				canvasBuffer = getBitmap();
			}
			
			Canvas temp_canvas = getCanvas();
			
			Paint paintText = new Paint();
			paintText.setAntiAlias(true);
			paintText.setTextSize(TEXT_SIZE);
			int item_height = 20;
			Bitmap bg_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.trend_line_content);
			Bitmap temperature_dot_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dot);
			
			int mWeatherTrend_weather_diameter = getResources().getInteger(R.integer.weathertrend_iconscale);
			
			byte[] chunk = bg_bitmap.getNinePatchChunk();
			NinePatch np = new NinePatch(bg_bitmap, chunk, "");
			RectF rF = new RectF(0, 0, 0, 0);
			int i = 0;
			// Draws 20 horizontal strips, each one pixel high, using the nine-patch. With mHeight
			// 400, integer division gives a step of 20, so the strips sit at y = 20, 40, … 400.
			for(i = 0; i < item_height; ++i) {
				rF.set(0, mHeight / item_height * i + item_height, mWidth, mHeight / item_height * i + item_height + 1);
				np.draw(temp_canvas, rF);
			}
			
			// The background strips are copied to the screen before the data check, so the grid
			// shows even when there is no usable forecast.
			canvas.drawBitmap(canvasBuffer, 0, 0, paintText);
			bg_bitmap.recycle();
			CityWeatherInfo cityWeatherInfo = MainActivity.mCurCityWeatherInfo;
			// Without a city or with a non-OK status only the background is shown.
			if(cityWeatherInfo == null || cityWeatherInfo.mStatus != CityWeatherInfo.STATUS.STATUS_OK) {
				return;
			}
			
			Paint paintDayTrend = new Paint();
			paintDayTrend.setColor(Color.rgb(DAY_LINE_COLOR_R, DAY_LINE_COLOR_G, DAY_LINE_COLOR_B));
			paintDayTrend.setStrokeWidth(DRAW_LINE_WIDTH);
			paintDayTrend.setAntiAlias(true); 
			
			Paint paintNightTrend = new Paint();
			paintNightTrend.setColor(Color.rgb(NIGHT_LINE_COLOR_R, NIGHT_LINE_COLOR_G, NIGHT_LINE_COLOR_B));
			paintNightTrend.setStrokeWidth(DRAW_LINE_WIDTH);
			paintNightTrend.setAntiAlias(true); 
			
			float maxTemperature = TEMPERATURE_HIGHEST;
			float minTemperature = TEMPERATURE_LOWEST;
			
			// Finds the highest daily high and the lowest daily low over the five days; these
			// bound the vertical scale.
			for(i = 0; i < 5; ++i) {
				ForecastDayWeatherInfo forecastDayWeatherInfoTemp = cityWeatherInfo.m_ForecastDayWeather[i];
				if(forecastDayWeatherInfoTemp.mTemperatureHigh > maxTemperature) {
					maxTemperature = forecastDayWeatherInfoTemp.mTemperatureHigh;
				}
				if(forecastDayWeatherInfoTemp.mTemperatureLow < minTemperature) {
					minTemperature = forecastDayWeatherInfoTemp.mTemperatureLow;
				}
			}

			int temperature_dot_bitmap_height_half = temperature_dot_bitmap.getHeight() / 2;
			int temperature_dot_bitmap_width_half = temperature_dot_bitmap.getWidth() / 2;
			// Each day gets one fifth of the width. With mWidth 500, x_ladder is 100 and the dot
			// centers fall at 50, 150, 250, 350 and 450, because start_x subtracts half the dot
			// width.
			float x_ladder = mWidth / 5;
			float start_x = x_ladder / 2 - temperature_dot_bitmap_width_half;
			// The chart uses the middle half of the height: the highest temperature maps to
			// mHeight/4 and the lowest to 3*mHeight/4.
			float start_y = mHeight / 4; 
			
			
			float diffTemp = maxTemperature - minTemperature;
			float diffHeight = mHeight / 2;
			PointF temperatureDot_day = new PointF();
			PointF temperatureDot_night = new PointF();
			for(i = 0; i < 5; ++i) {
				ForecastDayWeatherInfo forecastDayWeatherInfoTemp = cityWeatherInfo.m_ForecastDayWeather[i];
				int weather_icon_id = WeatherInfoUtil.getWeatherIcon(forecastDayWeatherInfoTemp.mDayWeatherDescribe, 0);
				Bitmap bitmapTemp = BitmapFactory.decodeResource(getResources(), weather_icon_id);
				Bitmap weather_icon_bitmap = ScaleBitmap(bitmapTemp, mWeatherTrend_weather_diameter, mWeatherTrend_weather_diameter);
				temperatureDot_day.x = i * x_ladder + start_x;
				// Simplifies to (max - high) * (mHeight/2) / (max - min) + mHeight/4. With mHeight
				// 400, min 10, max 30 and high 20, this gives 10 * 10 + 100 = 200, the middle of
				// the chart.
				temperatureDot_day.y = (diffTemp - (forecastDayWeatherInfoTemp.mTemperatureHigh - minTemperature)) * (diffHeight / diffTemp) + start_y;
				
				String temperatureText_day = forecastDayWeatherInfoTemp.mTemperatureHigh + "°";
				paintText.setColor(Color.RED);
				// The high-temperature text sits just above the dot, centered on the dot's center.
				drawTextInCenterHorizontal(canvas, temperatureDot_day.x + temperature_dot_bitmap_width_half, temperatureDot_day.y - temperature_dot_bitmap_height_half, temperatureText_day, paintText);
				// The last day has no following point, so only its dot is drawn; the other days
				// draw a segment to the next day's dot center and then the dot on top of it.
				if(i >= 4) {
					canvas.drawBitmap(temperature_dot_bitmap, temperatureDot_day.x, temperatureDot_day.y, paintText);
				} else {
					ForecastDayWeatherInfo forecastDayWeatherInfoNext = cityWeatherInfo.m_ForecastDayWeather[i + 1];
					float x_next = (i + 1) * x_ladder + start_x;
					// The next point is computed with the same formula, so the segment meets the
					// dot that the next iteration draws.
					float y_next = (diffTemp - (forecastDayWeatherInfoNext.mTemperatureHigh - minTemperature)) * (diffHeight / diffTemp) + start_y;
					
					float temDot1_center_x = temperatureDot_day.x + temperature_dot_bitmap_width_half;
                                
                    float temDot1_center_y = temperatureDot_day.y + temperature_dot_bitmap_height_half;
                    x_next = x_next + temperature_dot_bitmap_width_half;
                    y_next = y_next + temperature_dot_bitmap_height_half;
                    canvas.drawLine(temDot1_center_x, temDot1_center_y, x_next, y_next, paintDayTrend);
                    
					canvas.drawBitmap(temperature_dot_bitmap, temperatureDot_day.x, temperatureDot_day.y, paintText);
				}
				float weather_start_x = temperatureDot_day.x - weather_icon_bitmap.getWidth() / 2 + temperature_dot_bitmap_width_half;
				// The day icon is stacked above the text, one text height plus half a dot higher,
				// and centered on the dot.
				float weather_start_y = temperatureDot_day.y - weather_icon_bitmap.getHeight() - temperature_dot_bitmap_height_half - TEXT_SIZE;
				canvas.drawBitmap(weather_icon_bitmap, weather_start_x, weather_start_y, paintText);
				weather_icon_bitmap.recycle();
			}
			// The night pass mirrors the day pass using the low temperatures, but places its text
			// and icon below the dot instead of above it.
			for(i = 0; i < 5; ++i) {
				ForecastDayWeatherInfo forecastDayWeatherInfoTemp = cityWeatherInfo.m_ForecastDayWeather[i];
				int weather_icon_id = WeatherInfoUtil.getWeatherIcon(forecastDayWeatherInfoTemp.mNightWeatherDescribe, 1);
				Bitmap bitmapTemp = BitmapFactory.decodeResource(getResources(), weather_icon_id);
				Bitmap weather_icon_bitmap = ScaleBitmap(bitmapTemp, mWeatherTrend_weather_diameter, mWeatherTrend_weather_diameter);
				temperatureDot_night.x = i * x_ladder + start_x;
				temperatureDot_night.y = (diffTemp - (forecastDayWeatherInfoTemp.mTemperatureLow - minTemperature)) * (diffHeight / diffTemp) + start_y;
				
				String temperatureText_night = forecastDayWeatherInfoTemp.mTemperatureLow + "°";
				paintText.setColor(Color.GREEN);
				// The text baseline is one dot height plus one text size below the dot's top edge,
				// so the text sits beneath the dot.
				drawTextInCenterHorizontal(canvas, temperatureDot_night.x + temperature_dot_bitmap_width_half, temperatureDot_night.y + temperature_dot_bitmap.getHeight() + TEXT_SIZE, temperatureText_night, paintText);
				if(i >= 4) {
					canvas.drawBitmap(temperature_dot_bitmap, temperatureDot_night.x, temperatureDot_night.y, paintText);
				} else {
					ForecastDayWeatherInfo forecastDayWeatherInfoNext = cityWeatherInfo.m_ForecastDayWeather[i + 1];
					float x_next = (i + 1) * x_ladder + start_x;
					float y_next = (diffTemp - (forecastDayWeatherInfoNext.mTemperatureLow - minTemperature)) * (diffHeight / diffTemp) + start_y;
				
					float temDot1_center_x = temperatureDot_night.x + temperature_dot_bitmap_width_half;
                                
					float temDot1_center_y = temperatureDot_night.y + temperature_dot_bitmap_height_half;
            		x_next = x_next + temperature_dot_bitmap_width_half;
            		y_next = y_next + temperature_dot_bitmap_height_half;
					canvas.drawLine(temDot1_center_x, temDot1_center_y, x_next, y_next, paintNightTrend);
					
					canvas.drawBitmap(temperature_dot_bitmap, temperatureDot_night.x, temperatureDot_night.y, paintText);
				}
				float weather_start_x = temperatureDot_night.x - weather_icon_bitmap.getWidth() / 2 + temperature_dot_bitmap_width_half;
				// The icon starts below the low-temperature text, so the order down the chart is
				// dot, text, icon.
				float weather_start_y = temperatureDot_night.y + temperature_dot_bitmap.getHeight() + TEXT_SIZE  + temperature_dot_bitmap_height_half;
				canvas.drawBitmap(weather_icon_bitmap, weather_start_x, weather_start_y, paintText);
				weather_icon_bitmap.recycle();
			}
		}
	}
	
	private TrendView mTrendView = null;
	/**
	 * Runs its body only once. init must run here before fillTextView is used, since fillTextView
	 * writes into the label arrays that init creates.
	 */
	public void createTrendView(){
		if(mTrendView == null){
			mTrendView = new TrendView(activity, null, 0);
			mContent = (LinearLayout) view.findViewById(R.id.trend_content);
			mContent.addView(mTrendView);
			init();
		}
	}
	
	public void fillTextView(){
		// The labels change only when a city is set and its data is not empty.
		if(MainActivity.mCurCityWeatherInfo != null && !MainActivity.mCurCityWeatherInfo.isEmpty()){
			// An expired record shows a fixed notice in place of the update time; otherwise the
			// time from the manager is followed by a suffix.
			if(MainActivity.mCityWeatherManager.isExpired(MainActivity.mCurCityWeatherInfo, MainActivity.EXPIRED_HOURS))
				mUpdateTimeTextView.setText("信息已过期");
			else {
				mUpdateTimeTextView.setText(MainActivity.mCityWeatherManager.getUpdateTime(MainActivity.mCurCityWeatherInfo) + "更新");
			}
			for(int i = 0; i < 5; ++i) {
				ForecastDayWeatherInfo forecastDayWeatherInfoTemp = MainActivity.mCurCityWeatherInfo.m_ForecastDayWeather[i];
				mWeatherDays[i].setText(forecastDayWeatherInfoTemp.mDayWeatherDescribe);
				mWeatherNights[i].setText(forecastDayWeatherInfoTemp.mNightWeatherDescribe);
					
				// Drops the first five characters of the date, turns the month character into a
				// slash and removes the day character, leaving a short month/day label.
				String label = forecastDayWeatherInfoTemp.mDate.substring(5);
				label = label.replace("月", "/");
				label = label.replace("日", "");
				mDates[i].setText(label);

				// Shortens the weekday name by replacing its prefix with the one-character form.
				label = forecastDayWeatherInfoTemp.mWeekday.replace("星期", "周");
				mWeekDays[i].setText(label);
			}
			mCityNameTextView.setText(MainActivity.mCurCityWeatherInfo.mCityName);
		}
	}
	
	/**
	 * Only hides the top and bottom label rows, so they keep their space in the layout; the chart
	 * is left as it is.
	 */
	public void clearAllView(){
		mTop = (LinearLayout) view.findViewById(R.id.trend_top);
		mTop.setVisibility(View.INVISIBLE);
		mBottom = (LinearLayout) view.findViewById(R.id.trend_bottom);
		mBottom.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows the rows again that clearAllView hid.
	 */
	public void renewAllView(){
		mTop = (LinearLayout) view.findViewById(R.id.trend_top);
		mTop.setVisibility(View.VISIBLE);
		mBottom = (LinearLayout) view.findViewById(R.id.trend_bottom);
		mBottom.setVisibility(View.VISIBLE);
	}
	
	private void init(){
		mWeatherDays = new TextView[5];
		mWeatherDays[0] = (TextView) view.findViewById(R.id.weatherday1);
		mWeatherDays[1] = (TextView) view.findViewById(R.id.weatherday2);
		mWeatherDays[2] = (TextView) view.findViewById(R.id.weatherday3);
		mWeatherDays[3] = (TextView) view.findViewById(R.id.weatherday4);
		mWeatherDays[4] = (TextView) view.findViewById(R.id.weatherday5);
		
		mWeatherNights = new TextView[5];
		mWeatherNights[0] = (TextView) view.findViewById(R.id.weathernight1);
		mWeatherNights[1] = (TextView) view.findViewById(R.id.weathernight2);
		mWeatherNights[2] = (TextView) view.findViewById(R.id.weathernight3);
		mWeatherNights[3] = (TextView) view.findViewById(R.id.weathernight4);
		mWeatherNights[4] = (TextView) view.findViewById(R.id.weathernight5);
		
		mDates = new TextView[5];
		mDates[0] = (TextView) view.findViewById(R.id.data1);
		mDates[1] = (TextView) view.findViewById(R.id.data2);
		mDates[2] = (TextView) view.findViewById(R.id.data3);
		mDates[3] = (TextView) view.findViewById(R.id.data4);
		mDates[4] = (TextView) view.findViewById(R.id.data5);
		
		mWeekDays = new TextView[5];
		mWeekDays[0] = (TextView) view.findViewById(R.id.weekday1);
		mWeekDays[1] = (TextView) view.findViewById(R.id.weekday2);
		mWeekDays[2] = (TextView) view.findViewById(R.id.weekday3);
		mWeekDays[3] = (TextView) view.findViewById(R.id.weekday4);
		mWeekDays[4] = (TextView) view.findViewById(R.id.weekday5);
	}
	
	private Canvas mCanvas = null;
	private Bitmap mTrendBuffer = null;
	public Canvas getCanvas() {
		return mCanvas;
	}
	
	/**
	 * The buffer is made once, sized from the container at the time of the first call, and later
	 * size changes do not resize it. Bitmap.createBitmap rejects zero width or height, so this has
	 * to run after layout, as onDraw does.
	 */
	public void createTrendBuffer() {
		if(mCanvas == null) {
			int width = mContent.getWidth();
			int height = mContent.getHeight();
			mCanvas = new Canvas();
			mTrendBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			mCanvas.setBitmap(mTrendBuffer);
		}
	}
	
	public Bitmap getBitmap() {
		return mTrendBuffer;
	}
	
	private LinearLayout mTop = null;
	private LinearLayout mBottom = null;
	private LinearLayout mContent = null;
	public LinearLayout getLinearLayout(){
		return mContent;
	}
	
	/**
	 * Scales the bitmap to exactly newwidth by newheight with filtering; for example a 64x64 icon
	 * scaled to 48 uses a factor of 0.75 on both axes.
	 */
	private Bitmap ScaleBitmap(Bitmap bitmap, int newwidth,int newheight) {
		int width = bitmap.getWidth();
	    int height = bitmap.getHeight();
	    // 计算缩放比例
	    float scaleWidth = ((float) newwidth) / width;
	    float scaleHeight = ((float) newheight) / height;
	    // 取得想要缩放的matrix参数
	    Matrix matrix = new Matrix();
	    matrix.postScale(scaleWidth, scaleHeight);
	    // 得到新的图片
	    Bitmap newbm = Bitmap.createBitmap(bitmap, 0, 0, width, height,
	                       matrix, true);
	    return newbm;
	}
	
	/**
	 * Shows the pressed image on ACTION_DOWN and restores the normal one on ACTION_UP. It returns
	 * false so the event still reaches the click listener.
	 */
	public boolean onTouch(View v, MotionEvent event){
		if (event.getAction() == MotionEvent.ACTION_DOWN ) {
			// 如果点中了update_weather按钮
				if(v.equals(view.findViewById(R.id.update_weather_layout))){
					mRefreshImgView.setImageResource(R.drawable.update_press);
				}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if(v.equals(view.findViewById(R.id.update_weather_layout))){
				mRefreshImgView.setImageResource(R.drawable.update);
			}
		} 
		return false;
	}
	
	/**
	 * Both refresh ids share one branch. fillTextView runs right after refreshWeather is called,
	 * so the labels show whatever mCurCityWeatherInfo holds at that moment.
	 */
	public void onClick(View v){
		switch(v.getId()){
		case R.id.textview_city_name:
			((MainActivity) activity).goCityManagerActivity(); 
			break;
		case R.id.update_weather_layout:
		case R.id.update_weather:
			((MainActivity) activity).refreshWeather();
			fillTextView();
			break;
		}
	}

}
