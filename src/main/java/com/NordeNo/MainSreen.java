package com.NordeNo;

import android.app.Activity;

/** PLACEHOLDER for compile: to be written (job 14). */
public class MainSreen extends Activity {
}
