/*
 * Turns weather text from forecast data into numbers and icons, with no state kept between calls.
 * CalculateTemperature parses a temperature range string and writes the low and high integers
 * straight into the ForecastDayWeatherInfo it is given. getWeatherIcon maps a weather description
 * to a drawable resource id by substring tests in a fixed order, so the first branch that matches
 * decides the icon.
 */
package com.NordeNo.util;

import android.text.TextUtils;

import com.NordeNo.R;
import com.NordeNo.data.ForecastDayWeatherInfo;

public class WeatherInfoUtil
{
    /**
     * Expects mTemperatureRange such as "-3℃～5℃". The fullwidth tilde splits it into two parts,
     * and the text before each ℃ is parsed, giving mTemperatureLow -3 and mTemperatureHigh 5. The
     * first part always goes to the low field and the second to the high field, without comparing
     * them.
     */
    public static void CalculateTemperature(ForecastDayWeatherInfo forecastWeatherInfo)
    {
        String[] item = TextUtils.split(forecastWeatherInfo.mTemperatureRange, "～");
        // Any other count of parts, such as a single temperature with no tilde, leaves both fields
        // untouched.
        if (item.length == 2)
        {
            // A part without ℃ makes indexOf return -1, so substring throws
            // StringIndexOutOfBoundsException. Text before ℃ that is not a plain integer, such as
            // one with a space, makes Integer.valueOf throw NumberFormatException. Neither
            // exception is caught here.
            int pos = item[0].indexOf("℃");
            String temp = item[0].substring(0, pos);
            forecastWeatherInfo.mTemperatureLow = Integer.valueOf(temp);
            
            pos = item[1].indexOf("℃");
            temp = item[1].substring(0, pos);
            forecastWeatherInfo.mTemperatureHigh = Integer.valueOf(temp);
        }
    }
    
    /**
     * Returns R.drawable.na for an empty description and for text no branch matches; a null
     * weather throws NullPointerException at the equals call.
     */
    public static int getWeatherIcon(String weather, int dayOrNight)
    {
        int iconResId = R.drawable.na;
        if (!weather.equals(""))
        {
            // Only dayOrNight 1 takes this path; any other value goes straight to the day chain.
            if (dayOrNight == 1)
            {
                // At night, text with neither 雨 nor 雪 is tested for 晴 and then for 多云 or 阴, and
                // returns at once. For example, "多云转晴" returns qing_night because 晴 is tested
                // first. Night text that matches neither falls through to the day chain.
                if (!weather.contains("雨") && !weather.contains("雪"))
                {
                    if (weather.contains("晴"))
                    {
                        return R.drawable.qing_night;
                    }
                    else if  (weather.contains("多云") || weather.contains("阴"))
                    {
                        return R.drawable.duoyun_night;
                    }
                }                 
            }
            
            // Branches run top to bottom and contains() matches anywhere in the text. A multi-word
            // description therefore takes the first pair that fits, and the single-word tests near
            // the end only see text that no pair matched.
            if (weather.contains("中雨") && weather.contains("大雨") && weather.contains("暴雨"))
            {
                iconResId = R.drawable.daibaoyu;
            }
            else if (weather.contains("晴") && weather.contains("小雨") && weather.contains("中雨"))
            {
                iconResId = R.drawable.xiaoyu;
            }
            else if (weather.contains("小雨") && weather.contains("中雨") && weather.contains("多云"))
            {
                iconResId = R.drawable.xiaoyu;
            }
            else if (weather.contains("中雨") && weather.contains("大雨") && weather.contains("暴雨"))
            {
                iconResId = R.drawable.daibaoyu;
            }
            else if (weather.contains("暴雨") && weather.contains("中雨") && weather.contains("大雨"))
            {
                iconResId = R.drawable.daibaoyu;
            }    
            else if (weather.contains("雷阵雨") && weather.contains("中雨") && weather.contains("小雨"))
            {
                iconResId = R.drawable.leizhenyu;
            }  
            else if (weather.contains("中雨") && weather.contains("大雨"))
            {
                iconResId = R.drawable.daibaoyu;
            }
            else if (weather.contains("中雨") && weather.contains("小雨"))
            {
                // Any text holding both 中雨 and 小雨 stops here. For example, "小雨转中雨" misses every
                // earlier test because it has no 大雨, 晴, 多云, 暴雨 or 雷阵雨.
                iconResId = R.drawable.daibaoyu;
            }
            else if (weather.contains("大暴雨") && weather.contains("特大暴雨"))
            {
                // 特大暴雨 itself contains 大暴雨, so this pair matches any text with 特大暴雨.
                iconResId = R.drawable.daibaoyu;
            }
            else if (weather.contains("暴雨") && weather.contains("大暴雨"))
            {
                // Likewise, 大暴雨 contains 暴雨, so this pair matches any text with 大暴雨.
                iconResId = R.drawable.daibaoyu;
            }
            else if (weather.contains("大雪") && weather.contains("暴雪"))
            {
                iconResId = R.drawable.baoxue;
            }     
            else if (weather.contains("大雨") && weather.contains("暴雨"))
            {
                iconResId = R.drawable.daibaoyu;
            }        
            else if (weather.contains("大雨") && weather.contains("小雨"))
            {
                iconResId = R.drawable.daibaoyu;
            }
            else if (weather.contains("雷阵雨") && weather.contains("冰雹"))
            {
                iconResId = R.drawable.leizhenyu;
            }
            else if (weather.contains("雷阵雨") && weather.contains("阴"))
            {
                iconResId = R.drawable.leizhenyu;
            }
             
            else if (weather.contains("晴") && weather.contains("多云"))
            {
                // Daytime "多云转晴" ends here, since none of the rain, snow or thunder pairs above
                // match it.
                iconResId = R.drawable.duoyun_qing;
            }
              else if (weather.contains("晴") && weather.contains("雷阵雨"))
            {
                iconResId = R.drawable.leizhenyu;
            }

            else if (weather.contains("晴") && weather.contains("中雨"))
            {
                iconResId = R.drawable.xiaoyu;
            }
            else if (weather.contains("晴") && weather.contains("小雨"))
            {
                iconResId = R.drawable.xiaoyu;
            }
            else if (weather.contains("小雪") && weather.contains("中雪"))
            {
                iconResId = R.drawable.xiaoxue;
            }
            else if (weather.contains("小雨") && weather.contains("中雨"))
            {
                iconResId = R.drawable.xiaoyu;
            }
            else if (weather.contains("雷阵雨") && weather.contains("中雨"))
            {
                iconResId = R.drawable.leizhenyu;
            }
            else if (weather.contains("雷阵雨") && weather.contains("小雨"))
            {
                iconResId = R.drawable.leizhenyu;
            }
           else if (weather.contains("雷阵雨") && weather.contains("大雨"))
            {
                iconResId = R.drawable.leizhenyu;
            }
            else if (weather.contains("小雨") && weather.contains("多云"))
            {
                iconResId = R.drawable.xiaoyu;
            }
            else if (weather.contains("雷阵雨") && weather.contains("多云"))
            {
                // 雷阵雨 contains 阵雨, so this test must stay above the 阵雨 and 多云 pair; if they were
                // swapped, text with 雷阵雨 and 多云 would get xiaoyu instead.
                iconResId = R.drawable.leizhenyu;
            }
            else if (weather.contains("阵雨") && weather.contains("多云"))
            {
                iconResId = R.drawable.xiaoyu;
            }
            else if (weather.contains("阵雨") && weather.contains("阴"))
            {
                iconResId = R.drawable.xiaoyu;
            }
              else if (weather.contains("中雪") && weather.contains("大雪"))
            {
                iconResId = R.drawable.baoxue;
            }
            else if (weather.contains("晴") && weather.contains("阴"))
            {
                iconResId = R.drawable.qing_yin;
            }
            else if (weather.contains("雨") && weather.contains("雪"))
            {
                // Catches any mix of 雨 and 雪 that the pairs above missed. For example, "雨夹雪" has
                // neither 小雪, 中雪 nor 大雪, so it ends here with xiaoxue.
                iconResId = R.drawable.xiaoxue;
            }
            else if (weather.contains("暴雪"))
            {
                // Single-word tests start here, and only text that matched no pair above reaches
                // them.
                iconResId = R.drawable.baoxue;
            }
            else if (weather.contains("大暴雨"))
            {
                iconResId = R.drawable.daibaoyu;
            }
            else if (weather.contains("暴雨"))
            {
                iconResId = R.drawable.daibaoyu;
            }
            else if (weather.contains("大雪"))
            {
                iconResId = R.drawable.baoxue;
            }
            else if (weather.contains("大雨"))
            {
                iconResId = R.drawable.daibaoyu;
            }
            else if (weather.contains("冻雨"))
            {
                iconResId = R.drawable.daibaoyu;
            }
            else if (weather.contains("多云"))
            {
                iconResId = R.drawable.duoyun;
            }
            else if (weather.contains("浮尘"))
            {
                iconResId = R.drawable.yangsha;
            }
            else if (weather.contains("雷阵雨"))
            {
                iconResId = R.drawable.leizhenyu;
            }
            else if (weather.contains("强沙尘暴"))
            {
                // 强沙尘暴 contains 沙尘暴 and both map to yangsha, so their order does not change the
                // result.
                iconResId = R.drawable.yangsha;
            }
            else if (weather.contains("晴"))
            {
                iconResId = R.drawable.qing;
            }
            else if (weather.contains("沙尘暴"))
            {
                iconResId = R.drawable.yangsha;
            }
            else if (weather.contains("特大暴雨"))
            {
                iconResId = R.drawable.daibaoyu;
            }
            else if (weather.contains("雾"))
            {
                // 雾 and 霾 share the wu drawable.
                iconResId = R.drawable.wu;
            }
            else if (weather.contains("霾"))
            {
                iconResId = R.drawable.wu;
            }
            else if (weather.contains("小雪"))
            {
                iconResId = R.drawable.xiaoxue;
            }
            else if (weather.contains("小雨"))
            {
                iconResId = R.drawable.xiaoyu;
            }
            else if (weather.contains("扬沙"))
            {
                iconResId = R.drawable.yangsha;
            }
            else if (weather.contains("阴"))
            {
                // A plain "阴" passes every earlier test and ends here with duoyun, the same
                // drawable as 多云.
                iconResId = R.drawable.duoyun;
            }
            else if (weather.contains("阵雪"))
            {
                iconResId = R.drawable.baoxue;
            }
            else if (weather.contains("阵雨"))
            {
                // Text with 雷阵雨 also contains 阵雨 but stops at the 雷阵雨 test above. Other 阵雨 text
                // arrives here only if no earlier single word matched; for example, "阵雨转晴" gets
                // qing at the 晴 test instead.
                iconResId = R.drawable.daibaoyu;
            }
            else  if (weather.contains("中雪"))
            {
                iconResId = R.drawable.xiaoxue;
            }
            else if (weather.contains("中雨"))
            {
                // Last test. Text that matches nothing, such as "雨" alone, keeps R.drawable.na.
                iconResId = R.drawable.daibaoyu;
            }
        }
        
        return iconResId;
    }
}
