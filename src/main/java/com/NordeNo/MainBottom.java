package com.NordeNo;

import android.widget.LinearLayout;

/** PLACEHOLDER for compile: to be written (job 14). */
public class MainBottom {
	public static LinearLayout mCalendar_Layout;
	public static LinearLayout mConstellation_Layout;
}
