/*
 * FrameLayout with constructors for code and for XML inflation, marked Serializable with a fixed
 * serialVersionUID.
 */
package com.NordeNo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.Serializable;

public class FrameModule extends FrameLayout implements Serializable {
	
	private static final long serialVersionUID = 1L;
	public FrameModule(Context context) {
		super(context);
	}
	
	public FrameModule(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
