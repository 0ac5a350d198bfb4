/*
 * Holds today's and tomorrow's constellation fortune as twenty text fields plus an id and a
 * publish date. readXML fills them from the fortune and fortuneSec attributes of a "constellation"
 * element. isNeedUpdate compares publishtime with today's date string. clear empties the text
 * fields and publishtime but leaves id.
 */
package com.NordeNo.data;

import android.text.TextUtils;
import android.util.Xml;

import com.NordeNo.util.Utility;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class ConstellationInfo {
	public String  today_zhys     = ""; //综合运势
	public String  today_aqys     = ""; //爱情运势
	public String  today_gzzt    = ""; //工作状态
	public String  today_lctz     = ""; //理财投资
	public String  today_jkzs    = ""; //健康指数
	public String  today_stzs    = ""; //商谈指数
	public String  today_xyrs   = ""; //幸运日
	public String  today_xysz     = ""; //幸运数字
	public String  today_spxz    = ""; //速配星座
	public String  today_detail   = ""; //今天细节
    public String  tomorrow_zhys     = ""; //明天综合运势
    public String  tomorrow_aqys     = ""; //明天爱情运势
    public String  tomorrow_gzzt    = ""; //明天工作状态
    public String  tomorrow_lctz     = ""; //明天理财投资
    public String  tomorrow_jkzs    = ""; //明天健康指数
    public String  tomorrow_stzs    = ""; //明天商谈指数
    public String  tomorrow_xyrs   = ""; //明天幸运日
    public String  tomorrow_xysz     = ""; //明天幸运数字
    public String  tomorrow_spxz    = ""; //明天速配星座
    public String  tomorrow_detail   = ""; //明天细节
    public String publishtime = "";
    public int 	   id = 0;
    
    //解析星座XML，读取今天和明天的运势
    public void readXML(InputStream inStream) {
    	XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equalsIgnoreCase("constellation")) {
						
						// Spaces are stripped and '|' becomes the separator. Example: "a | b|c"
						// becomes "a b c" and splits to [a,b,c]. At least ten parts are needed;
						// fewer, or a missing attribute, throws into the catch below and leaves
						// the later fields as they were.
						String[] item = TextUtils.split(parser.getAttributeValue(null, "fortune").replace(" ", "").replace("|", " "), " ");
						today_zhys = item[0];
						today_aqys = item[1];
						today_gzzt = item[2];
						today_lctz = item[3];
						today_jkzs = item[4];
						today_stzs = item[5];
						today_xyrs = item[6];
						today_xysz = item[7];
						today_spxz = item[8];
						today_detail = item[9];
						
						item = TextUtils.split(parser.getAttributeValue(null, "fortuneSec").replace(" ", "").replace("|", " "), " ");
						tomorrow_zhys = item[0];
						tomorrow_aqys = item[1];
						tomorrow_gzzt = item[2];
						tomorrow_lctz = item[3];
						tomorrow_jkzs = item[4];
						tomorrow_stzs = item[5];
						tomorrow_xyrs = item[6];
						tomorrow_xysz = item[7];
						tomorrow_spxz = item[8];
						tomorrow_detail = item[9];


					}
				// The constellation case falls through into this empty default.
				default:
					;
				}
				eventType = parser.next();
			}			
			if (null != inStream) {
				inStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
    }	
    
    /**
     * True whenever the stored publish date differs from today's date string.
     */
    public boolean isNeedUpdate() {
    	String curdate = Utility.getCurDate();
    	return (!publishtime.equals(curdate));
    }
 

	/**
	 * id is left unchanged, so the next update still requests the same constellation.
	 */
	public void clear() {
		today_zhys = "";
		today_aqys = "";
		today_gzzt = "";
		today_lctz = "";
		today_jkzs = "";
		today_stzs = "";
		today_xyrs = "";
		today_xysz = "";
		today_spxz = "";
		today_detail = "";
		tomorrow_zhys = "";
		tomorrow_aqys = "";
		tomorrow_gzzt = "";
		tomorrow_lctz = "";
		tomorrow_jkzs = "";
		tomorrow_stzs = "";
		tomorrow_xyrs = "";
		tomorrow_xysz = "";
		tomorrow_spxz = "";
		tomorrow_detail = "";
		publishtime = "";		
	}
	
	public void saveDate() {
		
	}
	
}
