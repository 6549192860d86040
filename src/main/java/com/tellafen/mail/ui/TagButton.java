/*
 * Compound tag button inflated from btn_tag, showing an image and a label from ImageTextButton
 * attributes. setFocused switches between the pressed and normal image and between blue and white
 * text.
 */
package com.tellafen.mail.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellafen.mail.R;

public class TagButton extends LinearLayout {
	private LayoutInflater inflater;
	private Context mContext;
	
	private ImageView buttonImage;
	private TextView buttonText;
	private int imageRes;
	private int imagePressedRes;
	
	/**
	 * Reads no attributes, so imageRes and imagePressedRes stay 0 and the views stay empty.
	 */
	public TagButton(Context context){
		super(context);
		initView(context);
	}
	
	public TagButton(Context context, AttributeSet attrs){
		super(context, attrs);
		// Attribute 1 is the normal image and 3 the pressed image, both falling back to
		// ic_launcher, and 4 is the label.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageTextButton);
		imageRes = a.getResourceId(1, R.drawable.ic_launcher);
		imagePressedRes = a.getResourceId(3, R.drawable.ic_launcher);
		String text = a.getString(4);
		// Runs before setContent, which needs the views it looks up.
		initView(context);
		setContent(imageRes, text);
		a.recycle();
	}
	
	private void initView(Context context){
		mContext = context;
		if(inflater == null){
			inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		inflater.inflate(R.layout.btn_tag, this);
		
		buttonImage = (ImageView)findViewById(R.id.iv_button);
		buttonText = (TextView)findViewById(R.id.tv_button);
	}
	
	private void setContent(int imageRes, String text){
		buttonImage.setImageResource(imageRes);
		buttonText.setText(text);
	}
	
	public void setFocused(boolean focused){
		// Uses the resource ids stored by the attribute constructor.
		if(focused){
			buttonImage.setImageResource(imagePressedRes);
			buttonText.setTextColor(getResources().getColor(R.color.text_blue));
		}else{
			buttonImage.setImageResource(imageRes);
			buttonText.setTextColor(getResources().getColor(R.color.white));
		}
	}
}
