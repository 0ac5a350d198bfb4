package com.nono;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad SDK's banner view. It shows a plain placeholder banner: a content line
 * (view id 2) and a title line (view id 3), on the given background colour. There is no ad
 * server, so nothing rotates; the delay is only kept.
 */
public class Ae77626a7345549f580d75bdcb2af4dc5 extends LinearLayout {

	private long mDelayTime;

	public Ae77626a7345549f580d75bdcb2af4dc5(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.DKGRAY);
		TextView content = new TextView(context);
		content.setId(2);
		content.setText("广告位（占位）");
		TextView name = new TextView(context);
		name.setId(3);
		name.setText("推荐");
		addView(name);
		addView(content);
	}

	public void setBgColor(int color) {
		setBackgroundColor(color);
	}

	public void setDelayTime(long seconds) {
		mDelayTime = seconds;
	}
}
