/*
 * Compound button with an icon, a label and a count badge, inflated from btn_main. The badge is
 * hidden when the content is set from attributes and shown again by setCount.
 */
package com.tellafen.mail.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellafen.mail.R;

public class MainButton extends LinearLayout {
	private LayoutInflater inflater;
	private Context mContext;
	
	private ImageView buttonImage;
	private TextView buttonText;
	private TextView countText;
	
	/**
	 * Skips setContent, so the badge keeps whatever visibility the layout gives it.
	 */
	public MainButton(Context context){
		super(context);
		initView(context);
	}
	
	public MainButton(Context context, AttributeSet attrs){
		super(context, attrs);
		// Attribute 1 is the image, defaulting to icon_inbox, and attribute 4 is the label.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageTextButton);
		int imageRes = a.getResourceId(1, R.drawable.icon_inbox);
		String text = a.getString(4);
		// Must run before setContent, which uses the views it looks up.
		initView(context);
		setContent(imageRes, text);
		a.recycle();
	}
	
	private void initView(Context context){
		mContext = context;
		if(inflater == null){
			inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		inflater.inflate(R.layout.btn_main, this);
		
		buttonImage = (ImageView)findViewById(R.id.iv_button);
		buttonText = (TextView)findViewById(R.id.tv_button);
		countText = (TextView)findViewById(R.id.tv_count);
	}
	
	private void setContent(int imageRes, String text){
		buttonImage.setImageResource(imageRes);
		buttonText.setText(text);
		countText.setVisibility(View.GONE);
	}
	
	/**
	 * Nothing in this class hides the badge again once it is shown.
	 */
	public void setCount(String text){
		countText.setVisibility(View.VISIBLE);;
		countText.setText(text);
	}
}
