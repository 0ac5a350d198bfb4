package com.NordeNo.data;

public class ForecastDayWeatherInfo {
	public ExponentInfo mExponentInfo = null;
	public String mDate = ""; //例如3月29日
	public String mWeekday = "";  //例如周六
	public String mTemperatureRange = "";  //例如10℃-20℃   // 温度字样
	public int mTemperatureLow;  //温度 low
	public int mTemperatureHigh; //温度 high
	public String mDayWeatherDescribe = ""; //天气简述,例如多云   // 天气字样
	public String mNightWeatherDescribe = ""; //例如多云
	public String mWindDirection = ""; //风向，例如南风  // 风向字样
	public String mWindPower = "";   //风力，例如6-7    // 风力字样
	public ForecastDayWeatherInfo() {
		
	}
	
	/**
	 * Creates the ExponentInfo on first use, so this getter never returns null, even though the
	 * field can be.
	 */
	public ExponentInfo getExponentInfo() {
		if (mExponentInfo == null ) {
			mExponentInfo = new ExponentInfo();
		}
		return mExponentInfo;
	}

}
