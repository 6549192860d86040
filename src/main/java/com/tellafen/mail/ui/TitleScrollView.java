/*
 * ScrollView that, once a web view has been set, scrolls on touch only when its first child is at
 * least as tall as the screen. Otherwise onTouchEvent returns false and does not consume the
 * event.
 */
package com.tellafen.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class TitleScrollView extends ScrollView {	

	private UnionWebView mWebView;
	
	public TitleScrollView(Context context) {
		super(context);
		init(context);
	}	
	public TitleScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public TitleScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private DisplayMetrics mMetrics;// 屏幕的widht和height
	private void init(Context context){
		mMetrics = context.getResources().getDisplayMetrics();
	}
	public void setWebView(UnionWebView webView) {
		mWebView = webView;		
	}
	public float startY;// 触屏的起始点Y坐标
	public View child;
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The first child is cached on the first touch, so a child replaced later is not seen.
		if(child == null){
			child = getChildAt(0);
		}
		boolean flag = false;
		if (mWebView == null) {
			flag = super.onTouchEvent(ev);
		} else {
			// A 1800px child on a 1920px-high screen is not handled, while a 2000px child is.
			if (child.getHeight() >= mMetrics.heightPixels) {// 如果ScrollView长度大于屏幕高度，则有事件的ScrollView处理touch事件
				flag = super.onTouchEvent(ev);
			}
		}
		return flag;

	}
	
	/**
	 * True when the visible bottom edge reaches the scroll range; with a range of 2000 and a
	 * height of 800, scrollY 1200 gives true.
	 */
	public boolean isScrollToBottom(){
		return (this.getScrollY() + this.getHeight() >= computeVerticalScrollRange());
	}	
}
