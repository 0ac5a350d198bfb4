/*
 * Shows one day's almanac text, held in a CalendarInfo shared by the CityWeatherManager singleton,
 * in eleven text views, and fetches a new entry when the stored publish date is empty or differs
 * from today, or when the user picks a date. Each fetch goes through refreshCalendar, which checks
 * the network, shows a spinner and starts UpdateCalendarAsyncTask. The task writes the first line
 * of the response to the entry's file, parses it back with readXML and redraws through init.
 * Failures post message 1 to MsgHandler, which closes the spinner and shows a toast.
 */
package com.NordeNo;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.NordeNo.data.CalendarInfo;
import com.NordeNo.data.CityWeatherManager;
import com.NordeNo.util.Utility;
import com.mobclick.android.MobclickAgent;
import com.nono.Ae77626a7345549f580d75bdcb2af4dc5;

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

public class CalendarActivity extends Activity implements View.OnClickListener {
    
	/**
	 * Passed to showDialog by the date button and matched in onCreateDialog to build the date
	 * picker.
	 */
	private static final int  DATE_DIALOG_ID = 1;
	
	/**
	 * Points at whichever shared entry is on screen: mCurCalendarInfo for today or
	 * mAssignCalendarInfo for a picked date; init and refreshCalendar both read this field.
	 */
	private CalendarInfo mCalendarInfo = null; 
	private Button mDateButton;
	/**
	 * Today's date, reset in every onResume; mMonth is zero-based as Calendar.MONTH returns it, so
	 * each yyyyMMdd builder adds one.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * Today's date string, compared with mCalendarInfo.date to decide whether a download is
	 * needed; the Today actions rebuild it as yyyyMMdd.
	 */
	private String mCurDate;
	private LinearLayout layout;
	private Ae77626a7345549f580d75bdcb2af4dc5 adViewLayout;
    /**
     * Created on the UI thread in onCreate, so failure messages posted from the background task
     * are handled on the UI thread.
     */
    private Handler mHandler = null;
	/**
	 * Null when no spinner is showing; createProgressDialog sets it and stopProgressDialog cancels
	 * and clears it.
	 */
	private ProgressDialog mProgressDlg = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.calendar_layout);
        
        setupViews();
        
        mHandler = new MsgHandler();
        
    	mDateButton = (Button)findViewById(R.id.date_bn);
    	mDateButton.setOnClickListener(this);
    }
    
    private void setupViews() {
        Button btn_return = (Button)findViewById(R.id.btn_return);
        btn_return.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CalendarActivity.this.finish();
			}
        
        });
        
		
		layout = (LinearLayout) findViewById(R.id.adlayout);
		adViewLayout = new Ae77626a7345549f580d75bdcb2af4dc5(this);
		
    }
    
    @Override
    protected void onResume() {
    	final Calendar c = Calendar.getInstance();
    	
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        
        // Loads stored city weather only when the manager holds nothing yet, so a repeated resume
        // does not reload it.
        if(CityWeatherManager.getInstance(this).getSize() <= 0)
        	CityWeatherManager.getInstance(this).loadCityWeather();
        
        //更新widget
 	   	Utility.updateAppWidget(this);
        
		mCalendarInfo = CityWeatherManager.getInstance(this).mCurCalendarInfo;
		// The preference string calendar_publishtime stands for the date of the stored entry; a
		// missing key gives an empty string.
		mCalendarInfo.publishtime = PreferenceManager.getDefaultSharedPreferences(this).getString("calendar_publishtime","");
		mCalendarInfo.date = mCalendarInfo.publishtime;
		
		mCurDate = Utility.getCurDate();
		
		// An empty stored date means no entry has been kept yet; in either case today's entry is
		// downloaded and the update date is recorded.
		if(mCalendarInfo.date.equals("") || !mCurDate.equals(mCalendarInfo.date)) {
			mCalendarInfo.date = mCurDate;
			refreshCalendar("http://weather.example/xml/almanac_new.jsp?d=" + mCurDate);
			  
		//更新日历信息更新日期
			CityWeatherManager.getInstance(this).saveCalendarUpdateDate();
		}
		
		// Draws the values held now; when a download was started above, onPostExecute draws again
		// after parsing.
		init();
    	
        super.onResume();  
        
        MobclickAgent.onResume(this);
    }
    

    @Override
    protected void onPause() {
    	super.onPause();
        MobclickAgent.onPause(this);
    }
    
    /**
     * Joins the numbers with the year, month and day characters as given, with no month shift or
     * padding: 2011, 3, 5 gives 2011年3月5日.
     */
    private String formatDate(int year,int month,int day) {
    	String temp = String.valueOf(year); 
    	temp += "年";
    	temp += String.valueOf(month);
    	temp += "月";
    	temp += String.valueOf(day);
    	temp += "日";
    	return temp;
    }
    
    /**
     * Reads only the current mCalendarInfo, so callers must switch that field before calling.
     */
    private void init() {
    	TextView dateView = (TextView)findViewById(R.id.text_date);
    	dateView.setText(mCalendarInfo.chinaCalendar);
    	
    	TextView weekView = (TextView)findViewById(R.id.text_week);
    	weekView.setText(mCalendarInfo.week);
    	
    	TextView calendarDateView = (TextView)findViewById(R.id.text_calendar_date);
    	calendarDateView.setText(mCalendarInfo.ganzhi);
    	
    	TextView suitableView = (TextView)findViewById(R.id.text_suitable);
    	suitableView.setText(mCalendarInfo.suitable);
    	
    	TextView avoidView = (TextView)findViewById(R.id.text_avoid);
    	avoidView.setText(mCalendarInfo.avoid);
    	
    	TextView auspicView = (TextView)findViewById(R.id.text_jsyq);
    	auspicView.setText(mCalendarInfo.auspic);
    	
    	TextView inauspicView = (TextView)findViewById(R.id.text_xsyj);
    	inauspicView.setText(mCalendarInfo.inauspic);
    	
    	TextView urakataView = (TextView)findViewById(R.id.text_mrtszf);
    	urakataView.setText(mCalendarInfo.urakata);
    	
    	TextView fiveView = (TextView)findViewById(R.id.text_wh);
    	fiveView.setText(mCalendarInfo.five);
    	
    	TextView rushView = (TextView)findViewById(R.id.text_chong);
    	rushView.setText(mCalendarInfo.rush);
    	
    	TextView pengView = (TextView)findViewById(R.id.text_pzbj);
    	pengView.setText(mCalendarInfo.peng);
    }
    
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		//更新黄历信息
		case R.id.update_calendar_layout:
			// Fetches again the date now shown; an empty date leaves nothing to ask for, so the
			// tap does nothing.
			if(mCalendarInfo.date.length() > 0)
				refreshCalendar("http://weather.example/xml/almanac_new.jsp?d=" + mCalendarInfo.date);
			break;
		//刷新至今天的黄历
		case R.id.today_calendar_layout:
			// Goes back to today's shared entry; if its date already equals mCurDate it is only
			// redrawn.
			mCalendarInfo = CityWeatherManager.getInstance(this).mCurCalendarInfo;
			
			if(mCalendarInfo.date.equals(mCurDate))
				init();
			else {
		    	// Builds today as yyyyMMdd, using mCurDate as scratch for each part: year 2011,
		    	// mMonth 2, mDay 5 give 2011 + 03 + 05 = 20110305, which then becomes mCurDate.
		    	mCalendarInfo.date = String.valueOf(mYear);
		    	mCurDate = String.valueOf(mMonth + 1);
		    	if(mCurDate.length() < 2)
		    		mCurDate = "0" + mCurDate;
		    	mCalendarInfo.date += mCurDate;
		    	mCurDate = String.valueOf(mDay);
		    	if(mCurDate.length() < 2)
		    		mCurDate = "0" + mCurDate;
		    	mCalendarInfo.date += mCurDate;
		    	
				mCurDate = mCalendarInfo.date;
		    	refreshCalendar("http://weather.example/xml/almanac_new.jsp?d=" + mCurDate);
				//更新日历信息更新日期
				CityWeatherManager.getInstance(this).saveCalendarUpdateDate();
			}
				
			break;
		case R.id.date_bn:
			showDialog(DATE_DIALOG_ID);
	    	break;
		}
    	
	}
	
	//DatePickerDialog的事件监听方法
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Only dates in the current year are fetched; any other year just shows a toast.
			if(year == mYear) {
		    	String date = String.valueOf(year);
		    	// monthOfYear is zero-based, so 8 becomes 9 and is padded to 09.
		    	String temp = String.valueOf(monthOfYear + 1);
		    	if(temp.length() < 2)
		    		temp = "0" + temp;
		    	date += temp;
		    	temp = String.valueOf(dayOfMonth);
		    	if(temp.length() < 2)
		    		temp = "0" + temp;
		    	date += temp;
		    	
		    	// A picked date fills the separate mAssignCalendarInfo, leaving today's entry in
		    	// mCurCalendarInfo as it was.
		    	mCalendarInfo = CityWeatherManager.getInstance(CalendarActivity.this).mAssignCalendarInfo;
		    	mCalendarInfo.date = date;
		    	mCalendarInfo.clear();
		    	refreshCalendar("http://weather.example/xml/almanac_new.jsp?d=" + date);
			}
			else
				Utility.showToast(CalendarActivity.this, "查询日期必须为本年度内的");
		}
	};
	   
	//在后台线程下载黄历数据，完成后保存并刷新界面
	private class UpdateCalendarAsyncTask extends AsyncTask<String, Integer, String> {
		
		/**
		 * Fixed at construction, so a later switch of the activity's mCalendarInfo does not change
		 * which object this download fills.
		 */
		private CalendarInfo mCalendarInfo = null;
		
		public UpdateCalendarAsyncTask(CalendarInfo info) {
			mCalendarInfo = info;
		}

		@Override
		protected String doInBackground(String... params) {
			String content = null;
			
			try 
			{
				URL url = new URL(params[0]);
				URLConnection conn = null;
				if(Utility.isCmwap(CalendarActivity.this)) {
					Proxy p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(android.net.Proxy.getDefaultHost(), 
							android.net.Proxy.getDefaultPort()));
					conn = url.openConnection(p);
				}
				else {
					conn = url.openConnection();
				}
				
				if(conn != null) {
					// Ten seconds for connecting only; reading has no timeout set here.
					conn.setConnectTimeout(10000);
					InputStreamReader isr = new InputStreamReader (conn.getInputStream());
					BufferedReader rd = new BufferedReader(isr);
					content = rd.readLine();
					rd.close();
					// An empty answer or a blank first line is a failed download too.
					if(content == null || content.trim().length() == 0)
						throw new IOException("empty response");
				}
	            		
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				
				Message msg = new Message();
				msg.what = 1;
				mHandler.sendMessageDelayed(msg, 100);
			}
			
			return content;
		}
		
		@Override
		protected void onPostExecute(String result) {    
			if(result != null && result.trim().length() != 0) {
				String filename = CityWeatherManager.FILE_PATH + "/" + mCalendarInfo.filename;
				
				File file = new File(filename);
				if(file != null) {
		    		try (FileOutputStream fos = new FileOutputStream(filename)) {
		    			fos.write(result.getBytes());
		    		}
		    		catch(Exception e) {
						Message msg = new Message();
						msg.what = 1;
						mHandler.sendMessageDelayed(msg, 100);
		    			
		    		}
		    		
		    		mCalendarInfo.readXML(Utility.openXML(filename));
		    		
		    		init();
		    	}
			}
			
			stopProgressDialog();
		}
	}
	
	/**
	 * Without a network only a toast appears. Otherwise it shows the spinner, draws the current
	 * values and starts a task bound to mCalendarInfo as it stands, so callers set mCalendarInfo
	 * and its date first.
	 */
	private void refreshCalendar(String url) {
		if(Utility.isNetworkAvailable(this)) {
			createProgressDialog();
	    	
	    	init();
	    	
	    	UpdateCalendarAsyncTask task = new UpdateCalendarAsyncTask(mCalendarInfo);
	    	task.execute(url);
		}
		else {
			Utility.showToast(this, "网络不可用");
		}
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	DatePickerDialog dpd = null;
    	
        switch (id) {
        	case DATE_DIALOG_ID:
        		dpd = new DatePickerDialog(this,mDateSetListener,mYear, mMonth, mDay);
        		
        		// The neutral button repeats the Today action of onClick.
        		dpd.setButton3("今天",new DialogInterface.OnClickListener(){

        			@Override
        			public void onClick(DialogInterface dialog, int which)
        			{
						mCalendarInfo = CityWeatherManager.getInstance(CalendarActivity.this).mCurCalendarInfo;
				    	
						if(mCalendarInfo.date.equals(mCurDate))
							init();
						else {
					    	mCalendarInfo.date = String.valueOf(mYear);
					    	mCurDate = String.valueOf(mMonth + 1);
					    	if(mCurDate.length() < 2)
					    		mCurDate = "0" + mCurDate;
					    	mCalendarInfo.date += mCurDate;
					    	mCurDate = String.valueOf(mDay);
					    	if(mCurDate.length() < 2)
					    		mCurDate = "0" + mCurDate;
					    	mCalendarInfo.date += mCurDate;
					    	
							mCurDate = mCalendarInfo.date;
					    	refreshCalendar("http://weather.example/xml/almanac_new.jsp?d=" + mCurDate);
							//更新日历信息更新日期
							CityWeatherManager.getInstance(CalendarActivity.this).saveCalendarUpdateDate();
						}
        			}

        		});
        		
        		dpd.setButton2("取消", new DialogInterface.OnClickListener(){

        			@Override
        			public void onClick(DialogInterface dialog, int which)
        			{
        				dialog.dismiss();
        			}
        		});
        		   
                break;
        }
        
        return dpd;
    }
    
    /**
     * Handles only what 1, sent by the download task on failure.
     */
    private class MsgHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			//网络错误
			case 1:
				stopProgressDialog();
				Utility.showToast(CalendarActivity.this, "更新黄历信息失败");
				break;
			}
		}
	}
    
    /**
     * Each call makes a new cancelable spinner and replaces the field.
     */
    private void createProgressDialog() {
		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDlg.setMessage("正在更新数据，请稍候...");
		mProgressDlg.setIndeterminate(false);
		mProgressDlg.setCancelable(true);
		mProgressDlg.show();
    }
    
    /**
     * A second call does nothing, because the field is cleared after cancelling.
     */
    private void stopProgressDialog() {
    	if(mProgressDlg != null) {
    		mProgressDlg.cancel();
    		mProgressDlg = null;
    	}
    }

    
}
