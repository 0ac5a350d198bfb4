/*
 * Keeps weather updates firing while the service is alive. onCreate registers an
 * UpdateWeatherReceiver for UPDATE_WEATHER_ACTION and starts a daemon Timer. The Timer's
 * UpdateSupervisor task re-arms a one-shot RTC_WAKEUP alarm that sends that same action, so each
 * timer tick yields one broadcast to the receiver. onDestroy undoes all three: the timer, the
 * pending alarm and the receiver registration.
 */
package com.NordeNo.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

public class UpdateWeatherService extends Service
{
    public static boolean isRunning = false;

    /**
     * The alarm's PendingIntent and the receiver's filter both use this string, and alarms reach
     * the receiver only while the two match.
     */
    public static final String UPDATE_WEATHER_ACTION = "com.nordeno.update.weather";

    private BroadcastReceiver mReciever = null;

    private Timer mTimer = null;

    private UpdateSupervisor mTimerTask = null;

    @Override
    public IBinder onBind(Intent intent)
    {

        return null;
    }

    @Override
    public void onCreate()
    {
        mReciever = new UpdateWeatherReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UPDATE_WEATHER_ACTION);
        this.registerReceiver(mReciever, intentFilter);
        mTimer = new Timer(true);
        mTimerTask = new UpdateSupervisor(this);
        // First run 120000 ms after creation, then every 120000 ms.
        mTimer.schedule(mTimerTask, 2 * 60 * 1000, 2 * 60 * 1000);
    }

    @Override
    public void onDestroy()
    {
        // The timer is cancelled before the alarm so that no later tick can re-arm an alarm after
        // stopAlarm has removed it.
        mTimer.cancel();
        stopAlarm(this);
        this.unregisterReceiver(mReciever);
        super.onDestroy();
    }

    public static void startAlarm(Context context, long triggerAtTime)
    {
        stopAlarm(context);

        Intent intent = new Intent(UPDATE_WEATHER_ACTION);
        // stopAlarm builds an equal PendingIntent (same action, request code 0), which is how its
        // cancel finds the alarm set here.
        PendingIntent sender = PendingIntent.getBroadcast(context,0,intent,0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, sender);
    }

    public static void stopAlarm(Context context)
    {
        Intent intent = new Intent(UPDATE_WEATHER_ACTION);
        PendingIntent sender = PendingIntent.getBroadcast(context,0,intent,0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    @Override
    public void onStart(Intent intent, int startId)
    {

    }

    public static class UpdateSupervisor extends TimerTask
    {
        private Context mContext;

        public UpdateSupervisor(Context context)
        {
            mContext = context;
        }

        @Override
        public void run()
        {
            stopAlarm(mContext);
            // startAlarm takes an absolute wall-clock time in milliseconds; 15 is long past, so
            // AlarmManager delivers the broadcast right away.
            startAlarm(mContext, 15);

        }

        @Override
        public boolean cancel()
        {

            return super.cancel();
        }

        @Override
        public long scheduledExecutionTime()
        {

            return super.scheduledExecutionTime();
        }
    }
}
