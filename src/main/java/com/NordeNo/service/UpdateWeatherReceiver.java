/*
 * Runs each time the weather-update broadcast arrives and starts refreshes through the
 * CityWeatherManager singleton. It reads the update interval in minutes from the default shared
 * preferences and reloads the saved cities. The "mulCitys" preference then picks one of two paths.
 * In the first, cities are refreshed one per broadcast, and calendar or constellation data is
 * refreshed only once no city is stale. In the second, the current city, the calendar and the
 * constellation are all checked in one pass. Any exception is printed and swallowed, so a failed
 * pass just waits for the next broadcast.
 */
package com.NordeNo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.NordeNo.data.CalendarInfo;
import com.NordeNo.data.CityWeatherInfo;
import com.NordeNo.data.CityWeatherManager;
import com.NordeNo.data.ConstellationInfo;

/**
 * 天气数据的定时更新的接收器
 */
public class UpdateWeatherReceiver extends BroadcastReceiver
{
    /**
     * Stays -1 until onReceive reads the preference; it is reread on every broadcast, so a changed
     * setting takes effect at the next one.
     */
    private int mIntervalMinutes = -1;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            String action = intent.getAction();
            // The interval is stored as a string with default "30"; a non-numeric value makes
            // Integer.valueOf throw, which is caught below and ends this pass.
            mIntervalMinutes = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("updateinterval", "30"));
            if (UpdateWeatherService.UPDATE_WEATHER_ACTION.equals(action))
            {
                // Reloaded on every broadcast, before getSize and getItem are read.
                CityWeatherManager.getInstance(context).loadCityWeather();
                boolean allUpdate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("mulCitys", true);
                if (allUpdate)
                {
                    int  i = 0;
                    // The break means at most one stale city is updated per broadcast, so cities
                    // are refreshed one per alarm. The add tile, last while fewer than 9 cities
                    // are saved, has no id and is passed over.
                    for (i = 0; i < CityWeatherManager.getInstance(context).getSize(); i++)
                    {
                        CityWeatherInfo info = CityWeatherManager.getInstance(context).getItem(i);
                        if (info.mCityId.length() > 0 && CityWeatherManager.getInstance(context).isNeedUpdate(info, mIntervalMinutes))
                        {
                            CityWeatherManager.getInstance(context).updateWeather(info);
                            break;
                        }
                    }
                    
                    // i equals the size only when the loop ran to the end without a break, so
                    // calendar and then constellation are looked at only when no city was updated.
                    // In this mode at most one refresh of any kind starts per broadcast, and the
                    // calendar takes priority over the constellation.
                    if (i >= CityWeatherManager.getInstance(context).getSize())
                    {
                    	CalendarInfo calendarInfo = CityWeatherManager.getInstance(context).mCurCalendarInfo;
                        if (calendarInfo != null && calendarInfo.isNeedUpdate())
                        {
                        	CityWeatherManager.getInstance(context).updateCalendar();
                        }
                        else
                        {
                        	ConstellationInfo constellationInfo = CityWeatherManager.getInstance(context).mConstellationInfo;
                            if (constellationInfo != null && constellationInfo.isNeedUpdate())
                            {
                            	CityWeatherManager.getInstance(context).updateConstellation();
                            }
                        }
                    }
                }
                else
                {
                    CityWeatherInfo info = CityWeatherManager.getInstance(context).getCurInfo();
                    if (CityWeatherManager.getInstance(context).isNeedUpdate(info, mIntervalMinutes))
                    {
                        CityWeatherManager.getInstance(context).updateWeather(info);
                    }                 
                    
                    // In single-city mode the calendar and constellation are checked whatever the
                    // weather check decided, so all three refreshes may start in one broadcast.
                    CalendarInfo calendarInfo = CityWeatherManager.getInstance(context).mCurCalendarInfo;
                    if (calendarInfo != null && calendarInfo.isNeedUpdate())
                    {
                    	CityWeatherManager.getInstance(context).updateCalendar();
                    }
                    
                    ConstellationInfo constellationInfo = CityWeatherManager.getInstance(context).mConstellationInfo;
                    if (constellationInfo != null && constellationInfo.isNeedUpdate())
                    {
                    	CityWeatherManager.getInstance(context).updateConstellation();
                    }
                }
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }
}
