/*
 * Shows a five-day temperature trend for the current city and switches city on a horizontal fling.
 * onResume takes the current city from the shared manager, builds the inner TrendView and label
 * lookups once, fills the labels and shows or hides the top and bottom bars. TrendView draws grid
 * lines into an offscreen bitmap owned by the activity, created on the first draw at the content
 * layout's size, and copies it to the screen. It then plots day highs and night lows as dots,
 * lines, labels and icons. A fling changes the manager's current city, refills the labels and asks
 * the content layout to redraw.
 */
package com.NordeNo;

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
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.NordeNo.data.CityWeatherInfo;
import com.NordeNo.data.CityWeatherManager;
import com.NordeNo.data.ForecastDayWeatherInfo;
import com.NordeNo.util.Utility;
import com.NordeNo.util.WeatherInfoUtil;
import com.mobclick.android.MobclickAgent;

public class TrendActivity extends Activity implements View.OnClickListener,View.OnTouchListener,GestureDetector.OnGestureListener{
	
	private CityWeatherManager mCityWeatherManager;
	private GestureDetector gestureDetector;
	private Animation mAnimation;
	private TextView []mWeatherDays;
	private TextView []mWeatherNights;
	private TextView []mDates;
	private TextView []mWeekDays;
	/**
	 * Minimum horizontal travel in pixels; the velocity limit below is compared against
	 * GestureDetector's velocity in pixels per second.
	 */
	private final int FLING_MIN_DISTANCE = 10;
	private final int FLING_MIN_VELOCITY = 10;
	/**
	 * Created once by createTrendView and kept afterwards, so later resumes reuse the same view
	 * and init() runs only once.
	 */
	private TrendView mTrendView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weather_trend);
		// The activity is its own gesture listener; onTouchEvent feeds it every touch that reaches
		// the activity.
		gestureDetector = new GestureDetector(this);
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
		mCityWeatherManager = CityWeatherManager.getInstance(this);
		
		// Loads stored cities only when the manager holds none, so each resume does not reload.
		if(mCityWeatherManager.getSize() <= 0){
			mCityWeatherManager.loadCityWeather();
		}
		
		Utility.updateAppWidget(this);
		
		mCurCityWeatherInfo = mCityWeatherManager.getCurInfo();
		// Views are built, and the top and bottom bars shown, only for a city whose status is set.
		// Otherwise the bars are hidden.
		if(mCurCityWeatherInfo != null && mCurCityWeatherInfo.mStatus != CityWeatherInfo.STATUS.STATUS_NOSET){
			createTrendView();
			fillTextView();
			renewAllView();
    	}
    	else
    	{
    		clearAllView();
    	}
    	// mContent stays null until a city with a set status has been shown, so until then no
    	// enter animation plays.
    	if (mContent != null)
    	{
			mAnimation = AnimationUtils.loadAnimation(this, R.anim.enter);
			mContent.startAnimation(mAnimation);
    	}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private LinearLayout mTop;
	private LinearLayout mBottom;
	private LinearLayout mContent;	
	
	private Canvas mCanvas = null;
	private TextView mCityName;
	private Bitmap mTrendBuffer = null;
	
	/**
	 * Called lazily from TrendView.onDraw, after layout, because the buffer takes the content
	 * layout's current size; Bitmap.createBitmap throws if either size is 0. A non-null mCanvas
	 * marks the buffer as made, so it is sized only once.
	 */
	public void createTrendBuffer()
	{
		if(mCanvas == null)
		{
			int width = mContent.getWidth();
			int height = mContent.getHeight();
			mCanvas = new Canvas();
			mTrendBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			mCanvas.setBitmap(mTrendBuffer);
		}
	}
	
	public Bitmap getBitmap()
	{
		return mTrendBuffer;
	}
	
	public Canvas getCanvas()
	{
		return mCanvas;
	}

	public LinearLayout getLinearLayout()
	{
		return mContent;	
	}
	
	public CityWeatherInfo getWeatherInfo()
	{
		return mCurCityWeatherInfo;
	}	

	/**
	 * Each array holds five slots whose indices match forecast days 0 to 4 as read by
	 * fillTextView.
	 */
	private void init()
	{
		mCityName = (TextView)findViewById(R.id.textview_trend_city_name);
		mWeatherDays = new TextView[5];
		mWeatherDays[0] = (TextView)findViewById(R.id.weatherday1);
		mWeatherDays[1] = (TextView)findViewById(R.id.weatherday2);
		mWeatherDays[2] = (TextView)findViewById(R.id.weatherday3);
		mWeatherDays[3] = (TextView)findViewById(R.id.weatherday4);
		mWeatherDays[4] = (TextView)findViewById(R.id.weatherday5);
		mWeatherNights = new TextView[5];
		mWeatherNights[0] = (TextView)findViewById(R.id.weathernight1);
		mWeatherNights[1] = (TextView)findViewById(R.id.weathernight2);
		mWeatherNights[2] = (TextView)findViewById(R.id.weathernight3);
		mWeatherNights[3] = (TextView)findViewById(R.id.weathernight4);
		mWeatherNights[4] = (TextView)findViewById(R.id.weathernight5);
		mDates = new TextView[5];
		mDates[0] = (TextView)findViewById(R.id.data1);
		mDates[1] = (TextView)findViewById(R.id.data2);
		mDates[2] = (TextView)findViewById(R.id.data3);
		mDates[3] = (TextView)findViewById(R.id.data4);
		mDates[4] = (TextView)findViewById(R.id.data5);
		mWeekDays = new TextView[5];
		mWeekDays[0] = (TextView)findViewById(R.id.weekday1);
		mWeekDays[1] = (TextView)findViewById(R.id.weekday2);
		mWeekDays[2] = (TextView)findViewById(R.id.weekday3);
		mWeekDays[3] = (TextView)findViewById(R.id.weekday4);
		mWeekDays[4] = (TextView)findViewById(R.id.weekday5);
	}
	
	/**
	 * INVISIBLE rather than GONE, so the bars keep their space in the layout.
	 */
	private void clearAllView ()
	{
		mTop = (LinearLayout)findViewById(R.id.trend_top);
		mTop.setVisibility(View.INVISIBLE);
		
		mBottom = (LinearLayout)findViewById(R.id.trend_bottom);
		mBottom.setVisibility(View.INVISIBLE);	
	}
	
	private void renewAllView ()
	{
		mTop = (LinearLayout)findViewById(R.id.trend_top);
		mTop.setVisibility(View.VISIBLE);
		
		mBottom = (LinearLayout)findViewById(R.id.trend_bottom);
		mBottom.setVisibility(View.VISIBLE);	
	}	
	/**
     * 当前城市的天气信息.
     */
	private CityWeatherInfo mCurCityWeatherInfo = null;


	/**
	 * Assumes m_ForecastDayWeather holds at least five entries. Nothing is changed when no city is
	 * set, init() has not run or the info is empty.
	 */
	private void fillTextView() 
	{
		String temp = null;
		ForecastDayWeatherInfo fdwi = null;
		if(mCurCityWeatherInfo != null && mWeatherDays != null && !mCurCityWeatherInfo.isEmpty())
		{
			for(int i = 0; i < 5; i++)
			{
				fdwi = mCurCityWeatherInfo.m_ForecastDayWeather[i];
				mWeatherDays[i].setText(fdwi.mDayWeatherDescribe);
				mWeatherNights[i].setText(fdwi.mNightWeatherDescribe);
				// Drops the first five characters, then turns 月 into a slash and removes 日,
				// leaving month and day joined by a slash; a date shorter than five characters
				// makes substring throw.
				temp = fdwi.mDate.substring(5);
				temp = temp.replace("月", "/");
				temp = temp.replace("日", "");
				mDates[i].setText(temp);
				// Swaps the longer weekday prefix for the shorter one; the rest of the string is
				// kept.
				temp = fdwi.mWeekday.replace("星期", "周");
				mWeekDays[i].setText(temp);
			}
			mCityName.setText(mCurCityWeatherInfo.mCityName + "温度趋势图");
		}
	}
	
	@Override
	public void onClick(View view) 
	{

	}
	
	/**
	 * Runs init() only here, so the label arrays exist only once a city with a set status has been
	 * shown; fillTextView's null check on mWeatherDays depends on this.
	 */
	private void createTrendView()
	{
		if(mTrendView == null)
		{				
			// The activity is passed both as owner, for the buffer, layout and weather accessors,
			// and as the view's Context.
			mTrendView = new TrendView(this, this, null, 0);	
			mContent = (LinearLayout)findViewById(R.id.trend_content);
			mContent.addView(mTrendView);

			init();
		}		
	}
	
	/**
	 * Keeps no size or data of its own: each draw reads the layout size, buffer, canvas and
	 * weather info back from the activity.
	 */
	private class TrendView extends View {
		
		private TrendActivity mTrendAcitity = null;
		private Context mContext = null;

		private final int DAY_LINE_COLOR_R = 255;
		private final int DAY_LINE_COLOR_G = 0;
		private final int DAY_LINE_COLOR_B = 0;
		private final int NIGHT_LINE_COLOR_R = 0;
		private final int NIGHT_LINE_COLOR_G = 255;
		private final int NIGHT_LINE_COLOR_B = 0;
		private final int DRAW_LINE_WIDTH = 4;
		/**
		 * Seeds for the max/min scan in onDraw: the high starts at -99 and the low at 99, so any
		 * reading inside that range replaces them.
		 */
		private final int TEMPERATURE_HIGHEST = -99;
		private final int TEMPERATURE_LOWEST = 99;
		
		
		private final float SCALE;
		private final float TEXT_SIZE;
		
        TrendView(TrendActivity acitity, Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            mTrendAcitity = acitity;
            mContext = context;
            SCALE = getResources().getDisplayMetrics().density;
            TEXT_SIZE = 21.0f;
        }

		/**
		 * Shifts left by half the measured width; for example, text 40 px wide at x = 100 starts
		 * at 80.
		 */
		private void drawTextInCenterHorizontal(Canvas canvas, float x, float y, String text,
				Paint paint) {
			canvas.drawText(text, x - paint.measureText(text) / 2, y, paint);
		}
        
        @Override
        protected void onDraw(Canvas canvas) 
        {
        	super.onDraw(canvas);
        	int i = 0;
        	// Size comes from the content layout, not from this view, and matches the buffer made
        	// from the same layout.
        	int width = mTrendAcitity.getLinearLayout().getWidth();
        	int height = mTrendAcitity.getLinearLayout().getHeight();
        	Bitmap bitmap = mTrendAcitity.getBitmap();

        	// The first draw creates the buffer; later draws find it already present.
        	if (bitmap == null)
        	{
        		mTrendAcitity.createTrendBuffer();
        		bitmap = mTrendAcitity.getBitmap();
        	}
        	
        	Canvas tempCanvas = TrendActivity.this.getCanvas();

    		Paint paintText = new Paint();
			paintText.setAntiAlias(true);	
			paintText.setTextSize(TEXT_SIZE);
           	
        	Bitmap lineIcon = BitmapFactory.decodeResource(getResources(), R.drawable.trend_line_content);
        	Bitmap dotIcon = BitmapFactory.decodeResource(getResources(), R.drawable.dot);
        	int weatherIconScale = getResources().getInteger(R.integer.weathertrend_iconscale);
           	// The nine-patch chunk lets ninepatch stretch the line image to each one-pixel-high
           	// rectangle below.
           	byte[] buff = lineIcon.getNinePatchChunk();   	      	
           	NinePatch ninepatch = new NinePatch(lineIcon, buff, "");
        	
        	RectF rectF = new RectF();
			rectF.left = rectF.top = rectF.right = rectF.bottom = 0;        	
        	
        	int lineSpacing;
        	// Integer division: a height of 410 gives a spacing of 20, so the grid lines fall at y
        	// = 20, 40, up to 400.
        	lineSpacing = height / 20;
        	
        	// Draws 20 one-pixel grid lines into the buffer, lineSpacing px apart and starting 20
        	// px down. Redrawing them each pass paints the same pixels again, so the result does not
        	// change.
        	for(i = 0; i < 20; i++)
        	{
              	rectF.set(0, lineSpacing * i + 20, width, lineSpacing * i + 21);
        		ninepatch.draw(tempCanvas, rectF); 
        	}
        	
        	// The grid is copied to screen before the status check, so a city without data still
        	// shows the bare grid.
        	canvas.drawBitmap(bitmap, 0, 0, paintText);
        	
        	// The line image is decoded again on every draw and released here once the grid is
        	// done.
        	lineIcon.recycle();
        	
        	CityWeatherInfo weatherInfo = mTrendAcitity.getWeatherInfo();
        	// Only STATUS_OK draws curves; any other status stops after the grid.
        	if(weatherInfo == null || weatherInfo.mStatus != CityWeatherInfo.STATUS.STATUS_OK)
        	{
        		return;
        	}
        	
        	ForecastDayWeatherInfo temp;

        	Paint paintDayLine = new Paint();
        	paintDayLine.setColor(Color.rgb(DAY_LINE_COLOR_R, 
        			DAY_LINE_COLOR_G, DAY_LINE_COLOR_B));
			paintDayLine.setStrokeWidth(DRAW_LINE_WIDTH);

			paintDayLine.setAntiAlias(true);
			Paint paintNightLine = new Paint();
			paintNightLine.setColor(Color.rgb(NIGHT_LINE_COLOR_R, 
					NIGHT_LINE_COLOR_G, NIGHT_LINE_COLOR_B));
			paintNightLine.setStrokeWidth(DRAW_LINE_WIDTH);
			paintNightLine.setAntiAlias(true);
        	float highest = TEMPERATURE_HIGHEST;
        	float lowest = TEMPERATURE_LOWEST;
        	
        	// Finds the highest high and lowest low over the five days; highs 25, 28, 30, 27, 26
        	// and lows 15, 18, 20, 17, 16 give highest 30 and lowest 15.
        	for (i = 0; i < 5; i++)
        	{
        		temp = weatherInfo.m_ForecastDayWeather[i];
        		if(temp.mTemperatureHigh > highest)
        		{
        			highest = temp.mTemperatureHigh;
        		}
        		if(temp.mTemperatureLow < lowest)
        		{
        			lowest = temp.mTemperatureLow;
        		}
        	}
        	
        	int halfTempDotHeight = dotIcon.getHeight() / 2;			
        	int halfTempDotWidth = dotIcon.getWidth() / 2;
        	
        	//计算每个点在画布中x的位置    
    		float averageWidth = width / 5;
    		// Centres each dot in its fifth of the width: width 480 gives averageWidth 96; with a
    		// 16 px dot, originX is 40, so day i's dot starts at i*96 + 40.
    		float originX = averageWidth / 2 - halfTempDotWidth;
        	//计算每个点在画布中y的初始位置    
    		float originY = height / 4;
    		//计算温度差
    		float diffTemperature = highest - lowest;
    		// Points fill the middle half of the height. With height 400, highest 30 and lowest
    		// 15, a 30 maps to y = 100 and a 15 to y = 300, so warmer is higher. When every high
    		// and low are equal, diffTemperature is 0 and the float division yields NaN
    		// coordinates.
    		float temperatureArea = height / 2;
    		PointF dayPos = new PointF();
    		PointF nightPos = new PointF();

    		float drawLineEndX;
    		float drawLineEndY;
        	
    		String temperature;

        	for (i = 0; i < 5; i++)
        	{
        		temp = weatherInfo.m_ForecastDayWeather[i];
        		
        		// The day loop passes 0 here and the night loop passes 1.
        		int id = WeatherInfoUtil.getWeatherIcon(temp.mDayWeatherDescribe, 0);
        		Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), id);
        		// Both sides are scaled to the same integer resource value, so the icon comes out
        		// square.
        		Bitmap weatherIconDay = mTrendAcitity.ScaleBitmap(tempBitmap, weatherIconScale, weatherIconScale);        		
	    		
	    		float startX;
	    		float startY;
	    		float stopX;
	    		float stopY;

        		dayPos.x = i * averageWidth + originX;
        		dayPos.y = (diffTemperature  - (temp.mTemperatureHigh - lowest))
        								* (temperatureArea / diffTemperature) + originY;
        		
        		temperature = temp.mTemperatureHigh + "°";
        		startX = dayPos.x + halfTempDotWidth;
        		// dayPos is the dot's top-left corner, so the label's baseline sits half a dot
        		// above the dot's top.
        		startY = dayPos.y - halfTempDotHeight;
        		
        		paintText.setColor(Color.RED);
        		drawTextInCenterHorizontal(canvas, startX, startY, temperature, paintText);
        		
        		//最后一个点之后不画线
            	if(i >= 4)
            	{
            		canvas.drawBitmap(dotIcon,dayPos.x, dayPos.y, paintText);
            	}
            	else
            	{
            		// temp now holds the next day, whose high gives the line's end; the line runs
            		// from this dot's centre to the next dot's centre.
            		temp = weatherInfo.m_ForecastDayWeather[i+1];
            		
            		drawLineEndX = (i+1)* averageWidth + originX;
            		drawLineEndY = (diffTemperature  - (temp.mTemperatureHigh - lowest))
            						* (temperatureArea / diffTemperature) + originY;
            		startX = dayPos.x + halfTempDotWidth;
            		startY = dayPos.y + halfTempDotHeight;
            		stopX = drawLineEndX + halfTempDotWidth;
            		stopY = drawLineEndY + halfTempDotHeight;
            		
            		canvas.drawLine(startX, startY,stopX,stopY, paintDayLine);
            		// The dot is drawn after the line, so it covers the line's start.
            		canvas.drawBitmap(dotIcon,dayPos.x, dayPos.y, paintText);
            	}
            	
            	startX = dayPos.x - weatherIconDay.getWidth() / 2 + halfTempDotWidth;
	    		// Stacks the icon above the label: dot top minus half a dot, minus one text
	    		// height, minus the icon's height.
	    		startY = dayPos.y - weatherIconDay.getHeight() - halfTempDotHeight - TEXT_SIZE;
            	canvas.drawBitmap(weatherIconDay,startX, startY , paintText);
            	
            	
            	// The scaled icon is used once per day and released right after drawing.
            	weatherIconDay.recycle();
        	}
        	
        	for (i = 0; i < 5; i++)
        	{
        		temp = weatherInfo.m_ForecastDayWeather[i];
        		
        		int id = WeatherInfoUtil.getWeatherIcon(temp.mNightWeatherDescribe, 1);
        		Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), id);
        		Bitmap weatherIconNight = mTrendAcitity.ScaleBitmap(tempBitmap, weatherIconScale, weatherIconScale);        		
	    		
	    		float startX;
	    		float startY;
	    		float stopX;
	    		float stopY;

        		nightPos.x = i * averageWidth + originX;
        		nightPos.y = (diffTemperature  - (temp.mTemperatureLow - lowest))
        								* (temperatureArea / diffTemperature) + originY;
        		
        		temperature = temp.mTemperatureLow + "°";
        		startX = nightPos.x + halfTempDotWidth;
        		// The night label goes below the dot: its baseline is one dot height plus one text
        		// height under the dot's top.
        		startY = nightPos.y + dotIcon.getHeight() + TEXT_SIZE;
        		
        		paintText.setColor(Color.GREEN);
        		drawTextInCenterHorizontal(canvas, startX, startY, temperature, paintText);
        		
        		//最后一个点之后不画线
            	if(i >= 4)
            	{
            		canvas.drawBitmap(dotIcon,nightPos.x, nightPos.y, paintText);
            	}
            	else
            	{
            		temp = weatherInfo.m_ForecastDayWeather[i+1];
            		
            		drawLineEndX = (i+1) * averageWidth + originX;
            		// Same mapping as the day curve, applied to the next day's low.
            		drawLineEndY = (diffTemperature  - (temp.mTemperatureLow - lowest))
            						* (temperatureArea / diffTemperature) + originY;
            		startX = nightPos.x + halfTempDotWidth;
            		startY = nightPos.y + halfTempDotHeight;
            		stopX = drawLineEndX + halfTempDotWidth;
            		stopY = drawLineEndY + halfTempDotHeight;
            		
            		canvas.drawLine(startX, startY,stopX,stopY, paintNightLine);
            		canvas.drawBitmap(dotIcon,nightPos.x, nightPos.y, paintText);
            	}
            	
            	startX = nightPos.x - weatherIconNight.getWidth() / 2 + halfTempDotWidth;
	    		// Places the night icon under the label, mirroring the day icon above.
	    		startY = nightPos.y + (dotIcon.getHeight() + TEXT_SIZE) + halfTempDotHeight;
            	canvas.drawBitmap(weatherIconNight,startX, startY , paintText);
            	
            	
            	weatherIconNight.recycle();
        	}
        }
    }
	/**
     * 将图片缩放到指定的宽高
     */
	private Bitmap ScaleBitmap(Bitmap bitmap, int width, int height) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		//计算缩放比例
		float scaleWidth = ((float)width) / w;
		float scaleHeight = ((float)height) / h;
        //取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		//得到新的图片
		Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		return newbmp;
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// All handling goes through the detector; its result becomes this method's result.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true on down lets the detector carry the gesture on to onFling.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		//左划
		if(e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			mCurCityWeatherInfo = mCityWeatherManager.getNextItem(mCurCityWeatherInfo);
			// The new city is stored before fillTextView and the redraw, so the labels and onDraw
			// both read it.
			mCityWeatherManager.setCurInfo(mCurCityWeatherInfo);
			fillTextView();
			if(mContent != null)
			{
				mContent.postInvalidate();
			}
		} 
		//右划
		else if(e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			mCurCityWeatherInfo = mCityWeatherManager.getPrevItem(mCurCityWeatherInfo);
			mCityWeatherManager.setCurInfo(mCurCityWeatherInfo);
			fillTextView();
			if(mContent != null)
			{
				mContent.postInvalidate();
			}
		}
		// Returns false whether or not a city change happened.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
