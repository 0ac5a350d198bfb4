/*
 * Keeps the app-wide list of cities loaded from weather_*.xml files in the app files directory,
 * along with the current almanac (calendar) and constellation data, and refreshes each of them
 * from HTTP feeds. loadCityWeather scans FILE_PATH, builds one CityWeatherInfo per file, and
 * appends a blank placeholder entry (mAddItem) while fewer than nine entries exist; addCity and
 * deleteCity then move that placeholder in or out. Each update method starts an AsyncTask that
 * reads one line of the response in the background, overwrites the matching file on the main
 * thread and re-parses it into the shared info object. The constructor sets the static mContext
 * and FILE_PATH, so an instance must exist before any file-based method runs.
 */
package com.NordeNo.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.NordeNo.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CityWeatherManager {
	
	/**
	 * Shared with the inner tasks and reassigned on every constructor call, including direct
	 * construction that does not go through getInstance.
	 */
	public static Context mContext = null;
	private static CityWeatherManager mInstance = null;
	
	
	/**
	 * Null until the first instance is constructed; every weather, calendar and constellation file
	 * path is built from it.
	 */
	public static String FILE_PATH; //存放feed城市天气XML文件的目录
	
		
	/**
	 * The placeholder entry, created anew by each loadCityXML; its presence in the list is tracked
	 * by mIsExistAddItem.
	 */
	private CityWeatherInfo     mAddItem = null;
	private List<CityWeatherInfo> mCityWeatherList  = null;
	private CityWeatherInfo mCurWeatherInfo      = null; //当前显示城市天气
	public CalendarInfo     mCurCalendarInfo = null; //当前显示黄历信息
	public CalendarInfo    mAssignCalendarInfo = null; //从GOTO跳入黄历时选定的日期
	public ConstellationInfo mConstellationInfo = null;
	        
	private List<String> mWeatherFileLst = new ArrayList<String>(); //XML读取时，读取XML列表
	private boolean   mLoadedXml    = false; //是否已经加载过天气XML
	/**
	 * getNextItem and getPrevItem consult this flag to step around the placeholder slot.
	 */
	private boolean mIsExistAddItem = false; //是否已经添加加号项到城市列表中
			
	
	/**
	 * Restores the saved publish dates and constellation id from default SharedPreferences; an id
	 * never saved reads as -1, so updateConstellation then requests cid=0.
	 */
	public CityWeatherManager(Context c) {
		mContext = c;
		mCityWeatherList = new ArrayList<CityWeatherInfo>();
		mCurCalendarInfo = new CalendarInfo();
		mCurCalendarInfo.filename = "calendar.xml";
		mCurCalendarInfo.publishtime = PreferenceManager.getDefaultSharedPreferences(c).getString("calendar_publishtime", "");
		
		mAssignCalendarInfo = new CalendarInfo();
		mAssignCalendarInfo.filename = "assigncalendar.xml";
		
		mConstellationInfo = new ConstellationInfo();
		mConstellationInfo.id = PreferenceManager.getDefaultSharedPreferences(c).getInt("constellation_id", -1);
		mConstellationInfo.publishtime = PreferenceManager.getDefaultSharedPreferences(c).getString("constellation_publishtime", "");
		
		FILE_PATH = mContext.getFilesDir().getAbsolutePath();
		
	}	
	
	/**
	 * Later calls return the first instance and ignore their Context argument.
	 */
	public static CityWeatherManager getInstance(Context c) {
		if (mInstance == null ) {
			mInstance = new CityWeatherManager(c);
		}
		return mInstance;
	}
	
	/**
	 * The new city is appended after any placeholder already in the list. Example: with 9 entries
	 * including the placeholder, adding a city gives 10, so the placeholder is removed and 9 real
	 * cities remain.
	 */
	public void addCity(CityWeatherInfo city) {
		mCityWeatherList.add(city);
		// 超过9项时去掉加号项
		if (getSize() > 9) {
			deleteCity(mAddItem);
			mIsExistAddItem = false;
		}
	}
	
	/**
	 * After a successful removal leaves fewer than 9 entries, the placeholder is appended at the
	 * end if it is absent. Example: 9 cities, delete one, 8 remain, placeholder added, size 9.
	 */
	public boolean deleteCity(CityWeatherInfo city) {		
		boolean ret = mCityWeatherList.remove(city);
		if (ret && getSize() < 9 && !mIsExistAddItem) {
			mCityWeatherList.add(mAddItem);
			mIsExistAddItem = true;
		}
		return ret;
	}
		
	public int getSize() {
		return mCityWeatherList.size();
	}
	
	/**
	 * Returns the first entry in list order that is both empty and still in STATUS_INIT, or null
	 * when none matches.
	 */
	public CityWeatherInfo getEmptyItem() {
		for (int i = 0; i < getSize(); i++) {
			CityWeatherInfo info = mCityWeatherList.get(i);
			if (info.isEmpty() && info.mStatus == CityWeatherInfo.STATUS.STATUS_INIT) {
				return info;
			}
		}		
		return null;
	}
	
	/**
	 * Out-of-range indexes, negative ones included, yield null instead of throwing.
	 */
	public CityWeatherInfo getItem(int index) {
		CityWeatherInfo result = null;
		if (index >= 0 && index < getSize()) {
			result = mCityWeatherList.get(index);
		}		
		return result;
	}
	
	/**
	 * Matches on mCityId with equals and returns the first hit, or null when none matches.
	 */
	public CityWeatherInfo getItem(String id) {
		for (int i = 0; i < getSize(); i++) {
			CityWeatherInfo info = mCityWeatherList.get(i);
			if (info.mCityId.equals(id)) {
				return info;
			}
		}		
		return null;
	}

	public void setCurInfo(CityWeatherInfo info) {
		this.mCurWeatherInfo = info;		
	}
	
	public CityWeatherInfo getCurInfo() {		
		// Falls back to the first entry only when the list holds more than one element, so a list
		// of exactly one entry yields null.
		return (mCurWeatherInfo != null) ? mCurWeatherInfo : (mCityWeatherList.size() > 1 ? mCityWeatherList.get(0) : null );
	}
	
	/**
	 * Compares by reference, not equals, so an equal but distinct object gives -1.
	 */
	public int getInfoIndex(CityWeatherInfo info) {
		int result = -1;
		for (int i = 0; i < getSize(); i++) {
			CityWeatherInfo temp = mCityWeatherList.get(i);
			if (temp == info){
				result = i;
				break;
			}
		}	
		return result;
	}
	
	/**
	 * Returns the first entry in list order whose status is STATUS_NEED_BE_UPDATE, or null.
	 */
	public CityWeatherInfo getNeedUpdateItem() {
		for (int i = 0; i < getSize(); i++) {
			CityWeatherInfo info = mCityWeatherList.get(i);
			if (info.mStatus == CityWeatherInfo.STATUS.STATUS_NEED_BE_UPDATE ) {
				return info;
			}
		}		
		return null;
	}
	
	/**
	 * Wraps from the last entry to index 0. If the next entry has STATUS_NOSET while the
	 * placeholder is present, the first entry is returned instead. Returns null when curinfo is
	 * not in the list, since it is matched by reference.
	 */
	public CityWeatherInfo getNextItem(CityWeatherInfo curinfo) {		
		for (int i = 0; i < getSize(); i++) {
			CityWeatherInfo info = mCityWeatherList.get(i);
			if (info == curinfo) {
				CityWeatherInfo result;
				if (i+1 < getSize() ) {
					result = mCityWeatherList.get(i+1);
				} else {
					result = mCityWeatherList.get(0);
				}
				if (result.mStatus == CityWeatherInfo.STATUS.STATUS_NOSET && mIsExistAddItem) {					
					result = mCityWeatherList.get(0);
				}		
				return result;
			}
		}			
		
		return null;
	}
	
	/**
	 * From index 0 it wraps to size-2 when the placeholder is present, skipping the last slot,
	 * otherwise to size-1. Example: [A,B,C,+] from A gives C.
	 */
	public CityWeatherInfo getPrevItem(CityWeatherInfo curinfo) {
		for (int i = 0; i < getSize(); i++) {
			CityWeatherInfo info = mCityWeatherList.get(i);
			if (info == curinfo) {
				CityWeatherInfo result;
				if (i-1 >= 0  ) {
					result = mCityWeatherList.get(i-1);
				} else {
					if (mIsExistAddItem) {
						result = mCityWeatherList.get(getSize() - 2);
					} else {
						result = mCityWeatherList.get(getSize() - 1);
					}					
				}
				
				return result;
			}
		}			
		
		return null;
	}
	
	/**
	 * Stamps today's date in memory and writes it to preferences with a synchronous commit.
	 */
	public void saveCalendarUpdateDate() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();	
		mCurCalendarInfo.publishtime = Utility.getCurDate();
		editor.putString("calendar_publishtime", mCurCalendarInfo.publishtime);
		editor.commit();			
	}
	
	public void saveConstellationUpdateDate() {	
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();	
		mConstellationInfo.publishtime = Utility.getCurDate();
		editor.putString("constellation_publishtime", mConstellationInfo.publishtime);
		editor.putInt("constellation_id", mConstellationInfo.id);
		editor.commit();
	}
		
	/**
	 * True once at least min minutes have passed since the city's weather file was last modified.
	 * Example: file written 10:00, min 30, at 10:30 it returns true.
	 */
	public boolean isNeedUpdate(CityWeatherInfo info, int min) {
		Calendar  c = Calendar.getInstance(); 
		String filename = FILE_PATH + "/weather_" + info.mCityId + ".xml";		
		long lastmodify = Utility.getFileLastModified(filename);		
		Date   date   =   new   Date (lastmodify);  		
		c.setTime(date);
		c.add(Calendar.MINUTE, min);
		date =  c.getTime(); 
		Date cur = new Date();					
		return (cur.compareTo(date) >= 0);
	}
	
	/**
	 * Formats the file's modification time as zero-padded HH:mm in the default time zone, e.g.
	 * 9:05 becomes "09:05".
	 */
	public String getUpdateTime(CityWeatherInfo info) {
		Calendar  c = Calendar.getInstance(); 
		String filename = FILE_PATH + "/weather_" + info.mCityId + ".xml";		
		long lastmodify = Utility.getFileLastModified(filename);		
		Date   date   =   new   Date (lastmodify);  		
		c.setTime(date);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int min  = c.get(Calendar.MINUTE);
		String result = String.valueOf(hour);
		if (result.length() < 2) result = "0" + result;
		result += ":";
		String temp = String.valueOf(min);
		if (temp.length() < 2) temp = "0" + temp;
		 
		result += temp;
		
		
		return result;
	}
	
	/**
	 * Same test as isNeedUpdate, but the interval is counted in hours.
	 */
	public boolean isExpired(CityWeatherInfo info, int hours) {
		Calendar  c = Calendar.getInstance(); 
		String filename = FILE_PATH + "/weather_" + info.mCityId + ".xml";		
		long lastmodify = Utility.getFileLastModified(filename);		
		Date   date   =   new   Date (lastmodify);  		
		c.setTime(date);
		c.add(Calendar.HOUR, hours);
		date =  c.getTime();
		Date cur = new Date();
		return (cur.compareTo(date) >= 0);		
	}
	

	
	/**
	 * The condition is true exactly when the list is empty, so a reload runs whenever the list is
	 * empty, whatever mLoadedXml holds.
	 */
	public void loadCityWeather() {
		if ((!mLoadedXml) && this.getSize() <= 0 || (getSize() <= 0)) {
			mLoadedXml = true;
			// Fills mWeatherFileLst with every matching path; loadCityXML consumes and then clears
			// it.
			getWeatherFiles(FILE_PATH, "xml", true);
			loadCityXML();						
		}
	}
	

	/**
	 * The city id is the text between the last '_' in the full path and ".xml". Example: a name
	 * ending "weather_abc.xml" gives "abc".
	 */
	private void loadCityXML() {
		for (int i = 0; i < mWeatherFileLst.size(); i++) {
			String filename = mWeatherFileLst.get(i);
			CityWeatherInfo info = new CityWeatherInfo();
			int pos1 = filename.lastIndexOf("_");
			int pos2 = filename.indexOf(".xml");
			info.mCityId = filename.substring(pos1 + 1, pos2);
			// Parses the file even if the id turns out empty or duplicated; only the add below is
			// skipped.
			info.readXML(Utility.openXML(filename));
			// Skips empty ids and ids already present, so reloading never duplicates a city.
			if ((info.mCityId.length() > 0)&&(getItem(info.mCityId) == null)) {
				addCity(info);
			}														
		}
		mAddItem = new CityWeatherInfo();
		// Adding at 8 entries gives 9, which does not exceed addCity's cap, so the placeholder
		// stays.
		if (getSize() < 9) {								
			addCity(mAddItem);
			mIsExistAddItem = true;
		}	
		
		// The calendar and constellation data are reread from fixed file names in the same
		// directory.
		mCurCalendarInfo.readXML(Utility.openXML(FILE_PATH + "/" + "calendar.xml"));
		mConstellationInfo.readXML(Utility.openXML(FILE_PATH + "/" + "constellation.xml"));
		// Cleared so the next scan does not parse the same paths twice.
		mWeatherFileLst.clear();  
	}
	
	public void  updateWeather(CityWeatherInfo info) {
		// Offline calls do nothing; no request is queued for later.
		if(Utility.isNetworkAvailable(mContext)) {
			String url = "http://weather.example/xml/weather/weather_and.jsp?cid=" + info.mCityId;
			UpdateWeatherAsyncTask task = new UpdateWeatherAsyncTask(info);		
			task.execute(url);
		}

	}
	
	public void updateCalendar() {		
		if(Utility.isNetworkAvailable(mContext)) {
			// Today's date is set before the request and used as the d parameter; it reaches
			// preferences only after a successful download.
			mCurCalendarInfo.publishtime = Utility.getCurDate();
			String url = "http://weather.example/xml/almanac_new.jsp?d=" + mCurCalendarInfo.publishtime;
			UpdateCalendarAsyncTask task = new UpdateCalendarAsyncTask(mCurCalendarInfo);
			task.execute(url);
		}

		
	}
	
	public void updateConstellation() {
		
		if(Utility.isNetworkAvailable(mContext)) {
			// The server index is one higher than the stored id, e.g. id 0 requests cid=1.
			String url = "http://weather.example/xml/constell.jsp?cid=" + String.valueOf(mConstellationInfo.id + 1);
			UpdateConstellationAsyncTask task = new UpdateConstellationAsyncTask(mConstellationInfo);		
			task.execute(url);
		}

		
	}
	
	
	/**
	 * One instance per request; it writes into the CityWeatherInfo it was given, so that object is
	 * updated in place.
	 */
	public class UpdateWeatherAsyncTask extends AsyncTask<String, Integer, String> {	
		CityWeatherInfo mCurInfo = null;
		
		public UpdateWeatherAsyncTask(CityWeatherInfo info){
			mCurInfo = info;						
		}
		
		@Override   
		protected String doInBackground(String... params) {
			String content = null;
			try {		
				URL url = new URL(params[0]);
				URLConnection conn;
				// When Utility.isCmwap holds, the request goes through the device's default HTTP
				// proxy host and port.
				if (Utility.isCmwap(mContext)){
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
					conn = url.openConnection(proxy);
				} else {
					conn = url.openConnection();
				}
				if (conn != null) {
					
		           conn.setConnectTimeout(10000);   //设置超时时间
		            InputStreamReader isr = new InputStreamReader(conn.getInputStream());  
		            BufferedReader rd = new BufferedReader(isr);
		            // Only the first line of the response is kept, so the feed must arrive as a
		            // single line or the rest is dropped.
		            content = rd.readLine();   //返回结果
		            rd.close();
		             
				}
							
			} catch (Exception ex) {
				// Any failure leaves content null, which makes onPostExecute do nothing.
				ex.printStackTrace();	
			}			
			return content;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Null or blank responses, or a task without a city, leave the existing file
			// untouched.
			if (result != null &&  (result.trim().length() != 0) && (mCurInfo != null)) {
				String cityid = mCurInfo.mCityId;
				String filename = FILE_PATH + "/weather_" + cityid + ".xml"	;
				File file = new File(filename);
				if (file != null) {
					try (FileOutputStream fos = new FileOutputStream(filename)) {
						// Overwrites the file with default-charset bytes. A write error leaves the
						// parsed data and the widget as they were.
						fos.write(result.getBytes());
					} catch (Exception ex) {
						return;
					}
										
					// Runs on the main thread after the write, reparsing from disk and then
					// refreshing the app widget.
					mCurInfo.readXML(Utility.openXML(filename));				 
					Utility.updateAppWidget(mContext);				
				}							
				
			 }
		}		
		 
	}
	
	
	/**
	 * Writes to the info object's own filename, which for mCurCalendarInfo is calendar.xml.
	 */
	private class UpdateCalendarAsyncTask extends AsyncTask<String, Integer, String> {	
		private CalendarInfo mCalendarInfo = null;
		public UpdateCalendarAsyncTask(CalendarInfo info) {
			mCalendarInfo = info;
		}
		
		@Override   
		protected String doInBackground(String... params) {
			String content = null;
			try {		
				URL url = new URL(params[0]);
				URLConnection conn;
				if (Utility.isCmwap(mContext)){
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
					conn = url.openConnection(proxy);
				} else {
					conn = url.openConnection();
				}
				if (conn != null) {
					
			           conn.setConnectTimeout(10000);   //设置超时时间
			            InputStreamReader isr = new InputStreamReader(conn.getInputStream());  
			            BufferedReader rd = new BufferedReader(isr);
			            content = rd.readLine();   //XML内容返回结果
			            rd.close();
			             
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();	
			}			
			return content;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (result != null &&  (result.trim().length() != 0)) {
				
				String filename = FILE_PATH + "/" + mCalendarInfo.filename;
				File file = new File(filename);
				if (file != null) {
					try (FileOutputStream fos = new FileOutputStream(filename)) {
						fos.write(result.getBytes());
					} catch (Exception e) {return;}
					
					mCalendarInfo.readXML(Utility.openXML(filename));
					// The date is stamped through the singleton's mCurCalendarInfo, the same
					// object updateCalendar passes in.
					CityWeatherManager.getInstance(mContext).saveCalendarUpdateDate();
				}							
				
			 }
		}		
		 
	}
	
	private class UpdateConstellationAsyncTask extends AsyncTask<String, Integer, String> {	
		/**
		 * Shadows the outer field of the same name; updateConstellation passes that same object
		 * in.
		 */
		private ConstellationInfo mConstellationInfo = null; 
		public UpdateConstellationAsyncTask(ConstellationInfo info) {
			mConstellationInfo = info;
		}
		
		@Override   
		protected String doInBackground(String... params) {
			String content = null;
			try {		
				URL url = new URL(params[0]);
				URLConnection conn;
				if (Utility.isCmwap(mContext)){
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
					conn = url.openConnection(proxy);
				} else {
					conn = url.openConnection();
				}
				if (conn != null) {
					
			           conn.setConnectTimeout(10000);   //设置超时时间
			            InputStreamReader isr = new InputStreamReader(conn.getInputStream());  
			            BufferedReader rd = new BufferedReader(isr);
			            content = rd.readLine();   //XML内容返回结果
			            rd.close();
			             
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();	
			}			
			return content;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (result != null &&  (result.trim().length() != 0)) {
				
				String filename = FILE_PATH + "/" + "constellation.xml";
				File file = new File(filename);
				if (file != null) {
					try (FileOutputStream fos = new FileOutputStream(filename)) {
						fos.write(result.getBytes());
					} catch (Exception e) {return;}
										
					mConstellationInfo.readXML(Utility.openXML(filename));
					// Persists the date and the current id so the constructor can restore them.
					CityWeatherManager.getInstance(mContext).saveConstellationUpdateDate();
				}							
				
			 }
		}		
		 
	}

	/**
	 * The extension test compares the last Extension.length() characters of the full path, so
	 * "xml" matches any name ending in those letters. Only paths containing "weather_", e.g.
	 * ".../weather_abc.xml", are kept. With IsIterative false the loop stops after the first plain
	 * file, whether or not it matched.
	 */
	public void getWeatherFiles(String Path, String Extension, boolean IsIterative) {
        //搜索目录，扩展名，是否在第一个文件后继续搜索
        File[] files = (new File(Path)).listFiles();
        
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (f.isFile()) {
                if (f.getPath().substring((f.getPath().length() - Extension.length())).equals(Extension)) //判断扩展名
                {
                	String file = f.getPath(); //全路径名
                	if (file.contains("weather_"))
                		mWeatherFileLst.add(file);                
                }

                if (!IsIterative)
                    break;
            }
            
        }
    }
	
	
}
