/*
 * Shows the current city's daily living-advice indexes on a single screen, backed by the shared
 * CityWeatherManager. onCreate builds the views and passes the adlayout container and a new
 * Ae77626a7345549f580d75bdcb2af4dc5 to MyTools.initAd. Each onResume re-reads the current city
 * from the manager and re-runs init, so a city changed elsewhere is shown on return. The first
 * forecast day's ExponentInfo is the only source of the texts. onResume and onPause pair the
 * MobclickAgent calls.
 */
package com.NordeNo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.NordeNo.R;
import com.NordeNo.data.CityWeatherInfo;
import com.NordeNo.data.CityWeatherManager;
import com.NordeNo.data.ExponentInfo;
import com.NordeNo.tools.MyTools;
import com.mobclick.android.MobclickAgent;
import com.nono.Ae77626a7345549f580d75bdcb2af4dc5;

public class MoreGuideActivity extends Activity{
	private Button btnReturn;
	private LinearLayout layout;
	private Ae77626a7345549f580d75bdcb2af4dc5 adViewLayout;
	private CityWeatherManager mCityWeatherManager;
	/**
	 * Replaced on every onResume and never cached across resumes; it stays null until the manager
	 * has a current city.
	 */
	private  CityWeatherInfo mCurCityWeatherInfo = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_guide);
		setupViews();
		mCityWeatherManager = CityWeatherManager.getInstance(this);
		MyTools.initAd(this, layout, adViewLayout);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Fetched before init because init reads this field to decide visibility and texts.
		mCurCityWeatherInfo = mCityWeatherManager.getCurInfo();
		init();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	private void setupViews(){
		btnReturn = (Button)findViewById(R.id.btn_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout = (LinearLayout) findViewById(R.id.adlayout);
		adViewLayout = new Ae77626a7345549f580d75bdcb2af4dc5(this);
	}
	private void init(){
		// When there is no current city the scroll view keeps whatever visibility the layout gave
		// it; INVISIBLE, not GONE, keeps its space in the layout.
		if (mCurCityWeatherInfo != null) {
			if (mCurCityWeatherInfo.isEmpty()) {
				findViewById(R.id.sv_guide).setVisibility(View.INVISIBLE);
			} else {
				ScrollView scrollView = (ScrollView)findViewById(R.id.sv_guide);
				scrollView.setVisibility(View.VISIBLE);
			}
		}
		// Only forecast day 0 is used, and this guard skips filling the texts when that day is
		// missing, leaving the previous or layout-default texts.
		if (mCurCityWeatherInfo != null && mCurCityWeatherInfo.m_ForecastDayWeather[0] != null) {
			ExponentInfo exponentInfo = mCurCityWeatherInfo.m_ForecastDayWeather[0].getExponentInfo();
			TextView text;
			text = (TextView)findViewById(R.id.text_ziwaixian);
			text.setText(exponentInfo.mZiWaiXian);
			
			text = (TextView)findViewById(R.id.text_shushi);
			text.setText(exponentInfo.mShuShiDu);
			
			text = (TextView)findViewById(R.id.text_liangshai);
			text.setText(exponentInfo.mFangShai);
			
			text = (TextView)findViewById(R.id.text_chuanyi);
			text.setText(exponentInfo.mChuanYi);
			
			text = (TextView)findViewById(R.id.text_xiche);
			text.setText(exponentInfo.mXiChe);
			
			text = (TextView)findViewById(R.id.text_ganmao);
			// An empty cold-risk text is replaced by a fixed default label so the row is never
			// blank; the other eleven fields are shown as they are.
			text.setText(exponentInfo.mGanMao.equals("") ? "适中" : exponentInfo.mGanMao);
			
			text = (TextView)findViewById(R.id.text_lvyou);
			text.setText(exponentInfo.mLuXing);
			
			text = (TextView)findViewById(R.id.text_chenlian);
			text.setText(exponentInfo.mChenLian);
			
			text = (TextView)findViewById(R.id.text_yundong);
			text.setText(exponentInfo.mYunDong);
			
			text = (TextView)findViewById(R.id.text_yuehui);
			text.setText(exponentInfo.mYueHui);
			
			text = (TextView)findViewById(R.id.text_dasan);
			text.setText(exponentInfo.mYuSan);
			
			text = (TextView)findViewById(R.id.text_gouwu);
			text.setText(exponentInfo.mGuangJie);
		}
	}
}
