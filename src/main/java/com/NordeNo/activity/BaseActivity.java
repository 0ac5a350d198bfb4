/*
 * Builds a base activity that records the screen size, reports resume and pause to the analytics
 * agent, and inflates settings-style rows from layout resources. Each row builder stores a
 * caller-supplied key as a tag and registers this activity as the listener. Subclasses therefore
 * override onCheckedChanged or onClick and read the tag to learn which row fired. Checkbox rows
 * take their starting state from the default SharedPreferences under that key, but nothing here
 * writes a changed value back. The static width and height hold usable values only after some
 * subclass has run onCreate.
 */
package com.NordeNo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.NordeNo.R;
import com.mobclick.android.MobclickAgent;

public abstract class BaseActivity extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{

    protected final  String LOG_TAG = getClass().getSimpleName();
    
    protected SharedPreferences mDefaultSharedPreferences = null;
    
    /**
     * These are static, so every instance shares them; they are measured in physical pixels and
     * are overwritten by each onCreate.
     */
    public static int width;
    public static int height;

    /**
     * Rows from createText and createSingleText route their clicks here; an override should read
     * v.getTag() to get the row's key.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Checkboxes from createCheckBox and createSingle report here; buttonView.getTag() returns the
     * preference key given when the row was built.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is kept for subclasses; the row builders look the same preferences up again
        // themselves.
        mDefaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    protected void exit(){

    }
    
    protected void hideKeyboard(View view){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // With HIDE_NOT_ALWAYS the keyboard stays up if it was shown with SHOW_FORCED; the token
        // comes from the given view, so that view must be attached to this window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void showToast(String msg){
        Toast.makeText(this,msg, Toast.LENGTH_LONG).show();
    }
    
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }
    
    @Override
    public void finish() {
        super.finish();
    }

	protected ViewGroup createGroup() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null root means the XML root's layout_ attributes are not applied until the caller
		// adds the group to a parent.
		return (ViewGroup) inflater.inflate(R.layout.group_item, null, false);
	}

	protected View addDividerLine(ViewGroup viewGroup) {
		// With a non-null root, View.inflate attaches the divider to viewGroup and returns
		// viewGroup itself, not the divider view.
		return View.inflate(this, R.layout.divider_item, viewGroup);
	}

	protected void addDivider(LinearLayout mLinearLayout) {
		View view = new View(this);
		view.setBackgroundColor(Color.TRANSPARENT);
		// The spacer is 10 dp converted to pixels: at density 1.5 it is round(15.0) = 15 px, and
		// at 0.75 it is round(7.5) = 8 px.
		final float scale = getResources().getDisplayMetrics().density;
		mLinearLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				Math.round(10 * scale)));
	}

	// group name, as a title
	private TextView createLabel(String text) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView textView = (TextView) inflater.inflate(R.layout.label_item,
				null, false);
		textView.setText(text);
		return textView;
	}

	protected View createCheckBox(String key, Drawable icon, String title,
			String summary, boolean defValue) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.checkbox_item, null, false);
		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		if (icon == null) {
			// GONE frees the icon's space instead of leaving a blank gap.
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setImageDrawable(icon);
		}
		TextView textView1 = (TextView) view.findViewById(R.id.textView1);
		textView1.setText(title);
		TextView textView2 = (TextView) view.findViewById(R.id.textView2);
		textView2.setText(summary);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
		// The key travels on the CheckBox, so one shared listener can tell rows apart.
		checkBox.setTag(key);
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The state is set before the listener is attached, so loading the saved value does not
		// fire onCheckedChanged.
		checkBox.setChecked(sharedPreferences.getBoolean(key, defValue));
		checkBox.setOnCheckedChangeListener(this);
		return view;
	}

	/**
	 * This is the same as createCheckBox but with a title only and no summary line.
	 */
	protected View createSingle(String key, Drawable icon, String title,
			boolean defValue) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.single_item, null, false);
		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		if (icon == null) {
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setImageDrawable(icon);
		}
		TextView textView1 = (TextView) view.findViewById(R.id.textView1);
		textView1.setText(title);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
		checkBox.setTag(key);
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		checkBox.setChecked(sharedPreferences.getBoolean(key, defValue));
		checkBox.setOnCheckedChangeListener(this);
		return view;
	}

	protected View createText(String key, Drawable icon, String title,
			String summary, Drawable rightImg) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.text_item, null, false);
		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		if (icon == null) {
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setImageDrawable(icon);
		}
		TextView textView1 = (TextView) view.findViewById(R.id.textView1);
		textView1.setText(title);
		TextView textView2 = (TextView) view.findViewById(R.id.textView2);
		textView2.setText(summary);
		ImageView imageView1 = (ImageView) view.findViewById(R.id.imageView1);
		if (rightImg == null) {
			imageView1.setVisibility(View.GONE);
		} else {
			imageView1.setImageDrawable(rightImg);
		}
		// Here the tag and click listener sit on the whole row, not on a child view, so getTag()
		// in onClick is read from the row.
		view.setTag(key);
		view.setOnClickListener(this);
		return view;
	}

	protected View createSingleText(String key, Drawable icon, String title,
			Drawable rightImg) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.single_text_item, null, false);
		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		if (icon == null) {
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setImageDrawable(icon);
		}
		TextView textView1 = (TextView) view.findViewById(R.id.textView1);
		textView1.setText(title);
		ImageView imageView1 = (ImageView) view.findViewById(R.id.imageView1);
		if (rightImg == null) {
			imageView1.setVisibility(View.GONE);
		} else {
			imageView1.setImageDrawable(rightImg);
		}
		view.setTag(key);
		view.setOnClickListener(this);
		return view;
	}
}
