/*
 * Extends WebView with zoom turned on but zoom buttons hidden, a device-width viewport tag
 * prefixed to every HTML load, and a cached input connection for callers. Its touch handler
 * swallows small single-finger moves. It then replays the first large move as a down event and,
 * once per gesture, slides the header given to setTopLayout out or in, depending on direction and
 * scroll position. getVisibleTopHeight derives a height from that header. With no header set,
 * touches only feed the WebView and that method returns 0.
 */
package com.tellafen.mail.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import java.lang.reflect.Field;

public class UnionWebView extends WebView {
	private TitleScrollView mTopScrollView;
	private View mTopLayout;
	private Context mContext;
	private int topHeight;
	private int visibleTopHeight;
	private boolean moving;
	private int MIN_MOVEMENT_VALUE = 20;// 最小触发值，表示滑动的像素

	private float startX;
	private float startY;
	private InputConnection inputConn;

	public UnionWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWebView(context);
	}

	public UnionWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWebView(context);
	}

	public UnionWebView(Context context) {
		super(context);
		initWebView(context);
	}

	@SuppressLint({ "JavascriptInterface" })
	@SuppressWarnings("deprecation")
	private void initWebView(Context context) {
		this.mContext = context;
		WebSettings settings = getSettings();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);// 设置此属性，可任意比例缩放。大视图模式
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);// 滚动条风格，为0就是不给滚动条留空间，滚动条覆盖在网页上
		// Page scripts can call local_obj.showSource(html) to write markup to the debug log.
		addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
		setZoomControlGone();
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
	    // Cached so getInputConnection can hand it out; it stays null until the framework first
	    // asks for a connection.
	    inputConn = super.onCreateInputConnection(outAttrs);
	    return inputConn;
	}
	
	public InputConnection getInputConnection(){
		return inputConn;
	}

	public void setTopLayout(View topLayout) {
		// Throws ClassCastException unless the view is a TitleScrollView. Its first child becomes
		// the header that the touch handler shows or hides, and is null if it has no children.
		this.mTopScrollView = (TitleScrollView) topLayout;
		this.mTopLayout = mTopScrollView.getChildAt(0);
	}

	final class InJavaScriptLocalObj {
		@JavascriptInterface
		public void showSource(String html) {
			Log.d("HTML", html);
		}
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		// The viewport tag goes in front of whatever the caller passes, so content lays out at
		// device width.
		super.loadDataWithBaseURL(baseUrl
						, "<meta name='viewport' content='width=device-width, height=device-height, initial-scale=1.0, target-densitydpi=device-dpi' />" + data
						, mimeType, encoding, historyUrl);
	}
	

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean b = true;
		// Two or more pointers go straight to WebView, so pinch zoom is not held back by the drag
		// threshold.
		if (event.getPointerCount() > 1) {
			b = super.onTouchEvent(event);
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				moving = false;
				startX = event.getX();
				startY = event.getY();
				Log.d("mail", "ACTION_DOWN startX:" + startX + " startY:" + startY);
				if (event.getY() < 0) {
					return b;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				Log.d("mail", "ACTION_MOVE xdistance:" + Math.abs(event.getX() - startX) + " ydestance:" + Math.abs(event.getY() - startY));
				if (!moving) {
					// Until the finger has moved 20 px on either axis, the move is consumed and
					// WebView never sees it. For example dx 12, dy 15 is swallowed; dy 22 starts
					// the drag.
					if (Math.abs(event.getX() - startX) < MIN_MOVEMENT_VALUE && Math.abs(event.getY() - startY) < MIN_MOVEMENT_VALUE) {
						return b;
					}
					// 开始滑动，作为按下事件交给WebView处理
					event.setAction(MotionEvent.ACTION_DOWN);
					// WebView missed the swallowed moves, so the rewritten down lets it start
					// scrolling from here. Setting moving passes later moves through unchanged and
					// limits the header check to this first one.
					moving = true;
					Log.d("mail", "ACTION_MOVE eventy-startY:" + (event.getY() - startY) + " getScrollY():" + getScrollY() + " view height:" + getHeight());
					
					if (mTopLayout != null) {
						// A drag up by more than 20 px (dy -25) hides the header; otherwise it is
						// shown only when the page is already at scroll 0.
						if (event.getY() - startY < -MIN_MOVEMENT_VALUE) {// 向上滑动
							viewVisibility(mTopLayout, false);
						} else if (getScrollY() == 0) {// 页面处于顶部
							viewVisibility(mTopLayout, true);
						}
					}
				}
				break;
			default:
				break;
			}
			b = super.onTouchEvent(event);
		}
		return b;
	}

	private void viewVisibility(View view, boolean flag) {
		if (!flag && view.getVisibility() == View.GONE || flag && view.getVisibility() == View.VISIBLE) {
			return;
		}
		// Slides the view in from one own-height above over 250 ms. The same slide starts for both
		// hiding and showing, before the visibility changes.
		Animation act = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		act.setDuration(250);
		view.startAnimation(act);
		if (flag) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public int getVisibleTopHeight() {
		if (mTopLayout != null) {
			topHeight = mTopLayout.getHeight();
			// Averages the full height with the part not scrolled away: height 100 scrolled by 40
			// gives (60 + 100) / 2 = 80. Negative results clamp to 0.
			visibleTopHeight = topHeight - mTopLayout.getScrollY();
			visibleTopHeight = (visibleTopHeight + topHeight) / 2;
			return visibleTopHeight >= 0 ? visibleTopHeight : 0;
		}
		return 0;
	}
	@SuppressWarnings("deprecation")
	public void setZoomControlGone(){
		// On older APIs the private controller field is replaced by one whose controls are gone;
		// if reflection fails, the exception is logged and the default controls remain.
		if (Build.VERSION.SDK_INT > 10) {
			// SDK version above 10.
			getSettings().setDisplayZoomControls(false);
			setOverScrollMode(View.OVER_SCROLL_NEVER);
		} else {
			try {
				// SDK 10 and below: hide zoom controls via reflection.
				Field fieldZoomButles = WebView.class.getDeclaredField("mZoomButtonsController");
				fieldZoomButles.setAccessible(true);
				ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(this);
				mZoomButtonsController.getZoomControls().setVisibility(View.GONE); 
				try { 
					fieldZoomButles.set(this, mZoomButtonsController); 
				} catch (IllegalArgumentException e) { 
					e.printStackTrace(); 
				} catch (IllegalAccessException e) { 
					e.printStackTrace(); 
				}
			} catch (SecurityException e) {
				e.printStackTrace(); 
			} catch (NoSuchFieldException e) {
				e.printStackTrace(); 
			}
		}
	}
}
