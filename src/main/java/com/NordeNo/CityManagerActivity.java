/*
 * Shows the saved cities in a grid and refreshes their weather one city at a time. A refresh marks
 * cities for update, and refreshWeather starts an UpdateWeatherAsyncTask for mCurCityWeatherInfo.
 * On success, the task's onPostExecute saves the first response line to a per-city XML file,
 * parses it back and posts message 0 so MsgHandler picks the next city; any failure posts message
 * 1, which resets statuses and re-enables the refresh area. The grid adapter draws each cell from
 * its item's status, so every status change here is followed by notifyDataSetChanged before it
 * becomes visible. A long press stores the chosen city in mCurCityWeatherInfo, and the context
 * menu's update and delete actions then act on that stored city.
 */
package com.NordeNo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.NordeNo.data.CityWeatherInfo;
import com.NordeNo.data.CityWeatherManager;
import com.NordeNo.tools.MyTools;
import com.NordeNo.util.Utility;
import com.NordeNo.util.WeatherInfoUtil;
import com.mobclick.android.MobclickAgent;
import com.nono.Ae77626a7345549f580d75bdcb2af4dc5;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class CityManagerActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Context menu item ids; with Menu.FIRST equal to 1 they are 2 and 3, and
	 * onContextItemSelected dispatches on exactly these two values.
	 */
	private static final int UPDATE_CITY_WEATHER = Menu.FIRST + 1;
	private static final int DELETE_CITY = Menu.FIRST + 2;

	private Handler mHandler = null;
	private GridView mCityGridView;
	private CityGridAdapter mCityGridAdapter;
	private CityWeatherManager mCityWeatherManager;
	/**
	 * The city the next fetch or context-menu action applies to; onResume, the refresh click, the
	 * long-press listener and MsgHandler set it, and null means there is nothing to act on.
	 */
	private CityWeatherInfo mCurCityWeatherInfo = null;
	private ImageView mRefreshImgView;
	private LinearLayout mRefreshLayout;
	private LinearLayout layout;
	private Ae77626a7345549f580d75bdcb2af4dc5 adViewLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.city_manage);
		mCityWeatherManager = CityWeatherManager.getInstance(this);
		mRefreshImgView = (ImageView) findViewById(R.id.city_manage_refresh_bn);
		// Created on the main thread, so messages posted from the background task are handled on
		// the UI thread, where views and statuses can be changed.
		mHandler = new MsgHandler();

		Button btn_return = (Button) findViewById(R.id.btn_return);
		btn_return.setOnClickListener(this);

		mRefreshLayout = (LinearLayout) findViewById(R.id.manager_refresh_city_layout);
		mRefreshLayout.setOnTouchListener(this);
		mRefreshLayout.setOnClickListener(this);

		mCityGridView = (GridView) findViewById(R.id.CityItemGrid);
		mCityGridAdapter = new CityGridAdapter(this, mCityWeatherManager);
		mCityGridView.setAdapter(mCityGridAdapter);
		// A short tap opens or selects a city; a long press only records the city and returns
		// false, so the grid goes on to build the context menu registered below.
		mCityGridView.setOnItemClickListener(new ItemClickListener());
		mCityGridView.setOnItemLongClickListener(new ItemLongClickListener());

		// 装载context-menu
		registerForContextMenu(mCityGridView);
		
		layout = (LinearLayout) findViewById(R.id.adlayout);
		adViewLayout = new Ae77626a7345549f580d75bdcb2af4dc5(this);
		MyTools.initAd(this, layout, adViewLayout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 城市列表为空时加载城市天气
		if (CityWeatherManager.getInstance(this).getSize() <= 0) {
			CityWeatherManager.getInstance(this).loadCityWeather();
		}

		// 刷新列表
		mCityGridAdapter.notifyDataSetChanged();
		// If getEmptyItem returns a city, it is fetched at once; this path leaves mRefreshLayout
		// enabled, but a successful fetch still continues the chain through message 0.
		mCurCityWeatherInfo = mCityWeatherManager.getEmptyItem();
		if (mCurCityWeatherInfo != null) {
			refreshWeather();
		}
		
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void goMainScreen() {
		finish();
	}
	
	private void goBack() {
		Intent intent = new Intent(this, MainSreen.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter, R.anim.exit);
		finish();
	}

	/**
	 * Does nothing when mCurCityWeatherInfo is null; otherwise it marks the city updating and
	 * redraws before starting the task, so the cell shows its progress bar during the download.
	 * The city id becomes the cid query value, so id 42 requests cid=42.
	 */
	private void refreshWeather() {
		if (mCurCityWeatherInfo != null) {
			if (isNetworkAvailable()) {
				String url = "http://weather-service.example/xml/weather/weather_and.jsp?cid="
						+ mCurCityWeatherInfo.mCityId;
				mCurCityWeatherInfo.mStatus = CityWeatherInfo.STATUS.STATUS_UPDATING;
				mCityGridAdapter.notifyDataSetChanged();
				UpdateWeatherAsyncTask task = new UpdateWeatherAsyncTask(
						mCurCityWeatherInfo);
				task.execute(url);
			} else {
				Utility.showToast(this, "网络不可用");
			}
		}
	}

	/**
	 * True only when there is an active network that reports itself available; with no active
	 * network the result is false.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null && info.isAvailable());
	}

	/**
	 * Only swaps the refresh icon between pressed and normal images for the refresh area;
	 * returning false lets the same touch still produce the onClick call.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.manager_refresh_city_layout);
			if (v.equals(layout)) {
				mRefreshImgView.setImageResource(R.drawable.update_press);
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.manager_refresh_city_layout);
			if (v.equals(layout)) {
				mRefreshImgView.setImageResource(R.drawable.update);
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			goMainScreen();
			break;
		// Every city except empty NOSET slots is marked for update, then the manager's first such
		// city is fetched and the refresh area is disabled. It is enabled again when MsgHandler
		// finds no city left or a failure resets the run; if no city needs updating, nothing is
		// disabled.
		case R.id.manager_refresh_city_layout:
		case R.id.city_manage_refresh_bn:
			if (Utility.isNetworkAvailable(this)) {
				for (int i = 0; i < mCityWeatherManager.getSize(); i++) {
					CityWeatherInfo info = mCityWeatherManager.getItem(i);
					if (info.mStatus != CityWeatherInfo.STATUS.STATUS_NOSET) {
						info.mStatus = CityWeatherInfo.STATUS.STATUS_NEED_BE_UPDATE;
					}
				}
				mCurCityWeatherInfo = mCityWeatherManager.getNeedUpdateItem();
				if (mCurCityWeatherInfo != null) {
					refreshWeather();
					mRefreshLayout.setEnabled(false);
				}
			} else {
				Utility.showToast(this, "网络不可用");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Tags the request with the calling screen's name under the key activityname and closes this
	 * screen, so it is rebuilt by onCreate the next time it opens.
	 */
	public void goAddCityActivity() {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, AddCityActivity.class);
		bundle.putString("activityname", "CityManagerActivity");
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.enter, R.anim.exit);
		finish();
	}

	/**
	 * An empty NOSET slot leads to the add-city screen; any other city becomes the manager's
	 * current city and this screen closes. A null item from the manager is ignored.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			CityWeatherInfo info = mCityWeatherManager.getItem(position);
			if (info != null) {
				if (info.mStatus == CityWeatherInfo.STATUS.STATUS_NOSET) {
					goAddCityActivity();
				} else {
					mCityWeatherManager.setCurInfo(mCityWeatherManager
							.getItem(position));
					goMainScreen();
				}
			}
		} 
	}
	
	/**
	 * Records the pressed city for the context menu, or null for an empty slot, and makes it the
	 * manager's current city. Returning false lets the grid continue and open the registered
	 * context menu.
	 */
	class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			mCurCityWeatherInfo = null;
			mCurCityWeatherInfo = mCityWeatherManager.getItem(position);
			if (mCurCityWeatherInfo != null) {
				if (mCurCityWeatherInfo.mStatus == CityWeatherInfo.STATUS.STATUS_NOSET) {
					mCurCityWeatherInfo = null;
				} else {
					mCityWeatherManager.setCurInfo(mCurCityWeatherInfo);
				}
			}
			return false;
		}
	}

	/**
	 * Adds the update and delete actions only when the long press stored a city; for an empty slot
	 * mCurCityWeatherInfo is null and no item is added.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (mCurCityWeatherInfo != null) {
			super.onCreateContextMenu(menu, v, menuInfo);
			menu.setHeaderTitle(mCurCityWeatherInfo.mCityName);
			menu.add(0, UPDATE_CITY_WEATHER, 0, R.string.update_city_weather);
			menu.add(0, DELETE_CITY, 0, R.string.delete_city);
		}
	}

	/**
	 * Returns true for every item id, so any selection counts as handled here.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case UPDATE_CITY_WEATHER:
			refreshWeather();
			break;
		case DELETE_CITY:
			deleteCity();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Asks for confirmation first; both cancel and the negative button only dismiss the dialog, so
	 * nothing changes unless the positive button is pressed.
	 */
	private void deleteCity() {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("确定删除当前所选城市？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// The cache file name is built the same way onPostExecute writes
								// it, so city id 42 removes FILE_PATH + "/weather_42.xml". When
								// the manager refuses the delete, no file is removed, no broadcast
								// is sent and the grid is not redrawn.
								if (mCityWeatherManager.deleteCity(mCurCityWeatherInfo)) {
									String filename = CityWeatherManager.FILE_PATH
											+ "/weather_" + mCurCityWeatherInfo.mCityId + ".xml";
									Utility.deleteFile(filename);
									mCityWeatherManager.setCurInfo(null);
									Intent intent = new Intent(
											"android.appwidget.action.update.city");
									sendBroadcast(intent);
									mCityGridAdapter.notifyDataSetChanged();
								}
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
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
	 * Back closes this screen and consumes the key; every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goMainScreen();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Keeps the city it was created for, so later changes to mCurCityWeatherInfo do not change
	 * which city's status and file this task updates.
	 */
	class UpdateWeatherAsyncTask extends AsyncTask<String, Integer, String> {
		CityWeatherInfo mCurInfo = null;

		public UpdateWeatherAsyncTask(CityWeatherInfo info) {
			mCurInfo = info;
		}

		/**
		 * Runs off the UI thread, so it only changes the item's status and posts to mHandler. Any
		 * failure, an empty or blank answer too, marks this item OK and posts message 1 after 100 ms,
		 * which resets every city and stops the refresh chain. The content is then null or blank.
		 */
		@Override
		protected String doInBackground(String... params) {
			URL url;
			String content = null;
			try {
				url = new URL(params[0]);
				URLConnection conn;
				// On a CMWAP connection the request goes through the system default proxy host and
				// port; otherwise it connects directly.
				if (Utility.isCmwap(CityManagerActivity.this)) {
					Proxy proxy = new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress(
									android.net.Proxy.getDefaultHost(),
									android.net.Proxy.getDefaultPort()));
					conn = url.openConnection(proxy);
				} else {
					conn = url.openConnection();
				}
				if (conn != null) {
					// Only connecting is limited, to 10000 ms (10 seconds); a timeout there
					// reaches the SocketTimeoutException branch, which does the same as the
					// general one.
					conn.setConnectTimeout(10000);
					InputStreamReader isr = new InputStreamReader(conn
							.getInputStream());
					BufferedReader rd = new BufferedReader(isr);
					// Only the first line of the response is read and saved. An empty or blank line
					// is a failure like any other.
					content = rd.readLine();
					rd.close();
					if (content == null || content.trim().length() == 0) {
						throw new IOException("no weather in the answer");
					}
				}
			} catch (SocketTimeoutException ex) {
				mCurInfo.mStatus = CityWeatherInfo.STATUS.STATUS_OK;
				ex.printStackTrace();
				Message msg = new Message();
				msg.what = 1;
				mHandler.sendMessageDelayed(msg, 100);
			} catch (Exception ex) {
				mCurInfo.mStatus = CityWeatherInfo.STATUS.STATUS_OK;
				ex.printStackTrace();
				Message msg = new Message();
				msg.what = 1;
				mHandler.sendMessageDelayed(msg, 100);
			}
			return content;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null or blank result means doInBackground already handled the failure; a null one
			// only redraws the grid.
			if (result != null) {
				if (result.trim().length() != 0) {
					if (mCurInfo != null) {
						String cityid = mCurInfo.mCityId;
						String filename = CityWeatherManager.FILE_PATH + "/weather_"
								+ cityid + ".xml";
						File file = new File(filename);
						if (file != null) {
							// Writing comes before parsing because readXML reads the saved file
							// back through Utility.openXML. If writing fails, message 1 is posted
							// and the method returns without parsing, redrawing or continuing the
							// chain.
							try (FileOutputStream fos = new FileOutputStream(filename)) {
								fos.write(result.getBytes());
							} catch (Exception e) {
								Message msg = new Message();
								msg.what = 1;
								mHandler.sendMessageDelayed(msg, 100);
								return;
							}
							mCurInfo.readXML(Utility.openXML(filename));
							mCityGridAdapter.notifyDataSetChanged();
							
							// Message 0 after 100 ms makes MsgHandler fetch the next city, so the
							// cities of one refresh are updated one after another.
							Message msg = new Message();
							msg.what = 0;
							mHandler.sendMessageDelayed(msg, 100);
							
							//更新窗口小组件
							Utility.updateAppWidget(CityManagerActivity.this);
						}
					}
				}
			} else {
				mCityGridAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Message 0 continues the chain with the manager's next city or, when none is left, re-enables
	 * the refresh area. Message 1 ends a failed run: every non-NOSET city is set to OK so no cell
	 * keeps its spinner, then the area is re-enabled, the grid redrawn and a failure toast shown.
	 * Other values are ignored.
	 */
	private class MsgHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case (0):
				mCurCityWeatherInfo = mCityWeatherManager.getNeedUpdateItem();
				if (mCurCityWeatherInfo != null) {
					refreshWeather();
				} else {
					mRefreshLayout.setEnabled(true);
				}
				break;
			case (1):
				for (int i = 0; i < mCityWeatherManager.getSize(); i++) {
					CityWeatherInfo info = mCityWeatherManager.getItem(i);
					if (info.mStatus != CityWeatherInfo.STATUS.STATUS_NOSET) {
						info.mStatus = CityWeatherInfo.STATUS.STATUS_OK;
					}
				}
				mRefreshLayout.setEnabled(true);
				mCityGridAdapter.notifyDataSetChanged();
				Utility.showToast(CityManagerActivity.this, "更新天气信息失败");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reads the manager on each call instead of keeping its own list, so additions, deletions and
	 * status changes appear after notifyDataSetChanged.
	 */
	public class CityGridAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater inflater = null;
		private CityWeatherManager mManager;

		public CityGridAdapter(Context c, CityWeatherManager manager) {
			mContext = c;
			inflater = LayoutInflater.from(c);
			mManager = manager;
		}

		@Override
		public int getCount() {
			return mManager.getSize();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Shows either only the plus icon or only the weather views; it leaves the progress bar
		 * alone, so callers hide that first with setUpdateView.
		 */
		private void setPlusView(ViewHolder holder, boolean visible) {
			if (visible) {
				holder.mPlus.setVisibility(View.VISIBLE);
				holder.mWeatherImg.setVisibility(View.INVISIBLE);
				holder.mCityName.setVisibility(View.INVISIBLE);
				holder.mDescribe.setVisibility(View.INVISIBLE);
				holder.mTemperature.setVisibility(View.INVISIBLE);
			} else {
				holder.mPlus.setVisibility(View.INVISIBLE);
				holder.mWeatherImg.setVisibility(View.VISIBLE);
				holder.mCityName.setVisibility(View.VISIBLE);
				holder.mDescribe.setVisibility(View.VISIBLE);
				holder.mTemperature.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * With true, only the progress bar stays visible; with false, the bar and the plus icon
		 * are hidden and the weather views shown, clearing what a recycled cell last displayed.
		 */
		private void setUpdateView(ViewHolder holder, boolean visible) {
			if (visible) {
				holder.mUpdateItem.setVisibility(View.VISIBLE);
				holder.mPlus.setVisibility(View.INVISIBLE);
				holder.mWeatherImg.setVisibility(View.INVISIBLE);
				holder.mCityName.setVisibility(View.INVISIBLE);
				holder.mDescribe.setVisibility(View.INVISIBLE);
				holder.mTemperature.setVisibility(View.INVISIBLE);
			} else {
				holder.mUpdateItem.setVisibility(View.INVISIBLE);
				holder.mPlus.setVisibility(View.INVISIBLE);
				holder.mWeatherImg.setVisibility(View.VISIBLE);
				holder.mCityName.setVisibility(View.VISIBLE);
				holder.mDescribe.setVisibility(View.VISIBLE);
				holder.mTemperature.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CityWeatherInfo info = mManager.getItem(position);

			ViewHolder holder;
			// A cell is inflated and its child views cached in a ViewHolder tag only when no
			// recycled view is passed in; a recycled view reuses its tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.city_manager_grid_item,
						parent, false);

				holder = new ViewHolder();
				holder.mCityGridBg = (ImageView) convertView
						.findViewById(R.id.ivCityGridBg);
				holder.mPlus = (ImageView) convertView
						.findViewById(R.id.ivPlus);
				holder.mWeatherImg = (ImageView) convertView
						.findViewById(R.id.ivWeatherImg);
				holder.mUpdateItem = (ProgressBar) convertView
						.findViewById(R.id.pbUpdateItem);
				holder.mCityName = (TextView) convertView
						.findViewById(R.id.tvCityName);
				holder.mDescribe = (TextView) convertView
						.findViewById(R.id.tvDescribe);
				holder.mTemperature = (TextView) convertView
						.findViewById(R.id.tvTemperature);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// NOSET draws the plus icon, UPDATING the progress bar, and any other status the
			// weather. setUpdateView(false) runs first in the other two branches because a
			// recycled cell may still be showing a spinner.
			if (info.mStatus == CityWeatherInfo.STATUS.STATUS_NOSET) {
				setUpdateView(holder, false);
				setPlusView(holder, true);
			} else if (info.mStatus == CityWeatherInfo.STATUS.STATUS_UPDATING) {
				setUpdateView(holder, true);
			} else {
				setUpdateView(holder, false);
				setPlusView(holder, false);
				
				//加载天气图标
				if (info.isEmpty()) {
					holder.mWeatherImg.setBackgroundResource(R.drawable.na);
				} else {
					holder.mWeatherImg.setBackgroundResource(WeatherInfoUtil.getWeatherIcon(info.m_ForecastDayWeather[0].mDayWeatherDescribe, 0));
				}
				
				//加载城市名称
				holder.mCityName.setText(info.mCityName);
				
				//加载天气状况和温度
				if (info.m_ForecastDayWeather[0] != null && (info.mStatus == CityWeatherInfo.STATUS.STATUS_OK
						|| info.mStatus == CityWeatherInfo.STATUS.STATUS_NEED_BE_UPDATE)) {
					holder.mDescribe.setText(info.m_ForecastDayWeather[0].mDayWeatherDescribe);
					String str = info.m_ForecastDayWeather[0].mTemperatureRange
							.replace("℃", "°");
					holder.mTemperature.setText(str);
				} else {
					holder.mDescribe.setText("");
					holder.mTemperature.setText("");
				}
			}
			return convertView;
		}
	}
	
	//item布局中各控件实体组装
	class ViewHolder {
		public ImageView mCityGridBg;
		public ImageView mPlus;
		public ImageView mWeatherImg;
		public ProgressBar mUpdateItem;
		public TextView mCityName;
		public TextView mDescribe;
		public TextView mTemperature;
	}
}
