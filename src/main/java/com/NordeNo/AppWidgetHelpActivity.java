/*
 * Shows a three-page help pager built from the help0 to help2 layouts, with three dot images
 * marking the current page. onPageSelected lights the dot for the selected index and darkens the
 * other two. The return button lives inside the third page and finishes the activity.
 */
package com.NordeNo;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.NordeNo.adapter.MyPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetHelpActivity extends Activity implements View.OnClickListener{
	
	private LayoutInflater mInflater;
	private List<View> mListViews;
	private MyPagerAdapter myAdapter;
	private ViewPager myViewPager;
    /**
     * Inflated with no parent; the pager adapter attaches them as pages.
     */
    private View layout0 = null;  
    private View layout1 = null;
    private View layout2 = null;
	private ImageView image0;
	private ImageView image1;
	private ImageView image2;
	private Button mReturnButton;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.appwidget_help);
		image0 = (ImageView) findViewById(R.id.first_dot_icon);
		image1 = (ImageView) findViewById(R.id.second_dot_icon);
		image2 = (ImageView) findViewById(R.id.third_dot_icon);
		
		mListViews = new ArrayList<View>();
		
		//获得布局管理器(xml布局转view)  
        mInflater = getLayoutInflater();  
        layout0 = mInflater.inflate(R.layout.help0, null);  
        layout1 = mInflater.inflate(R.layout.help1, null);  
        layout2 = mInflater.inflate(R.layout.help2, null);  
        // Looked up in layout2 rather than the activity content, because the button exists only
        // inside the third page.
        mReturnButton = (Button)layout2.findViewById(R.id.return_bn);
        mReturnButton.setOnClickListener(this);
   
        //添加到集合中  
        mListViews.add(layout0);  
        mListViews.add(layout1); 
        mListViews.add(layout2);
        
        //adapter初始化  
        myAdapter = new MyPagerAdapter(mListViews);  
        //viewPager初始化  
        myViewPager = (ViewPager)findViewById(R.id.viewpagerLayout);  
        // 绑定适配器  
        myViewPager.setAdapter(myAdapter);   
        // The listener is attached after this call, so the starting dot state comes from the
        // layout XML, not from onPageSelected.
        myViewPager.setCurrentItem(0);  
        
        myViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {  
            // This callback and onPageScrolled only log.
            public void onPageScrollStateChanged(int arg0) {  
                Log.d("cecek", "onPageScrollStateChanged - " + arg0);  
            }  
      
            public void onPageScrolled(int arg0, float arg1, int arg2) {  
                Log.d("cece", "onPageScrolled - " + arg0);  
            }  
      
            // Indexes other than 0, 1 and 2 leave the dots unchanged.
            public void onPageSelected(int arg0) {  
                Log.d("k", "onPageSelected - " + arg0);  
                if(arg0 ==0){
                	image0.setImageResource(R.drawable.current_page_light);
                	image1.setImageResource(R.drawable.current_page_dark);
                	image2.setImageResource(R.drawable.current_page_dark);
                }
                else if (arg0 == 1){
                	image1.setImageResource(R.drawable.current_page_light);
                	image0.setImageResource(R.drawable.current_page_dark);
                	image2.setImageResource(R.drawable.current_page_dark);
                }
                else if (arg0 == 2){
                	image2.setImageResource(R.drawable.current_page_light);
                	image1.setImageResource(R.drawable.current_page_dark);
                	image0.setImageResource(R.drawable.current_page_dark);
                }
            }  
      
        });
}
	@Override
	public void onClick(View v) {
		// Only the return button is handled; other ids fall through without effect.
		switch(v.getId()){
		       case R.id.return_bn:
			          this.finish();
			          break;
		}
	}
}
