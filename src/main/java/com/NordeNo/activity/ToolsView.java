/*
 * Wires the five tool tiles t1 to t5 inside a given view to one click handler. t1 opens
 * TheConnect's app offers; t2 to t5 call navigation methods on the hosting MainActivity.
 */
package com.NordeNo.activity;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.NordeNo.R;
import com.nono.TheConnect;

public class ToolsView implements View.OnClickListener{
	private Activity activity;
	private View view;
	public ToolsView(Activity activity,View view){
		this.activity = activity;
		this.view = view;
		setupViews();
	}
	private void setupViews(){
		LinearLayout t1Layout = (LinearLayout)view.findViewById(R.id.t1);
		// t1 is optional in the layout, while t2 to t5 must exist or setOnClickListener fails on
		// null.
		if(t1Layout!=null){
			t1Layout.setOnClickListener(this);
		}
		LinearLayout t2Layout = (LinearLayout)view.findViewById(R.id.t2);
		t2Layout.setOnClickListener(this);
		LinearLayout t3Layout = (LinearLayout)view.findViewById(R.id.t3);
		t3Layout.setOnClickListener(this);
		LinearLayout t4Layout = (LinearLayout)view.findViewById(R.id.t4);
		t4Layout.setOnClickListener(this);
		LinearLayout t5Layout = (LinearLayout)view.findViewById(R.id.t5);
		t5Layout.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// t2 to t5 cast the activity to MainActivity, so the constructor must be given one for
		// those tiles to work.
		switch(v.getId()){
		case R.id.t1:
			TheConnect.getInstance(activity.getApplicationContext()).showAppOffers(activity,false);
			break;
		case R.id.t2:
			((MainActivity)activity).goCalendarActivity();
			break;
		case R.id.t3:
			((MainActivity)activity).goConstellationActivity();
			break;
		case R.id.t4:
			((MainActivity)activity).goGuideActivity();
			break;
		case R.id.t5:
			((MainActivity)activity).goSettingsActivity();
			break;
		}
	}
}
