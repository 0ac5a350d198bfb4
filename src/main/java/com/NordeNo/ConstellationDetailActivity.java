/*
 * Shows the full today and tomorrow texts for the constellation held in CityWeatherManager's
 * shared ConstellationInfo, the same object the list screen fills. All of it is read in onResume,
 * so coming back to this screen shows the current contents. onCreate only looks up views and loads
 * the name and range arrays.
 */
package com.NordeNo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.NordeNo.data.CityWeatherManager;
import com.NordeNo.data.ConstellationInfo;
import com.NordeNo.util.Utility;
import com.mobclick.android.MobclickAgent;

public class ConstellationDetailActivity extends Activity implements
        View.OnClickListener {

    private String mConstellatoinNames[];
    private String mConstellationRanges[];

    private ConstellationInfo mConstellationInfo = null;

    private ImageView mImgView;
    private TextView mNameTextView;
    private TextView mPublishTimeTextView;
    private TextView todayTextView;
    private TextView tomorrowTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.constellation_detail);

        Button back = (Button) findViewById(R.id.btn_return);
        back.setOnClickListener(this);

        mConstellatoinNames = this.getResources().getStringArray(
                R.array.array_constellatoin_name);
        mConstellationRanges = this.getResources().getStringArray(
                R.array.array_constellatoin_range);

        mImgView = (ImageView) findViewById(R.id.constellation_detail_icon);
        mNameTextView = (TextView) findViewById(R.id.text_constellation_detail_name);
        mPublishTimeTextView = (TextView) findViewById(R.id.text_constellation_detail_publish_date);
        todayTextView = (TextView) findViewById(R.id.text_today_detail);
        tomorrowTextView = (TextView) findViewById(R.id.text_tomorrow_detail);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads stored data first when the manager holds no entries yet, as the list screen does.
        if (CityWeatherManager.getInstance(this).getSize() <= 0) {
            CityWeatherManager.getInstance(this).loadCityWeather();
        }

        Utility.updateAppWidget(this);

        mConstellationInfo = CityWeatherManager.getInstance(this).mConstellationInfo;

        // id is used as an array index directly; the list screen starts this activity only when id
        // is not -1.
        mImgView.setBackgroundResource(Utility
                .getConstellationIco(mConstellationInfo.id));
        mNameTextView.setText(mConstellatoinNames[mConstellationInfo.id]
                + mConstellationRanges[mConstellationInfo.id]);

        // publishtime is yyyyMMdd, shown as yyyy-MM-dd
        if (mConstellationInfo.publishtime.length() >= 8) {
            String publishDate = mConstellationInfo.publishtime.substring(0, 4);
            publishDate += "-";
            publishDate += mConstellationInfo.publishtime.substring(4, 6);
            publishDate += "-";
            publishDate += mConstellationInfo.publishtime.substring(6, 8);
            mPublishTimeTextView.setText("发布日期:" + publishDate);
        } else {
            mPublishTimeTextView.setText("发布日期:");
        }

        todayTextView.setText(mConstellationInfo.today_detail);
        tomorrowTextView.setText(mConstellationInfo.tomorrow_detail);

        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v) {
        // Only the return button is registered with this listener, and it closes the screen.
        switch (v.getId()) {
        case R.id.btn_return: {
            finish();
            break;
        }
        default:
            break;
        }
    }
}
