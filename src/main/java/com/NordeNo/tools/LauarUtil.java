package com.NordeNo.tools;

import java.util.Calendar;

/** PLACEHOLDER for compile: to be written (issue 3). */
public class LauarUtil {
	public static String getLauar(Calendar calendar) {
		return "";
	}
}
