/*
 * Lets the user pick a city to add. The grid starts with hot cities from two resource arrays, and
 * typing a key queries a bundled SQLite city table, first by pinyin prefix and then by name
 * substring. Both searches refill the shared mCityList, which the adapter and the click listener
 * both read. Clicking an item checks the network and duplicates, then an AsyncTask downloads the
 * city's weather text, saves it as a per-city XML file, inserts the city before the last entry in
 * CityWeatherManager and navigates back. mDB is opened in onCreate, closed in onPause and reopened
 * in onResume; download failures reach the UI thread as message 1 to MsgHandler.
 */
package com.NordeNo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.NordeNo.activity.MainActivity;
import com.NordeNo.data.CityWeatherInfo;
import com.NordeNo.data.CityWeatherManager;
import com.NordeNo.util.Utility;
import com.mobclick.android.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class AddCityActivity extends Activity implements TextWatcher,
		View.OnClickListener {

	/**
	 * Parallel to mHotCityIds by index; setDefaultHotCitys loops over this array's length, so the
	 * id array must be at least as long.
	 */
	private String[] mHotCitys; 		// 默认热门城市名字

	private String[] mHotCityIds; 		// 默认热门城市Id

	private Button mBackButton; 		// 回退按钮

	private EditText mFindKeyEditText; 	// 查找关键字编辑

	/**
	 * Space-separated entries: "id name" for hot cities, "nameid name py" for search results. The
	 * adapter holds this same instance, so clearing or refilling it changes what the grid shows.
	 */
	private List<String> mCityList; 	// 城市

	/**
	 * Layout height of the hot-city title, saved in onCreate so setGridAdapter can restore it
	 * after collapsing the title to 0 during a search.
	 */
	private int mHotCityNameHeight; 	// 热门城市标题的高度

	private CityGridAdapter mCityGridAdapter; // 热门城市适配器

	private GridView mHotCityGridView; 	// 热门城市显示

	private TextView mHotCityNameText; 	// 默认热门城市

	private TextView mEmptyTextView; 	// 空提示

	private ImageButton mDeleteButton; 	// 删除EditView中的文字的按钮

	private final String DATABASE_FILENAME = "citydb.db";

	private String DATABASE_PATH; 		// 数据库文件在的路径

	private SQLiteDatabase mDB = null;

	private CityDBAdapter mCityDBAdapter; // 城市数据库适配器

	/**
	 * "WeatherActivity" triggers a prompt toast in onCreate and makes goBack return to
	 * MainActivity; onPostExecute sets it to force that return after a successful add.
	 */
	private String mActivityName = ""; 	// 启动此的Activity

	private ProgressDialog mProgressDlg = null; // 数据加载进度框

	private Handler mHandler = null; 		// 消息处理

	/**
	 * Read by CityGridAdapter.getView to choose the city text width.
	 */
	private int mGridItemType = 0; 		// 热门城市项的显示方式 0表示网格显示, 1表示列表显示

	/**
	 * Rebuilds mCityList from the hot-city arrays; id A and name B at the same index give the
	 * entry "A B".
	 */
	private void setDefaultHotCitys() {
		mCityList.clear();
		for (int i = 0; i < mHotCitys.length; i++) {
			String cityInfo = mHotCityIds[i];
			cityInfo += " ";
			cityInfo += mHotCitys[i];
			mCityList.add(cityInfo);
		}
	}
	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mHotCitys = getResources().getStringArray(R.array.array_hotcity_name);
		mHotCityIds = getResources().getStringArray(R.array.array_hotcity_id);

		setContentView(R.layout.add_city);
		mActivityName = "";
		if (getIntent().getExtras() != null) {
			mActivityName = getIntent().getExtras().getString("activityname");
		}
		if (mActivityName.length() > 0) {
			if (mActivityName.equals("WeatherActivity")) {
				showToast("请先选择一个城市");
			}
		}

		// Created on the UI thread, so messages posted from doInBackground are handled there.
		mHandler = new MsgHandler();
		// 数据库文件路径
		DATABASE_PATH = getFilesDir().getAbsolutePath() + "/databases";

		// 取得注册的控件
		mBackButton = (Button) findViewById(R.id.add_city_back_bn);
		mBackButton.setOnClickListener(this);

		mEmptyTextView = (TextView) findViewById(R.id.empty_textview);
		mDeleteButton = (ImageButton) findViewById(R.id.add_city_delete_bn);
		mDeleteButton.setOnClickListener(this);
		mFindKeyEditText = (EditText) findViewById(R.id.FindKeyEditText);
		mFindKeyEditText.addTextChangedListener(this);

		mHotCityNameText = (TextView) findViewById(R.id.TextDefaultCity);

		// The height is read before any search can set it to 0.
		LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) mHotCityNameText.getLayoutParams();
		mHotCityNameHeight = para.height;

		// 热门城市的列表
		mCityList = new ArrayList<String>();
		setDefaultHotCitys();

		mHotCityGridView = (GridView) findViewById(R.id.GridHotCity);
		mCityGridAdapter = new CityGridAdapter(this, mCityList);
		mHotCityGridView.setAdapter(mCityGridAdapter);
		mHotCityGridView.setOnItemClickListener(new ItemClickListener());

		// Opened here; the first onResume keeps this handle because it is still open.
		mDB = openDatabase();

	}

	/**
	 * On first run copies the raw citydb resource into files/databases in 8 KB chunks, then opens
	 * it. Any exception is printed and null is returned; setGridAdapter then skips its queries.
	 */
	private SQLiteDatabase openDatabase() {
		SQLiteDatabase database = null;
		try {
			String databaseFilename = DATABASE_PATH + "/" + DATABASE_FILENAME;
			File dir = new File(DATABASE_PATH);
			if (!dir.exists())
				dir.mkdir();
			// The copy happens only when the file is missing, so an existing database file is
			// never overwritten from the resource.
			if ((!(new File(databaseFilename)).exists())) {

				InputStream is = this.getResources().openRawResource(R.raw.citydb);
				FileOutputStream fos = new FileOutputStream(databaseFilename);
				byte[] buffer = new byte[8192];
				int count = 0;
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
			}
			database = SQLiteDatabase.openOrCreateDatabase(databaseFilename, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return database;
	}

	// 确保加载
	public synchronized void ensureLoaded() {
		// Runs loadTxt on a new thread and closes the adapter afterwards; an IOException is
		// rethrown there as a RuntimeException. synchronized guards only the start of the thread,
		// not the load.
		new Thread(new Runnable() {
			public void run() {
				try {
					loadTxt();
					mCityDBAdapter.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}).start();
	}

	// 使用城市数据库操作类，加载查找文字
	public void loadTxt() throws IOException {
		// Reads the raw city text resource line by line and inserts the first three trimmed
		// space-separated fields of each line. Lines with fewer fields are skipped and extra
		// fields are ignored, e.g. "a b c d" inserts a, b and c. Only the reader is closed here;
		// the caller closes the adapter.
		mCityDBAdapter = new CityDBAdapter(this).open();
		InputStream inputStream = getResources().openRawResource(R.raw.city);
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		String line = "";
		try {
			while (true) {
				line = reader.readLine();
				if (line == null) {
					break;
				}
				// A double space yields an empty field, e.g. "a  b c" splits to "a", "", "b", "c".
				String[] strings = TextUtils.split(line, " ");
				if (strings.length >= 3) {
					mCityDBAdapter.insert(strings[0].trim(),
							strings[1].trim(), strings[2].trim());
				}
			}
		} finally {
			reader.close();
		}
	}

	// 查找EditText修改时的回调函数
	@Override
	public void afterTextChanged(Editable s) {
		// The key is lower-cased and trimmed; input of only spaces becomes empty and restores the
		// hot-city view.
		String key = s.toString();
		key = key.toLowerCase();
		key = key.trim();
		setGridAdapter(key);
	}

	// 城市列表更新函数，根据key来查找替代的城市
	public void setGridAdapter(String key) {
		// Queries run only with a database and a non-empty key. With a null mDB the layout switch
		// below still runs, and mCityList keeps its old entries.
		if (mDB != null && key.length() > 0) {

			// Pinyin prefix match: key "bj" becomes "bj%". It is bound as a parameter, so quotes
			// are not read as SQL, though % and _ in the key still act as wildcards.
			String value = key + "%";
			String[] args1 = { value };
			String sql = "select nameid, name, py from city where py like ?";

			Cursor cursor = mDB.rawQuery(sql, args1);

			// 先查找拼音
			mCityList.clear();
			if (cursor.moveToFirst()) {

				do {
					String nameid = cursor.getString(0);
					String name = cursor.getString(1);
					String p = cursor.getString(2);
					String cityInfo = nameid + " " + name + " " + p;
					mCityList.add(cityInfo);
				} while (cursor.moveToNext());
				// mCityList is already the adapter's list, so this assigns the same instance.
				mCityGridAdapter.setCityList(mCityList);
			} else {
				// The name search runs only when the pinyin search found nothing, matching the key
				// anywhere in the name.
				String value1 = "%" + key + "%";
				String[] args2 = { value1 };
				String sql1 = "select nameid, name, py from city where name like ?";
				Cursor cursor1 = mDB.rawQuery(sql1, args2);

				// 查找城市
				if (cursor1.moveToFirst()) {
					do {
						String nameid = cursor1.getString(0);
						String name = cursor1.getString(1);
						String p = cursor1.getString(2);
						String cityInfo = nameid + " " + name + " " + p;
						mCityList.add(cityInfo);
					} while (cursor1.moveToNext());
					mCityGridAdapter.setCityList(mCityList);
				}
				cursor1.close();
			}
			cursor.close();
		}
		// Search mode uses one column, hides and collapses the title, and shows the empty hint
		// when nothing matched.
		if (key.length() > 0) {
			mGridItemType = 1;
			mDeleteButton.setVisibility(View.VISIBLE);
			mHotCityGridView.setNumColumns(1);

			LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) mHotCityNameText
					.getLayoutParams();
			// Height 0 frees the title's space; INVISIBLE alone would keep it.
			para.height = 0;
			mHotCityNameText.setLayoutParams(para); 
			mHotCityNameText.setVisibility(View.INVISIBLE);			
			if (mCityList.size() <= 0) {
				mEmptyTextView.setVisibility(View.VISIBLE);
			} else {
				mEmptyTextView.setVisibility(View.GONE);
			}
		} else {
			// An empty key restores the hot cities, four columns and the saved title height.
			setDefaultHotCitys();
			mGridItemType = 0;
			mDeleteButton.setVisibility(View.INVISIBLE);
			mHotCityGridView.setNumColumns(4);
			LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) mHotCityNameText
					.getLayoutParams();
			para.height = mHotCityNameHeight;
			mHotCityNameText.setLayoutParams(para);
			mHotCityNameText.setVisibility(View.VISIBLE);
			mEmptyTextView.setVisibility(View.GONE);
		}
		// Runs after both branches, so the grid redraws with the new list, column count and width
		// mode.
		mCityGridAdapter.notifyDataSetChanged();
	}

	// 修改查找关键字前的回调函数
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	// 修改查找关键字中的回调函数
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	// 点击回退按钮时的回调函数
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through goBack, so an explicit target activity is started instead of
		// only finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	protected void onResume() {
		// The database is reopened on every resume because onPause closes it; the first resume
		// keeps the one onCreate opened.
		if (mDB == null || !mDB.isOpen()) {
			mDB = openDatabase();
		}
		super.onResume();
		MobclickAgent.onResume(this); 
	}

	@Override
	protected void onPause() {
		if (mDB != null) {
			mDB.close();
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 回退方法
	private void goBack() {
		// "WeatherActivity" leads to MainActivity; any other value, including empty, leads to
		// CityManagerActivity. This activity is then finished.
		Intent intent;
		if (mActivityName.length() > 0) {
			if (mActivityName.equals("WeatherActivity")) {
				intent = new Intent(AddCityActivity.this, MainActivity.class);

			} else {
				intent = new Intent(AddCityActivity.this,
						CityManagerActivity.class);
			}
		} else {
			intent = new Intent(AddCityActivity.this, CityManagerActivity.class);

		}
		startActivity(intent);
		overridePendingTransition(R.anim.enter, R.anim.exit);
		finish();
	}

	// 点击按钮回调
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_city_back_bn:
			goBack();
			break;
		case R.id.add_city_delete_bn:
			// setText("") already fires afterTextChanged with an empty key; the explicit call runs
			// the same reset again.
			mFindKeyEditText.setText("");
			setGridAdapter("");
			break;
		}

	}

	// 热门城市数据显示的Adapter
	public class CityGridAdapter extends BaseAdapter {

		// 热门城市列表
		private List<String> mHotCityList;

		// XML扩展
		private LayoutInflater mInflater = null;

		// Context
		private Context mContext;

		/**
		 * Keeps a reference to the given list, not a copy.
		 */
		public CityGridAdapter(Context context, List<String> list) {
			mContext = context;
			mHotCityList = list;
			mInflater = LayoutInflater.from(mContext);
		}

		// 设置热门城市列表
		public void setCityList(List<String> list) {
			mHotCityList = list;
		}

		@Override
		public int getCount() {
			return mHotCityList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the entry; the click listener reads mCityList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Shows field 0 for one-field entries and field 1 for two or three fields; longer entries
		 * stay whole. A dot after index 0 splits it, e.g. "X.Y" shows "Y" with the label " - X".
		 * Recycled views are reused.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String subcityname = "";
			String cityname = mHotCityList.get(position);
			String[] strings = TextUtils.split(cityname, " ");
			if (strings.length == 1) {
				cityname = strings[0];
			} else if (strings.length == 2) {
				cityname = strings[1];
			} else if (strings.length == 3) {
				cityname = strings[1];
			}
			int pos = cityname.lastIndexOf(".");
			if (pos > 0) {
				subcityname = cityname.substring(0, pos);
				cityname = cityname.substring(pos + 1);
			}
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(R.layout.griditem_city, parent, false);
			}
			TextView citytext = (TextView) view.findViewById(R.id.griditem_city_name);
			TextView subcitytext = (TextView) view.findViewById(R.id.griditem_city_parent);
			if (subcityname.length() > 0) {
				subcitytext.setVisibility(View.VISIBLE);
				subcitytext.setText(" - " + subcityname);
			} else {
				// The text is also cleared because a recycled view may still hold another entry's
				// label.
				subcitytext.setVisibility(View.INVISIBLE);
				subcitytext.setText("");
			}
			LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) citytext.getLayoutParams();
			// Grid mode fills the cell width; list mode wraps the text.
			if (mGridItemType == 0) {
				para.width = LinearLayout.LayoutParams.FILL_PARENT;
			} else {
				para.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			}
			citytext.setLayoutParams(para);
			citytext.setText(cityname);
			return view;
		}
	}

	// 热门城市项点击回调函数监听器类
	class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String strCityName = "";
			String strCityId = "";
			// Entries with two or three fields give id and name; any other count leaves both
			// empty.
			String item = mCityList.get(position);
			String[] strings = TextUtils.split(item, " ");
			if (strings.length == 2) {
				strCityId = strings[0];
				strCityName = strings[1];
			} else if (strings.length == 3) {
				strCityId = strings[0];
				strCityName = strings[1];
			}
			// The network is checked first, then duplicates by city id.
			if (Utility.isNetworkAvailable(AddCityActivity.this)) {
				// 不能添加重复的城市
				if (CityWeatherManager.getInstance(AddCityActivity.this)
						.getItem(strCityId) == null) {
					// Drops the parent prefix as getView does: "X.Y" becomes "Y".
					int pos = strCityName.lastIndexOf(".");
					if (pos > 0) {
						strCityName = strCityName.substring(pos + 1);
					}
					CityWeatherInfo info = new CityWeatherInfo();
					info.mCityId = strCityId;
					info.mCityName = strCityName;
					// Closed later by onPostExecute or by message 1.
					createProgressDialog();
					refreshWeather(info);
				} else {
					Utility.showToast(AddCityActivity.this, "不能重复添加此城市");
				}
			} else {
				Utility.showToast(AddCityActivity.this, "网络不可用");
			}
		}
	}
	/**
	 * Only what == 1 is handled: it closes the dialog and reports failure.
	 */
	private class MsgHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 1:
				stopProgressDialog();
				Utility.showToast(AddCityActivity.this, "添加城市失败");
				break;
			}
		}
	}

	/**
	 * Cancelable, so the user can dismiss it while the task keeps running.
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
	 * Nulling the field makes a second call a no-op, e.g. after a failed download triggers both
	 * message 1 and the null branch of onPostExecute.
	 */
	private void stopProgressDialog() {
		if (mProgressDlg != null) {
			mProgressDlg.cancel();
			mProgressDlg = null;
		}
	}

	/**
	 * Appends the city id as the cid query parameter and checks the network again before starting
	 * the task.
	 */
	private void refreshWeather(CityWeatherInfo info) {
				if (info != null) {
					if (Utility.isNetworkAvailable(AddCityActivity.this)) {
						String cityId = info.mCityId;
						String urlstr = "http://weather.example/xml/weather/weather_and.jsp?cid=" + cityId;
						UpdateWeatherAsyncTask task = new UpdateWeatherAsyncTask(info);
						task.execute(new String[] { urlstr });

					} else {
						Utility.showToast(AddCityActivity.this, "网络不可用");
					}
				}

	}

	// UpdateWeatherAsyncTask
	class UpdateWeatherAsyncTask extends AsyncTask<String, Integer, String> {
		/**
		 * The city being added, carried from the click to onPostExecute.
		 */
		CityWeatherInfo mCurInfo = null;

		public UpdateWeatherAsyncTask(CityWeatherInfo info) {
			mCurInfo = info;
		}

		@Override
		protected String doInBackground(String... params) {
			String content = null;
			try {
				URL url = new URL(params[0]);
				URLConnection conn = null;
				if (Utility.isCmwap(AddCityActivity.this)) {// CMWAP网络通过代理访问
					Proxy proxy = new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress(
									android.net.Proxy.getDefaultHost(),
									android.net.Proxy.getDefaultPort()));
					conn = url.openConnection(proxy);

				} else { // 其他网络直接连接
					conn = url.openConnection();
				}
				if (conn != null) {
					conn.setConnectTimeout(10000);
					InputStreamReader isr = new InputStreamReader(conn.getInputStream());
					BufferedReader rd = new BufferedReader(isr);
					content = rd.readLine();// 获取天气文件
					rd.close();
				}
			} catch (SocketTimeoutException ex) {
				// 连接超时处理
				ex.printStackTrace();
				Message msg = new Message();
				msg.what = 1;
				mHandler.sendMessageDelayed(msg, 100);
			} catch (Exception ex) {
				ex.printStackTrace();
				Message msg = new Message();
				msg.what = 1;
				mHandler.sendMessageDelayed(msg, 100);
			}

			return content;
		}

		@Override
		protected void onPostExecute(String result) {
			// Both a null and a blank result count as failure.
			if (result != null) {
				if(result.trim().length()==0){
					stopProgressDialog();
					Utility.showToast(AddCityActivity.this, "添加城市失败");
					return;
				}
				if (mCurInfo != null) {
					String cityid = mCurInfo.mCityId;
					// Saved as weather_<cityid>.xml under CityWeatherManager.FILE_PATH, replacing
					// any earlier file; getBytes uses the platform default charset.
					String filename = CityWeatherManager.FILE_PATH + "/weather_" + cityid + ".xml";
					File file = new File(filename);
					if (file != null) {
						try (FileOutputStream fos = new FileOutputStream(filename)) {
							fos.write(result.getBytes());
						} catch (Exception e) {
							// A write failure posts message 1 and returns before the manager is
							// changed.
							Message msg = new Message();
							msg.what = 1;
							mHandler.sendMessageDelayed(msg, 100);
							return;
						}
						// The saved file is parsed into mCurInfo before the city is added.
						mCurInfo.readXML(Utility.openXML(filename));
						Utility.updateAppWidget(AddCityActivity.this);
						// 新城市插入到最后一个城市之前
						CityWeatherInfo lastItem = CityWeatherManager.getInstance(AddCityActivity.this).getItem(
								CityWeatherManager.getInstance(AddCityActivity.this).getSize() - 1);
						// Moves the last city behind the new one: [A, B, L] becomes [A, B, N, L].
						// This needs getSize() to be at least 1.
						CityWeatherManager.getInstance(AddCityActivity.this).deleteCity(lastItem);
						CityWeatherManager.getInstance(AddCityActivity.this).addCity(mCurInfo);
						CityWeatherManager.getInstance(AddCityActivity.this).addCity(lastItem);
						CityWeatherManager.getInstance(AddCityActivity.this).setCurInfo(mCurInfo);
						// Makes goBack open MainActivity however this activity was started.
						mActivityName = "WeatherActivity";
						goBack();
						stopProgressDialog();
					}
				}

			} else {
				stopProgressDialog();
				Utility.showToast(AddCityActivity.this, "添加城市失败");
			}
		}

	}
}
