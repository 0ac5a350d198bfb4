/*
 * Static helpers in a few groups: file access that reports a missing file as null, false or 0,
 * network checks built on the active NetworkInfo, small UI and broadcast calls, and lookups that
 * turn a number or the clock into a resource id or a string. No method keeps state between calls.
 */
package com.NordeNo.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;
import android.widget.Toast;

import com.NordeNo.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class Utility
{
    /**
     * Returns null when the path does not exist or opening it fails; otherwise returns a
     * BufferedInputStream that the caller must close.
     */
    public static InputStream openXML(String strPath)
    {
        InputStream fileInputStream = null;      
        File file = new File(strPath);
        if (file.exists())
        {
            try
            {               
                fileInputStream = new BufferedInputStream(new FileInputStream(file));
            }
            catch (IOException e)
            {              
                e.printStackTrace();              
            }            
        }
        
        return fileInputStream;
    }
    
    /**
     * Considers only the single active network reported by ConnectivityManager; no active network
     * gives false.
     */
    public static boolean isNetworkAvailable(Context context) 
    {   
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService
        (Context.CONNECTIVITY_SERVICE);   
        NetworkInfo info = cm.getActiveNetworkInfo();   
        return (info != null && info.isAvailable());
    }
    
    public static void showToast(Context context, String text)
    {
    	Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Maps 0 to 11 to one drawable each, in case order; any other number returns the same drawable
     * as 0, because resId starts with it and the default branch leaves it unchanged.
     */
    public static int getConstellationIco(int cstlNo)
	{
		int resId = R.drawable.baiyangzuo;
		switch (cstlNo)
		{
			case 0:
				resId = R.drawable.baiyangzuo;
				break;
			case 1:
				resId = R.drawable.jinniuzuo;
				break;
			case 2:
				resId = R.drawable.shuangzizuo;
				break;
			case 3:
				resId = R.drawable.juxiezuo;
				break;
			case 4:
				resId = R.drawable.shizizuo;
				break;
			case 5:				
				resId = R.drawable.chunvzuo;
				break;
			case 6:				
				resId = R.drawable.tianpingzuo;
				break;	
			case 7:			
				resId = R.drawable.tianxiezuo;
				break;
			case 8:				
				resId = R.drawable.sheshouzuo;
				break;	
			case 9:				
				resId = R.drawable.moxiezuo;
				break;	
			case 10:				
				resId = R.drawable.shuipingzuo;
				break;	
			case 11:			
				resId = R.drawable.shuangyuzuo;
				break;	
			default:
				break;
		}
		
		return resId;
	}
    
    /**
     * Returns true only when the path names an existing regular file and File.delete succeeds;
     * directories, missing paths and any exception, such as a SecurityException, give false.
     */
    public static boolean deleteFile(String delpath)  
    {  
    	boolean isSucess = false;
    	File file = new File(delpath);
    	try
    	{   	
	    	if (file.isFile()) 
	       	{  
	    		if (file.exists())
	    		{          	   
	    			if (file.delete())
	    			{
	    				isSucess = true;
	    			} 
	    		}
	       	}
    	}
    	catch (Exception e)
    	{
    		
    	}

    	return isSucess;
    }  
    
    /**
     * Returns the file's last-modified time in epoch milliseconds, or 0 when the path is not a
     * regular file or reading it throws.
     */
    public static long getFileLastModified(String path)
    {  
    	long lastModified = 0;
    	File file = new File(path);
    	try
    	{   	
	    	if (file.isFile()) 
	       	{  
	    		if (file.exists())
	    		{          	   
	    			lastModified = file.lastModified();
	    		}
	       	}
    	}
    	catch (Exception e)
    	{
    		
    	}

    	return lastModified;
    }  
    
    /**
     * Sends an implicit broadcast with this custom action; only receivers registered for that
     * exact string get it, and the sender learns nothing about delivery.
     */
    public static void updateAppWidget(Context context)
    {
    	Intent intent = new Intent("android.appwidget.action.update.city");
    	context.sendBroadcast(intent);
    }
    
    /**
     * Builds today's date as yyyyMMdd from the default calendar and time zone. Calendar.MONTH is
     * zero-based, so 1 is added first; zero padding turns month 0 into "01" and day 5 into "05".
     */
    public static String getCurDate()
    {
    	Calendar c = Calendar.getInstance();
    	
    	int year = c.get(Calendar.YEAR);
    	int month = c.get(Calendar.MONTH);
    	int day = c.get(Calendar.DATE);   
    	
    	String cur = String.valueOf(year); 
    	String temp = String.valueOf((month + 1));
    	if (temp.length() < 2)
    	{
    		temp = "0" + temp;
    	}
    	
    	cur += temp;
    	
    	temp = String.valueOf(day);
    	if (temp.length() < 2)
    	{
    		temp = "0" + temp;
    	}
    	
    	cur += temp;
    	
    	return cur;
    }
    
	/**
	 * Returns true only for an active network of type MOBILE while a default proxy host is set; no
	 * network, WIFI and every other type return false.
	 */
	public static boolean isCmwap(Context context) 
	{
		boolean result = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
		if (activeInfo == null) 
		{
			return false;
		}

		String typeName = activeInfo.getTypeName();
		if (typeName.equalsIgnoreCase("WIFI")) 
		{
			return false;
		} 
		else if (typeName.equalsIgnoreCase("MOBILE"))
		{
			String proxyHost = Proxy.getDefaultHost();
			// TextUtils.isEmpty covers both null and "", so either gives false.
			boolean isCMWAP = !TextUtils.isEmpty(proxyHost);
			if (isCMWAP) {
				result = true;
			}
		}
		return result;
	}
}
