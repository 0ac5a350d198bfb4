/*
 * Drives a 2x1 home-screen weather widget. onUpdate builds one RemoteViews per widget id, fills it
 * through updateWeather and attaches click broadcasts. onReceive handles those clicks and a
 * city-refresh broadcast: it reloads the CityWeatherManager data and pushes new views to every 2x1
 * widget at once. The static mCurCityId holds the city being shown; it lasts between broadcasts in
 * the same process, and each refresh keeps it in step with the manager. mContext is set by every
 * onReceive and onUpdate, and updateWeather reads it when pushing, so one of those must run before
 * any push.
 */
package com.NordeNo.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.NordeNo.R;
import com.NordeNo.activity.MainActivity;
import com.NordeNo.data.CalendarInfo;
import com.NordeNo.data.CityWeatherInfo;
import com.NordeNo.data.CityWeatherManager;
import com.NordeNo.tools.LauarUtil;
import com.NordeNo.util.WeatherInfoUtil;

import java.util.Calendar;

public class Widget2x1Provider extends AppWidgetProvider {

	/**
	 * The trailing "1" keeps these action strings apart from the 4x1 provider's, so each
	 * provider's checks match only its own widget's clicks.
	 */
	public static String SWITCH_CITY_ACTION = "com.nordeno.appwidget.switch_city1";
	public static String SWITCH_MAIN_SCREEN_ACTION = "com.nordeno.appwidget.switch_main_screen1";
	public static String APPWIDGET_UPDATE_ACTION = "android.appwidget.action.APPWIDGET_UPDATE";
	/**
	 * The 4x1 provider compares against the same string, so one such broadcast refreshes both
	 * widget sizes.
	 */
	public static String APPWIDGET_UPDATE_CITY_ACTION = "android.appwidget.action.update.city";

	/**
	 * Empty means no city has been chosen yet; updateWeather then takes the manager's current city
	 * and stores its id here.
	 */
	public static String mCurCityId = "";
	/**
	 * Kept static because the static updateWeather uses it, not its ctx argument, to reach
	 * AppWidgetManager.
	 */
	private static Context mContext = null;

	@Override
	public void onEnabled(Context context) {
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {

		mContext = ctx;

		final String actionName = intent.getAction();
		if (actionName.equals(APPWIDGET_UPDATE_CITY_ACTION)) {
			// Reloaded first so that the city lookup below sees the latest stored weather.
			CityWeatherManager.getInstance(ctx).loadCityWeather();

			CityWeatherInfo info;
			// Same fallback as in updateWeather: an id such as "X" that the manager no longer
			// holds makes getItem return null, so the current city is used instead.
			if (mCurCityId.equals(""))
				info = CityWeatherManager.getInstance(ctx).getCurInfo();
			else {
				info = CityWeatherManager.getInstance(ctx).getItem(mCurCityId);
				if (info == null)
					info = CityWeatherManager.getInstance(ctx).getCurInfo();
			}

			if (info != null)
				mCurCityId = info.mCityId;

			// 调用RemoteView， AppWidgetManager更新
			RemoteViews rv = new RemoteViews(ctx.getPackageName(),
					R.layout.appwidget_2x1);

			// true makes updateWeather push rv to all 2x1 widgets, with the click intents set
			// again.
			updateWeather(rv, ctx, true);

		} else if (actionName.equals(SWITCH_MAIN_SCREEN_ACTION)) {
			final Intent in = new Intent(ctx, MainActivity.class);
			// NEW_TASK is required because a receiver's context has no activity task to start
			// into.
			in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(in);

		} else if (actionName.equals(SWITCH_CITY_ACTION)) {

			CityWeatherManager.getInstance(ctx).loadCityWeather();

			CityWeatherInfo info = CityWeatherManager.getInstance(ctx)
					.getCurInfo();
			// getNextItem steps on from the current city, and setCurInfo stores that step in the
			// manager so the next switch continues from it.
			info = CityWeatherManager.getInstance(ctx).getNextItem(info);
			CityWeatherManager.getInstance(ctx).setCurInfo(info);

			// With no next city, the widget is left as it was.
			if (info != null) {
				mCurCityId = info.mCityId;
				RemoteViews rv = new RemoteViews(ctx.getPackageName(),
						R.layout.appwidget_2x1);

				updateWeather(rv, ctx, true);
			}

		}


		// AppWidgetProvider's own onReceive dispatches system widget broadcasts such as
		// APPWIDGET_UPDATE to onUpdate.
		super.onReceive(ctx, intent);

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		mContext = context;

		// Loaded once before the loop, so every widget id reads the same data.
		CityWeatherManager.getInstance(context).loadCityWeather();
		for (int i = 0; i < appWidgetIds.length; i++) {
			RemoteViews rv = new RemoteViews(context.getPackageName(),
					R.layout.appwidget_2x1);

			// false because each id is pushed on its own below, after its click intents are set.
			updateWeather(rv, context, false);

			// 点击桌面插件进入应用程序界面
			Intent intent = new Intent(SWITCH_MAIN_SCREEN_ACTION);
			// Both PendingIntents use request code 0; they stay distinct because their actions
			// differ.
			PendingIntent pending = PendingIntent
					.getBroadcast(context, 0, intent, 0);
			rv.setOnClickPendingIntent(R.id.weathericon4x1, pending);

			Intent intent1 = new Intent(SWITCH_CITY_ACTION);
			pending = PendingIntent.getBroadcast(context, 0, intent1, 0);
			// A tap on the layout, the temperatures or the city name moves to the next city, while
			// the icon opens the app.
			rv.setOnClickPendingIntent(R.id.widget_4x1_layout1, pending);
			rv.setOnClickPendingIntent(R.id.temperatureTo, pending);
			rv.setOnClickPendingIntent(R.id.nowTem, pending);
			rv.setOnClickPendingIntent(R.id.cityName, pending);

			appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}


	/**
	 * Fills rv for mCurCityId, or for the current city when it is empty or its city is gone. With
	 * needupdate set, it also pushes rv to every 2x1 widget.
	 */
	public static void updateWeather(RemoteViews rv, Context ctx, boolean needupdate) {
		// Read before info is checked, but only dereferenced once info is known to hold data.
		CalendarInfo mCalendarInfo = CityWeatherManager.getInstance(ctx).mCurCalendarInfo;
		CityWeatherInfo info;

		if (mCurCityId.equals("")) {
			info = CityWeatherManager.getInstance(ctx).getCurInfo();
		} else {
			info = CityWeatherManager.getInstance(ctx).getItem(mCurCityId);
			if (info == null)
				info = CityWeatherManager.getInstance(ctx).getCurInfo();
		}
	

		if (info != null) {
			mCurCityId = info.mCityId;
			// When the city exists but has no data, rv keeps the layout's defaults for these
			// views.
			if (!info.isEmpty()) {

				// 设置页面信息，RemoteViews设置
				rv.setTextViewText(R.id.cityName, info.mCityName);// 城市名
				// Index 0 of the forecast array supplies today's weekday, icon and temperature
				// range.
				rv.setTextViewText(R.id.week,
						info.m_ForecastDayWeather[0].mWeekday); // 星期几
				rv.setImageViewResource(R.id.weathericon4x1,
						WeatherInfoUtil.getWeatherIcon(
								info.m_ForecastDayWeather[0].mDayWeatherDescribe,
								0));// 天气描述对应的图片ID

				// With no stored calendar text, the date is computed from the device clock.
				if (TextUtils.isEmpty(mCalendarInfo.chinaCalendar)) {
					rv.setTextViewText(R.id.chinaCal,
							LauarUtil.getLauar(Calendar
									.getInstance()));// 日期
				} else {
					rv.setTextViewText(R.id.chinaCal,
							mCalendarInfo.chinaCalendar);// 日期
				}

				rv.setTextViewText(R.id.nowTem,
						info.m_mRealTimeWeatherInfo.m_Temperature);// 温度

				// For example, a low of 12 and a high of 20 give "12 - 20°".
				String text = String
						.valueOf(info.m_ForecastDayWeather[0].mTemperatureLow);
				text += " - ";
				text += String
						.valueOf(info.m_ForecastDayWeather[0].mTemperatureHigh);
				text += "°";
				rv.setTextViewText(R.id.temperatureTo, text);

			}

		} else {
			// With no city at all, every text view shows the unknown placeholder and the icon
			// shows a placeholder image.
			rv.setTextViewText(R.id.cityName, "未知"); // 城市名
			rv.setImageViewResource(R.id.weathericon4x1, R.drawable.na);// 天气描述对应的图片ID

			rv.setTextViewText(R.id.temperatureTo, "未知"); // 温度范围

			rv.setTextViewText(R.id.week, "未知"); // 星期几
			rv.setTextViewText(R.id.chinaCal, "未知"); // 日期

			rv.setTextViewText(R.id.nowTem, "未知");// 当前温度
		}

		if (needupdate) {
			// This push replaces the widget's views whole, so they carry onUpdate's click intents
			// too.
			PendingIntent pending = PendingIntent.getBroadcast(ctx, 0,
					new Intent(SWITCH_MAIN_SCREEN_ACTION), 0);
			rv.setOnClickPendingIntent(R.id.weathericon4x1, pending);
			pending = PendingIntent.getBroadcast(ctx, 0, new Intent(SWITCH_CITY_ACTION), 0);
			rv.setOnClickPendingIntent(R.id.widget_4x1_layout1, pending);
			rv.setOnClickPendingIntent(R.id.temperatureTo, pending);
			rv.setOnClickPendingIntent(R.id.nowTem, pending);
			rv.setOnClickPendingIntent(R.id.cityName, pending);

			// Uses the static mContext, not ctx.
			AppWidgetManager mgr = AppWidgetManager.getInstance(mContext);
			ComponentName widget = new ComponentName(mContext,
					Widget2x1Provider.class);
			mgr.updateAppWidget(widget, rv);
		}

	}
}
