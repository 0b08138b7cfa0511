/*
 * Shows a four-page swipe intro and then forwards to Welcome. showIntroOnce reads the isWhatsnew
 * preference. When the flag is set, it clears the flag and builds the pager; otherwise it opens
 * Welcome and finishes at once, so the intro appears only while the flag is set. The pages come
 * from four layouts inflated into a list that the adapter reads. PageChangeListener swaps the page
 * dots as pages are selected, and startbutton leaves for Welcome.
 */
package com.teltetec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.teltetec.activity.common.BaseActivity;

import java.util.ArrayList;

public class Whatsnew extends BaseActivity {
	private ViewPager viewPager;
	/**
	 * Dots under the pager, one per page, updated by PageChangeListener.
	 */
	private ImageView pageIndicator0, pageIndicator1, pageIndicator2, pageIndicator3;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whatsnew);
        this.showIntroOnce();
    }
    
    private void showIntroOnce(){
        // The flag is cleared before the pages are built, so leaving the app partway through the
        // intro still counts as seen.
        boolean isWhatsnew = preferences.getBoolean("isWhatsnew");
        if(isWhatsnew){
        	preferences.putBoolean("isWhatsnew", false);
        	this.initPages();
        }else{
        	Intent i = new Intent(this, Welcome.class);
            // finish removes this screen from the back stack, so Back from Welcome does not return
            // here.
            this.startActivity(i);
            this.finish();
        }
    }
    
    private void initPages(){
    	viewPager = (ViewPager)this.findViewById(R.id.whatsnew_viewpager);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        
        pageIndicator0 = (ImageView)this.findViewById(R.id.page0);
        pageIndicator1 = (ImageView)this.findViewById(R.id.page1);
        pageIndicator2 = (ImageView)this.findViewById(R.id.page2);
        pageIndicator3 = (ImageView)this.findViewById(R.id.page3);
        
        LayoutInflater li = LayoutInflater.from(this);
        View view0 = li.inflate(R.layout.whats0, null);
        View view1 = li.inflate(R.layout.whats1, null);
        View view2 = li.inflate(R.layout.whats2, null);
        View view3 = li.inflate(R.layout.whats3, null);
        
        // Declared final so the anonymous adapter can read it. Its order sets the page order, and
        // its size of four sets getCount.
        final ArrayList<View> views = new ArrayList<View>();
        views.add(view0);
        views.add(view1);
        views.add(view2);
        views.add(view3);
        
        PagerAdapter pagerAdapter = new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is the page view itself, as returned by instantiateItem,
                // so an identity test is enough.
                return view == object;
            }

            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(views.get(position));
            }

            // Adds the stored view rather than inflating a new one, so a page removed in
            // destroyItem comes back as the same object when re-added.
            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(views.get(position));
                return views.get(position);
            }
        };
        viewPager.setAdapter(pagerAdapter);
    }
    
    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Only the selected dot and its neighbours change. For example, selecting page 2 sets dot
         * 2 to whats_page_now and dots 1 and 3 to whats_page, while dot 0 keeps whatever earlier
         * selections left.
         */
        @Override
        public void onPageSelected(int position) {
            switch (position) {
            case 0:
                pageIndicator0
                        .setImageDrawable(getResources().getDrawable(R.drawable.whats_page_now));
                pageIndicator1
                        .setImageDrawable(getResources().getDrawable(R.drawable.whats_page));
                break;
            case 1:
                pageIndicator1
                        .setImageDrawable(getResources().getDrawable(R.drawable.whats_page_now));
                pageIndicator0
                        .setImageDrawable(getResources().getDrawable(R.drawable.whats_page));
                pageIndicator2
                        .setImageDrawable(getResources().getDrawable(R.drawable.whats_page));
                break;
            case 2:
                pageIndicator2
                        .setImageDrawable(getResources().getDrawable(R.drawable.whats_page_now));
                pageIndicator1
                        .setImageDrawable(getResources().getDrawable(R.drawable.whats_page));
                pageIndicator3
                        .setImageDrawable(getResources().getDrawable(R.drawable.whats_page));
                break;
            case 3:
                pageIndicator3
                        .setImageDrawable(getResources().getDrawable(R.drawable.whats_page_now));
                pageIndicator2
                        .setImageDrawable(getResources().getDrawable(R.drawable.whats_page));
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Same exit as the non-intro path in showIntroOnce. Its public (View) signature is the form
     * that a layout's android:onClick attribute calls.
     */
    public void startbutton(View v){
        Intent i = new Intent(this, Welcome.class);
        this.startActivity(i);
        this.finish();
    }
}
