/*
 * Holds the publish time and current temperature text, both initially empty.
 */
package com.NordeNo.data;

public class RealTimeWeatherInfo {
	public String mPublishDate = ""; //例如2010-03-26 10:00
	public String m_Temperature = ""; //例如10℃  //实时温度    
}
