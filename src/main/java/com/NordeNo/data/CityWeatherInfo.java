/*
 * Parses a weather XML feed for one city into a five-slot day-forecast array plus one real-time
 * record. readXML walks the document once and tracks in nArrayIndex which day element it is
 * inside, so child tags go to that day's slot. Outside any day element, date and realTimeTem go to
 * the real-time record instead. mStatus starts at STATUS_NOSET, and readXML sets it to STATUS_OK
 * as soon as the document starts, even if parsing later fails. Slots are created only when first
 * needed and are never cleared here, so repeated reads overwrite fields in existing slots.
 */
package com.NordeNo.data;

import android.text.TextUtils;
import android.util.Xml;

import com.NordeNo.util.WeatherInfoUtil;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class CityWeatherInfo 
{
	public enum STATUS
	{
		STATUS_INIT,			//没有城市设置,城市没变,且无数据无更新
		STATUS_NEED_BE_UPDATE,	//城市刚变,或有数据,但满足规则,需更新
		STATUS_NOSET,			//未设置城市
		STATUS_OK,				//正常有数据
		STATUS_SET_NONE,		//城市变过,但没有取到数据(更新失败)
		STATUS_UPDATING,		//正在更新
	}
	
	final private String TAG_TODAY="today";
    final private String TAG_TOMORROW="tomorrow";
    final private String TAG_THIRD="third";
    final private String TAG_FOURTH="fourth";
    final private String TAG_FIFTH="fifth";
    
    public String mCityId;	//城市的ID
    public String mCityName;	//城市名
    public STATUS mStatus;
	/**
	 * Index 0 is today and 4 is the fifth day; a slot stays null until its day tag appears, which
	 * is what isEmpty tests.
	 */
	public ForecastDayWeatherInfo[] m_ForecastDayWeather = new ForecastDayWeatherInfo[5];	//天气数据
	public RealTimeWeatherInfo m_mRealTimeWeatherInfo = new RealTimeWeatherInfo();
	
	public CityWeatherInfo()
	{
		mCityId = "";
		mCityName = "";
		mStatus=STATUS.STATUS_NOSET;
	}
	
	/**
	 * True only while all five slots are null; a single parsed day tag, even with no children,
	 * makes it false.
	 */
	public boolean isEmpty()
	{
		return (m_ForecastDayWeather[0] == null &&
				m_ForecastDayWeather[1] == null &&
				m_ForecastDayWeather[2] == null &&
				m_ForecastDayWeather[3] == null &&
				m_ForecastDayWeather[4] == null);
	}
	
	public void readXML(InputStream inStream)
	{
		// -1 means no day element is open; 0 to 4 names the slot that child tags fill.
		int nArrayIndex=-1;
    	XmlPullParser parser = Xml.newPullParser();
    	try {
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();
			String curname="";
			while(eventType!=XmlPullParser.END_DOCUMENT)
			{
				switch (eventType) 
				{
					case XmlPullParser.START_DOCUMENT:
						mStatus=STATUS.STATUS_OK;
						break;
					case XmlPullParser.START_TAG:
						curname=parser.getName();
						
						if(curname.equalsIgnoreCase("content"))
						{
							mCityName = parser.getAttributeValue(null, "city");
							
							// Keeps only the text after the first dot, e.g. "a.b.c" becomes "b.c";
							// a dot at index 0 or no dot leaves the name as is. A missing city
							// attribute makes indexOf throw, ending the parse in the catch.
							int npoint=mCityName.indexOf(".");
							if(npoint>0)
							{
								mCityName=mCityName.substring(npoint + 1);
							}
						}
						else if(curname.equalsIgnoreCase("onceWeather"))
						{
							
						}
						//看内容(天气的类型),确定消息的类型
						if(curname.equalsIgnoreCase(TAG_TODAY))
						{
							// This break leaves the switch, so a day tag never reaches the field
							// checks below.
							nArrayIndex=0;
							if(m_ForecastDayWeather[nArrayIndex]==null)
							{
								m_ForecastDayWeather[nArrayIndex]=new ForecastDayWeatherInfo();
							}
							break;
						}
						else if (curname.equalsIgnoreCase(TAG_TOMORROW)) 
						{
							nArrayIndex=1;
							if(m_ForecastDayWeather[nArrayIndex]==null)
							{
								m_ForecastDayWeather[nArrayIndex]=new ForecastDayWeatherInfo();
							}
							break;
						}
						else if(curname.equalsIgnoreCase(TAG_THIRD))
						{
							nArrayIndex=2;
							if(m_ForecastDayWeather[nArrayIndex]==null)
							{
								m_ForecastDayWeather[nArrayIndex]=new ForecastDayWeatherInfo();
							}
							break;
						}
						else if(curname.equalsIgnoreCase(TAG_FOURTH))
						{
							nArrayIndex=3;
							if(m_ForecastDayWeather[nArrayIndex]==null)
							{
								m_ForecastDayWeather[nArrayIndex]=new ForecastDayWeatherInfo();
							}
							break;
						}
						else if(curname.equalsIgnoreCase(TAG_FIFTH))
						{
							nArrayIndex=4;
							if(m_ForecastDayWeather[nArrayIndex]==null)
							{
								m_ForecastDayWeather[nArrayIndex]=new ForecastDayWeatherInfo();
							}
							break;
						}
						else dayField:if(nArrayIndex != -1)
							{
								if(curname.equalsIgnoreCase("date"))
								{
									// nextText leaves the parser on this child's end tag, so the
									// loop's next() steps past it and the END_TAG case never sees
									// it.
									m_ForecastDayWeather[nArrayIndex].mDate = parser.nextText();
									
									break dayField;
								}
								if(curname.equalsIgnoreCase("weekday"))
								{
									m_ForecastDayWeather[nArrayIndex].mWeekday=parser.nextText();
									break dayField;
								}
								if(curname.equalsIgnoreCase("temRange"))
								{
									m_ForecastDayWeather[nArrayIndex].mTemperatureRange = parser.nextText();
									// Puts the degree unit before the tilde, e.g. "5～12" becomes
									// "5℃～12", before the slot is passed to CalculateTemperature.
									m_ForecastDayWeather[nArrayIndex].mTemperatureRange = m_ForecastDayWeather[nArrayIndex].mTemperatureRange.replace("～", "℃～");
									WeatherInfoUtil.CalculateTemperature(m_ForecastDayWeather[nArrayIndex]);
									break dayField;
								}
								if(curname.equalsIgnoreCase("conditionDay"))
								{
									m_ForecastDayWeather[nArrayIndex].mDayWeatherDescribe = parser.nextText();
									break dayField;
								}
								if(curname.equalsIgnoreCase("windTypeDay"))
								{
									m_ForecastDayWeather[nArrayIndex].mWindDirection = parser.nextText();
									
									// That literal value is stored as an empty string instead.
									if(m_ForecastDayWeather[nArrayIndex].mWindDirection.equals("无持续风向"))
										m_ForecastDayWeather[nArrayIndex].mWindDirection="";
									
									break dayField;
								}
								if(curname.equalsIgnoreCase("windPowerDay"))
								{
									m_ForecastDayWeather[nArrayIndex].mWindPower = parser.nextText();
									break dayField;
								}
								if(curname.equalsIgnoreCase("conditonNight"))
								{
									m_ForecastDayWeather[nArrayIndex].mNightWeatherDescribe = parser.nextText();
									break dayField;
								}
								// Only today's slot takes the index list; an others tag under a
								// later day is skipped.
								if(curname.equalsIgnoreCase("others") && nArrayIndex == 0)
								{
									String nextstring = parser.nextText();
									nextstring = nextstring.replace("|", " ");
									// Pipes become spaces so both act as separators. Pieces 0 and
									// 1 are unused and 2 to 24 fill the fields in order, so fewer
									// than 25 pieces throws an index exception that ends the
									// parse.
									String othersarray[] = TextUtils.split(nextstring, " ");
									ExponentInfo exponet = m_ForecastDayWeather[nArrayIndex].getExponentInfo();
									exponet.mZiWaiXian = othersarray[2];
									exponet.mShuShiDu = othersarray[3];
									exponet.mWuRan = othersarray[4];
									exponet.mFangShai = othersarray[5];
									exponet.mZhongShu = othersarray[6];
									exponet.mChuanYi = othersarray[7];
									exponet.mKongTiao = othersarray[8];
									exponet.mXiChe = othersarray[9];
									exponet.mDiaoYu = othersarray[10];
									exponet.mGanMao = othersarray[11];
									exponet.mHuaZhuang = othersarray[12];
									exponet.mLuXing = othersarray[13];
									exponet.mXueYa = othersarray[14];
									exponet.mChenLian = othersarray[15];
									exponet.mJiaoTong = othersarray[16];
									exponet.mYunDong = othersarray[17];
									exponet.mYueHui = othersarray[18];
									exponet.mYuSan = othersarray[19];
									exponet.mLuKong = othersarray[20];
									exponet.mYeShengHuo = othersarray[21];
									exponet.mGuangJie = othersarray[22];
									exponet.mMeiFa = othersarray[23];
									exponet.mHuaChuan = othersarray[24];
								}
								break dayField;
							}
						else if(curname.equalsIgnoreCase("date"))
						{
							// Reached only when nArrayIndex is -1, i.e. no day element is open.
							m_mRealTimeWeatherInfo.mPublishDate=parser.nextText();
						}
						else if(curname.equalsIgnoreCase("realTimeTem"))
						{
							m_mRealTimeWeatherInfo.m_Temperature=parser.nextText();
						}
						break;
					case XmlPullParser.END_TAG:
						// Only a day element's own end tag closes its slot.
						curname=parser.getName();
						if(curname.equalsIgnoreCase(TAG_TODAY) ||
								curname.equalsIgnoreCase(TAG_TOMORROW) ||
								curname.equalsIgnoreCase(TAG_THIRD) ||
								curname.equalsIgnoreCase(TAG_FOURTH) || 
								curname.equalsIgnoreCase(TAG_FIFTH))
						{
							nArrayIndex=-1;
						}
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
}
