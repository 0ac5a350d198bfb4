/*
 * Same scheme as the 2x1 provider, for a 4x1 layout that adds a weather-description line. Here one
 * area and the icon open the app, and only the main layout switches city. onUpdate fills and
 * pushes each widget id separately. onReceive reloads CityWeatherManager data, picks a city and
 * pushes one RemoteViews to every 4x1 widget. The static mCurCityId and mContext last across
 * broadcasts in the process. updateWeather needs mContext from an earlier onReceive or onUpdate
 * whenever it pushes.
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

public class Widget4x1Provider extends AppWidgetProvider {

	/**
	 * These lack the 2x1 provider's trailing "1", so clicks on either widget size are matched only
	 * by their own provider.
	 */
	public static String SWITCH_CITY_ACTION = "com.nordeno.appwidget.switch_city";
	public static String SWITCH_MAIN_SCREEN_ACTION = "com.nordeno.appwidget.switch_main_screen";
	public static String APPWIDGET_UPDATE_ACTION = "android.appwidget.action.APPWIDGET_UPDATE";
	/**
	 * Shared with the 2x1 provider, so a single broadcast refreshes both sizes.
	 */
	public static String APPWIDGET_UPDATE_CITY_ACTION = "android.appwidget.action.update.city";

	/**
	 * Empty until a city has been resolved; updateWeather fills it from the manager's current
	 * city.
	 */
	public static String mCurCityId = "";
	/**
	 * Static so that the static updateWeather can reach AppWidgetManager without relying on its
	 * ctx.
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
			CityWeatherManager.getInstance(ctx).loadCityWeather();

			CityWeatherInfo info;
			// An empty id, or one whose city the manager no longer returns, falls back to the
			// current city.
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
					R.layout.appwidget_4x1);

			// Pushes to every 4x1 widget and re-attaches the click intents.
			updateWeather(rv, ctx, true);

		} else if (actionName.equals(SWITCH_MAIN_SCREEN_ACTION)) {
			final Intent in = new Intent(ctx, MainActivity.class);
			// Starting an activity from a receiver context requires a new task.
			in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(in);

		} else if (actionName.equals(SWITCH_CITY_ACTION)) {

			CityWeatherManager.getInstance(ctx).loadCityWeather();

			CityWeatherInfo info = CityWeatherManager.getInstance(ctx)
					.getCurInfo();
			// The switched-to city becomes the manager's current one, so repeated taps keep
			// stepping from it.
			info = CityWeatherManager.getInstance(ctx).getNextItem(info);
			CityWeatherManager.getInstance(ctx).setCurInfo(info);

			// A null result leaves the widget untouched.
			if (info != null) {
				mCurCityId = info.mCityId;
				RemoteViews rv = new RemoteViews(ctx.getPackageName(),
						R.layout.appwidget_4x1);

				updateWeather(rv, ctx, true);
			}

		}


		// Lets the base class route system widget broadcasts, including APPWIDGET_UPDATE, to
		// onUpdate.
		super.onReceive(ctx, intent);

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		mContext = context;

		// One reload serves every id in the loop.
		CityWeatherManager.getInstance(context).loadCityWeather();
		for (int i = 0; i < appWidgetIds.length; i++) {
			RemoteViews rv = new RemoteViews(context.getPackageName(),
					R.layout.appwidget_4x1);

			// No push here; the loop pushes each id itself once the clicks are wired.
			updateWeather(rv, context, false);

			// 点击桌面插件进入应用程序界面
			Intent intent = new Intent(SWITCH_MAIN_SCREEN_ACTION);
			PendingIntent pending = PendingIntent
					.getBroadcast(context, 0, intent, 0);
			// Both the second layout area and the icon open the app.
			rv.setOnClickPendingIntent(R.id.widget_4x1_layout2, pending);
			rv.setOnClickPendingIntent(R.id.weathericon4x1, pending);

			Intent intent1 = new Intent(SWITCH_CITY_ACTION);
			// Reusing request code 0 is fine because this intent's action differs from the one
			// above.
			pending = PendingIntent.getBroadcast(context, 0, intent1, 0);
			rv.setOnClickPendingIntent(R.id.widget_4x1_layout1, pending);

			appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}


	/**
	 * Renders mCurCityId's weather into rv, or the current city's when it is empty or its city is
	 * gone. needupdate pushes rv to all 4x1 widgets at once.
	 */
	public static void updateWeather(RemoteViews rv, Context ctx, boolean needupdate) {
		// Only dereferenced when info has data.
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
			// A city without data leaves these views at their layout defaults.
			if (!info.isEmpty()) {

				// 设置页面信息，RemoteViews设置
				rv.setTextViewText(R.id.cityName, info.mCityName);// 城市名
				rv.setTextViewText(R.id.week,
						info.m_ForecastDayWeather[0].mWeekday); // 星期几
				rv.setImageViewResource(R.id.weathericon4x1,
						WeatherInfoUtil.getWeatherIcon(
								info.m_ForecastDayWeather[0].mDayWeatherDescribe,
								0));// 天气描述对应的图片ID
				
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
				// Only this layout shows the text description; the same string also picks the
				// icon.
				rv.setTextViewText(R.id.weatherState,
						info.m_ForecastDayWeather[0].mDayWeatherDescribe);// 天气

				// A low of 12 and a high of 20 render as "12 - 20°".
				String text = String
						.valueOf(info.m_ForecastDayWeather[0].mTemperatureLow);
				text += " - ";
				text += String
						.valueOf(info.m_ForecastDayWeather[0].mTemperatureHigh);
				text += "°";
				rv.setTextViewText(R.id.temperatureTo, text);

			}

		} else {
			// Without any city, each field, the description included, shows the unknown
			// placeholder.
			rv.setTextViewText(R.id.cityName, "未知"); // 城市名
			rv.setImageViewResource(R.id.weathericon4x1, R.drawable.na);// 天气描述对应的图片ID

			rv.setTextViewText(R.id.temperatureTo, "未知"); // 温度范围

			rv.setTextViewText(R.id.week, "未知"); // 星期几
			rv.setTextViewText(R.id.chinaCal, "未知"); // 日期

			rv.setTextViewText(R.id.nowTem, "未知");// 当前温度
			rv.setTextViewText(R.id.weatherState, "未知");// 天气描述
		}

		if (needupdate) {
			// This push replaces the widget's views whole, so they carry onUpdate's click intents
			// too.
			PendingIntent pending = PendingIntent.getBroadcast(ctx, 0,
					new Intent(SWITCH_MAIN_SCREEN_ACTION), 0);
			rv.setOnClickPendingIntent(R.id.widget_4x1_layout2, pending);
			rv.setOnClickPendingIntent(R.id.weathericon4x1, pending);
			pending = PendingIntent.getBroadcast(ctx, 0, new Intent(SWITCH_CITY_ACTION), 0);
			rv.setOnClickPendingIntent(R.id.widget_4x1_layout1, pending);

			// Needs mContext to have been set by an earlier onReceive or onUpdate.
			AppWidgetManager mgr = AppWidgetManager.getInstance(mContext);
			ComponentName widget = new ComponentName(mContext,
					Widget4x1Provider.class);
			mgr.updateAppWidget(widget, rv);
		}

	}
}
