/*
 * Builds the settings screen as rows added in code to the baseLayout container, in three groups
 * separated by dividers, and reacts to them through the onClick and onCheckedChanged overrides of
 * BaseActivity. Rows are identified by the String key constants, and handlers branch on the view's
 * tag. Choices are stored with commit() in mDefaultSharedPreferences: auto-update on/off, the
 * update interval in minutes as a string, and two more flags. The same Intent starts or stops
 * UpdateWeatherService as auto-update changes. The interval row's label and clickability follow
 * the auto-update state, and the interval dialog rewrites both the stored value and the
 * autorefresh label.
 */
package com.NordeNo.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.NordeNo.AboutActivity;
import com.NordeNo.AppWidgetHelpActivity;
import com.NordeNo.R;
import com.NordeNo.service.UpdateWeatherService;
import com.NordeNo.tools.MyTools;
import com.NordeNo.util.Utility;
import com.feedback.UMFeedbackService;
import com.nono.Ae77626a7345549f580d75bdcb2af4dc5;
import com.nono.IUpdateListener;
import com.nono.TheConnect;

public class SettingsActivity extends BaseActivity{
	/**
	 * Key strings for the rows; handlers compare the view tag against them, and MULCITYS_STRING
	 * and INAUTO_STRING also serve as preference keys.
	 */
	public static final String EXP_STRING = "exString";
	public static final String FEEDBACK_STRING = "feedback";
	public static final String SOFTUPDATE_STRING = "softUpdate";
	public static final String SHARE_STRING = "share";
	public static final String EVALUATE_STRING = "evaluate";
	public static final String ABOUT_STRING = "about";
	public static final String MULCITYS_STRING = "mulCitys";
	public static final String AUTOUPDATE_STRING = "autoUpdate";
	public static final String INAUTO_STRING = "inAuto";
	public static final String UPDATETIP_STRING = "updateTips";
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	public static final int SINGLE_DIALOG = 0x113;
	private LinearLayout mLinearLayout;
	private LinearLayout layout;
	private Ae77626a7345549f580d75bdcb2af4dc5 adViewLayout;
	private View viewTips;
	/**
	 * Human-readable form of the stored interval, used in the interval row summary; set in
	 * initSettingsViews and replaced by getTimeString.
	 */
	private String autorefresh;
	private TextView textViewTips;
	private TextView textViewTipsSum;
	
	private Intent intent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settingslayout);
		
		// Created once so startService and stopService address the same service component.
		intent=new Intent(this, UpdateWeatherService.class);
		setupViews();
		initSettingsViews();
		MyTools.initAd(this, layout, adViewLayout);
	}
	
	private void setupViews(){
		
		Button btn_return = (Button)findViewById(R.id.btn_return);
		btn_return.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout =(LinearLayout)findViewById(R.id.adlayout);
		adViewLayout = new Ae77626a7345549f580d75bdcb2af4dc5(this);
		mLinearLayout = (LinearLayout)findViewById(R.id.baseLayout);
	}
	
	
	//初始化设置项列表
	private void initSettingsViews(){
		ViewGroup group =createGroup();
		group.addView(createText(EXP_STRING, null, "如何添加桌面插件", "观看添加桌面插件演示", null));
		mLinearLayout.addView(group);
		addDivider(mLinearLayout);
		
		group =createGroup();
		//不处理给信息处理，在点击时在进行处理
		boolean isAutoUpdate = mDefaultSharedPreferences.getBoolean("autoupdate", true);
		View view = createCheckBox(AUTOUPDATE_STRING, null, "自动更新","自动动更新天气详情!", isAutoUpdate);
		// A tap anywhere on the row flips the checkbox, so the row and the box behave the same.
		final CheckBox autoUpdateCheckBox = (CheckBox)view.findViewById(R.id.checkBox1);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				autoUpdateCheckBox.setChecked(!autoUpdateCheckBox.isChecked());
			}
		});
		group.addView(view);
		addDividerLine(group);
		viewTips = createText(UPDATETIP_STRING, null, "自动更新间隔","已设置2小时", null);
		textViewTips = (TextView)viewTips.findViewById(R.id.textView1);
		textViewTipsSum  = (TextView)viewTips.findViewById(R.id.textView2);
		// The interval is stored in minutes as a string, default "30"; only the six listed values
		// produce a label, for example "120" gives "2小时".
		String temp = mDefaultSharedPreferences.getString("updateinterval", "30");
		if(temp.equals("30")){
			autorefresh = "30分钟";
		}else if(temp.equals("60")){
			autorefresh = "1小时";
		}else if(temp.equals("120")){
			autorefresh = "2小时";
		}else if(temp.equals("180")){
			autorefresh = "3小时";
		}else if(temp.equals("240")){
			autorefresh = "4小时";
		}else if(temp.equals("300")){
			autorefresh = "5小时";
		}
		
		
		// When auto-update is on, the service is started each time this screen is created; when
		// off, the interval row is greyed and made unclickable so its dialog cannot open.
		if(isAutoUpdate){
			textViewTips.setTextColor(getResources().getColor(R.color.black));
			viewTips.setClickable(true);
			textViewTipsSum.setText("已设置"+autorefresh);
			//启动service
			startService(intent);
		}else{
			textViewTips.setTextColor(getResources().getColor(R.color.gray));
			textViewTipsSum.setText("未开启自动更新");
			viewTips.setClickable(false);
		}
		group.addView(viewTips);
		addDividerLine(group);
		view = createCheckBox(MULCITYS_STRING, null, "多个城市自动更新","自动更新时更新所有添加的城市", mDefaultSharedPreferences.getBoolean(MULCITYS_STRING, true));
		final CheckBox mulCitysCheckBox = (CheckBox)view.findViewById(R.id.checkBox1);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mulCitysCheckBox.setChecked(!mulCitysCheckBox.isChecked());
			}
		});
		group.addView(view);
		addDividerLine(group);
		view = createCheckBox(INAUTO_STRING, null, "进入软件自动更新天气","当进入程序时自动更新天气详情", mDefaultSharedPreferences.getBoolean(INAUTO_STRING, false));
		final CheckBox inAutoCheckBox = (CheckBox)view.findViewById(R.id.checkBox1);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				inAutoCheckBox.setChecked(!inAutoCheckBox.isChecked());
			}
		});
		group.addView(view);
		addDividerLine(group);
		mLinearLayout.addView(group);
		addDivider(mLinearLayout);
		group =createGroup();
		group.addView(createText(FEEDBACK_STRING, null, "建议反馈","欢迎向我们提出您宝贵的建议", null));
		addDividerLine(group);
		group.addView(createText(SOFTUPDATE_STRING, null, "检测更新","检测是否有新版本可更新", null));
		addDividerLine(group);
		group.addView(createText(SHARE_STRING, null, "分享软件","将ET天气分享给好友", null));
		addDividerLine(group);
		group.addView(createText(EVALUATE_STRING, null, "评价软件","如果您喜欢该软件请在市场中给我们5星评价", null));
		addDividerLine(group);
		group.addView(createText(ABOUT_STRING, null, "关于我们","用户QQ讨论群:12345678", null));
		mLinearLayout.addView(group);
	}
	//处理事件
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Every row click arrives here, and the key from the tag selects the action.
		String key = (String) v.getTag();
		if(key.equals(EXP_STRING)){
			Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(this, AppWidgetHelpActivity.class);
            startActivity(intent);
		}else if(key.equals(FEEDBACK_STRING)){
			UMFeedbackService.openUmengFeedbackSDK(this);
		}else if(key.equals(SOFTUPDATE_STRING)){
			checkVersion();
		}else if(key.equals(UPDATETIP_STRING)){
			showDialog(SINGLE_DIALOG);
		}else if(key.equals(SHARE_STRING)){
			String strMeaasgeString  ="最近发现一款非常不错的天气软件，可以在实时监控天气，推荐你使用一下哦！下载地址："
					+TheConnect.getInstance(this).getUpdateMsg().softUrl;
			MyTools.shareFriends(this, "分享软件", strMeaasgeString);
		}else if(key.equals(EVALUATE_STRING)){
			// Builds a market details URI for this app's own package name.
			StringBuffer urlBuffer = new StringBuffer();
			urlBuffer.append("market://details?id=");
			urlBuffer.append(this.getPackageName());

			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(urlBuffer.toString()));
				startActivity(intent);
			} catch (Exception e) {
				Utility.showToast(this, "您的手机未安装任何市场，暂时无法评价");
			}
		}else if(key.equals(ABOUT_STRING)){
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(this, AboutActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String key = (String) buttonView.getTag();
		// Auto-update is saved under "autoupdate", the same key read in initSettingsViews, while
		// the other two checkboxes save under their tag constant.
		if(key.equals(AUTOUPDATE_STRING)){
			
			mDefaultSharedPreferences.edit().putBoolean("autoupdate", isChecked).commit();
			if(isChecked){
				//开启Service
				startService(intent);
				textViewTips.setTextColor(getResources().getColor(R.color.black));
				textViewTipsSum.setText("已设置"+autorefresh);
				viewTips.setClickable(true);
			}else{
				//关闭Service
				stopService(intent);
				textViewTips.setTextColor(getResources().getColor(R.color.gray));
				textViewTipsSum.setText("未开启自动更新");
				viewTips.setClickable(false);
			}
		}else if(key.equals(MULCITYS_STRING)){
			mDefaultSharedPreferences.edit().putBoolean(MULCITYS_STRING, isChecked).commit();
		}else if(key.equals(INAUTO_STRING)){
			mDefaultSharedPreferences.edit().putBoolean(INAUTO_STRING, isChecked).commit();
		}
	}

	
	@Override
	public Dialog onCreateDialog(final int id, Bundle args) {
		AlertDialog dialog = null;
		// Parsed before the switch so the dialog opens with the stored interval preselected; the
		// stored value must be numeric for Integer.valueOf to succeed.
		int mIntervalMinutes = Integer
				.valueOf(mDefaultSharedPreferences.getString(
						"updateinterval", "30"));
		switch (id) {
		case SINGLE_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("自动更新间隔");
			final String[] items = { "30分钟", "1小时", "2小时", "3小时",
					"4小时", "5小时" };

			// getIndexFromTime maps the minutes to the list position, so an unknown value
			// preselects the first item.
			builder.setSingleChoiceItems(items,
					getIndexFromTime(mIntervalMinutes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {

							// Positions 0 to 5 pass through unchanged as the index for
							// getTimeString.
							int type = 0;
							switch (which) {
							case 0:
								type = 0;
								break;
							case 1:
								type = 1;
								break;
							case 2:
								type = 2;
								break;
							case 3:
								type = 3;
								break;
							case 4:
								type = 4;
								break;
							case 5:
								type = 5;
								break;
							}
							// getTimeString also updates autorefresh as a side effect, so it must
							// run before the next line reads it; choosing position 3 stores "180"
							// and shows "已设置3小时".
							mDefaultSharedPreferences.edit().putString("updateinterval", getTimeString(type)).commit();
							textViewTipsSum.setText("已设置"+autorefresh);
							dialog.dismiss();
						}
					});

			// The button has no listener, so pressing it only closes the dialog and leaves the
			// stored interval as it was.
			builder.setPositiveButton("取消", null);
			
			dialog = builder.create();
			break;
		}
		return dialog;

	}
	
	/**
	 * Converts stored minutes to a list position, for example 240 gives 4; any value outside the
	 * six gives 0.
	 */
	private int getIndexFromTime(int value) {
		int index = 0;
		if (value == 30) {
			index = 0;
		} else if (value == 60) {
			index = 1;
		} else if (value == 120) {
			index = 2;
		} else if (value == 180) {
			index = 3;
		} else if (value == 240) {
			index = 4;
		} else if (value == 300) {
			index = 5;
		}
		return index;
	}
	
	/**
	 * Inverse of getIndexFromTime, returning the minutes string to store and setting autorefresh
	 * to match; an index outside 0 to 5 returns "30" and leaves autorefresh as it was.
	 */
	private String getTimeString(int index){
		String valueString  = "30";
		if(index==0){
			valueString  = "30";
			autorefresh = "30分钟";
		}else if(index==1){
			valueString  = "60";
			autorefresh = "1小时";
		}else if(index==2){
			valueString  = "120";
			autorefresh = "2小时";
		}else if(index==3){
			valueString  = "180";
			autorefresh = "3小时";
		}else if(index==4){
			valueString  = "240";
			autorefresh = "4小时";
		}else if(index==5){
			valueString  = "300";
			autorefresh = "5小时";
		}
		return valueString;
	}
	
	/**
	 * The callback maps status 0 to the update dialog, 1 to a "no new version" toast, 2 to a
	 * network-failure toast and 3 to a check-failed toast; other codes do nothing.
	 */
	private void checkVersion() {// 检查更新
		TheConnect.getInstance(getApplicationContext()).update(this,
				new IUpdateListener() {
					@Override
					public void onUpdateReturned(int statusCode) {
						switch (statusCode) {
						case 0:
							TheConnect.getInstance(getApplicationContext())
									.showUpdateDialog(SettingsActivity.this);
							break;
						case 1:
							Utility.showToast(SettingsActivity.this, "没有新版本");
							break;
						case 2:
							Utility.showToast(SettingsActivity.this,
									"连接网络失败,请重试");
							break;
						case 3:
							Utility.showToast(SettingsActivity.this, "检测更新失败");
							break;
						}
					}
				});
	}
}
