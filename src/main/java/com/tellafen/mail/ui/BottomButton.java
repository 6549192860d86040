/*
 * Compound button that inflates btn_bottom into itself and fills its image and label from
 * ImageTextButton attributes. setFocused switches between the normal and pressed image and between
 * blue and white text.
 */
package com.tellafen.mail.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellafen.mail.R;

public class BottomButton extends LinearLayout {
	private LayoutInflater inflater;
	private Context mContext;
	
	private ImageView buttonImage;
	private TextView buttonText;
	private int imageRes;
	private int imagePressedRes;
	
	/**
	 * Reads no attributes, so the image, text and both image resources stay unset until the
	 * setters are called.
	 */
	public BottomButton(Context context){
		super(context);
		initView(context);
	}
	
	public BottomButton(Context context, AttributeSet attrs){
		super(context, attrs);
		// Attributes are read by index: 1 is the image, 3 the pressed image, 4 the text and 5 the
		// text size; missing images fall back to ic_launcher.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageTextButton);
		imageRes = a.getResourceId(1, R.drawable.ic_launcher);
		imagePressedRes = a.getResourceId(3, R.drawable.ic_launcher);
		String text = a.getString(4);
		
		// Must run before setImage and setText, which use the views it looks up.
		initView(context);
		setImage(imageRes);
		setText(text);
		
		// The dimension is already in pixels, so it is applied with COMPLEX_UNIT_PX to avoid
		// scaling it again; 0 or an absent value keeps the layout's size.
		int textSize = (int) a.getDimension(5, 0);
		if(textSize > 0){
			buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		a.recycle();
	}
	
	private void initView(Context context){
		mContext = context;
		if(inflater == null){
			inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		inflater.inflate(R.layout.btn_bottom, this);
		
		buttonImage = (ImageView)findViewById(R.id.iv_button);
		buttonText = (TextView)findViewById(R.id.tv_button);
	}
	
	public void setImage(int resource){
		buttonImage.setImageResource(resource);
	}
	
	public void setText(String text){
		buttonText.setText(text);
	}
	
	/**
	 * Unlike the attribute path, this uses the default scaled-pixel unit.
	 */
	public void setTextSize(int textSize){
		buttonText.setTextSize(textSize);
	}
	
	public void setFocused(boolean focused){
		if(focused){
			buttonImage.setImageResource(imagePressedRes);
			buttonText.setTextColor(getResources().getColor(R.color.text_blue));
		}else{
			buttonImage.setImageResource(imageRes);
			buttonText.setTextColor(getResources().getColor(R.color.white));
		}
	}
}
