/*
 * Holds one day's almanac entry as plain strings, filled from the attributes of an "almanac" XML
 * element by readXML. Every field starts as an empty string. readXML never writes date, filename
 * or publishtime. isNeedUpdate checks publishtime against the current date string from Utility.
 */
package com.NordeNo.data;

import android.util.Xml;

import com.NordeNo.util.Utility;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class CalendarInfo
{
	public String chinaCalendar;		//汉历
	public String constell;		//星座
	public String week;			// 星期几
    public String suitable;      //宜
    public String avoid;			//忌
    public String ganzhi;		//干支
    public String auspic;		//吉神宜趋
    public String inauspic;		//凶神宜忌
    public String urakata;       //嬉神方位
    public String five;			//今日五行
    public String rush;			//今日冲煞
    public String peng;			//彭祖百忌
    public String date;			//日期
    public String filename;
    public String publishtime;
    
    public CalendarInfo()
    {
    	chinaCalendar = "";
        constell = "";
        week = "";
        suitable = "";			//宜
        avoid = "";			//忌
        ganzhi = "";		//干支
        auspic = "";		//吉神宜趋
        inauspic = "";	    //凶神宜忌
        urakata="";       //嬉神方位
        five = "";			//今日五行
        rush = "";			//今日冲煞
        peng = "";			//彭祖百忌
        date = "";			//日期
        filename = "";
        publishtime = "";		
    }
    
    /**
     * At every start tag named almanac, in any letter case, overwrites twelve fields from that
     * tag's attributes, so with several such tags the last one wins. An attribute absent from the
     * tag leaves its field null rather than empty. A parse or I/O exception is printed and
     * swallowed, which also skips the close below.
     */
    public void readXML(InputStream inStream)
    {
    	XmlPullParser parser = Xml.newPullParser();
    	try {
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();
			while(eventType!=XmlPullParser.END_DOCUMENT)
			{
				switch (eventType) 
				{
					case XmlPullParser.START_TAG:
						String nodeName=parser.getName();
						
						if(nodeName.equalsIgnoreCase("almanac"))
						{
							chinaCalendar = parser.getAttributeValue(null,"chinaCalendar");
							constell = parser.getAttributeValue(null,"constell");		//星座
							week = parser.getAttributeValue(null, "week");			//星期
							suitable = parser.getAttributeValue(null, "suitable");	//宜
							avoid = parser.getAttributeValue(null, "avoid");			//忌
							ganzhi = parser.getAttributeValue(null, "ganzhi");
							auspic = parser.getAttributeValue(null, "auspic");
							inauspic = parser.getAttributeValue(null, "inauspic");
							urakata = parser.getAttributeValue(null, "urakata");
							five = parser.getAttributeValue(null, "five");
							rush = parser.getAttributeValue(null, "rush");
							peng = parser.getAttributeValue(null, "peng");
						}
						break;

					default:
						break;
				}
				eventType = parser.next();
			}
			inStream.close();
    	} catch (Exception e) {
    		e.printStackTrace();
		}
    }
    
    public boolean isNeedUpdate()
    {
    	String curdate=Utility.getCurDate();
    	// The comparison is plain string equality, so publishtime must be stored in the same
    	// format getCurDate returns or an update is always reported.
    	return !publishtime.equals(curdate);
    }
    
    /**
     * Resets the parsed fields and publishtime but keeps date and filename.
     */
    public void clear()
    {
    	chinaCalendar = "";
        constell = "";
        week = "";
        suitable = "";			//宜
        avoid = "";			//忌
        ganzhi = "";		//干支
        auspic = "";		//吉神宜趋
        inauspic = "";	    //凶神宜忌
        urakata="";       //嬉神方位
        five = "";			//今日五行
        rush = "";			//今日冲煞
        peng = "";			//彭祖百忌
        publishtime = "";		
    }
}
