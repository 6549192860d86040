/*
 * Input field made of an icon, an EditText and a message line, inflated from input_text. Gaining
 * focus shows the configured message and the focused icon. Losing focus runs the optional
 * Validator, and when it passes, or when none is set, shows the pass icon and hides the message.
 * showMessage can also show an error, with a red message and the invalid icon.
 */
package com.tellafen.mail.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellafen.mail.R;
import com.tellafen.mail.util.StringUtil;
import com.tellafen.mail.util.Validator;

public class InputText extends LinearLayout {
	
	private LayoutInflater inflater;
	private Context mContext;
	
	private ImageView inputImage;
	private EditText inputText;
	private TextView inputMsg;
	private Validator validator;
	
	private int iconRes;
	private int iconFocusedRes;
	private String hint;
	private String message;
	
	/**
	 * Without attributes, hint is null and iconRes is 0 when initView applies them.
	 */
	public InputText(Context context) {
		super(context);
		initView(context);
	}
	
    public InputText(Context context, AttributeSet attrs){
    	super(context,attrs);
		// The attributes are read before initView because initView applies hint and iconRes.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InputText);
		iconRes = a.getResourceId(0, R.drawable.ic_launcher);
		iconFocusedRes = a.getResourceId(1, R.drawable.ic_launcher);
		hint = a.getString(2);
		message = a.getString(3);
		a.recycle();
		initView(context);
    }

    private void initView(Context context) {
    	
    	mContext = context;
		if(inflater == null){
			inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		inflater.inflate(R.layout.input_text, this);
		
		inputImage = (ImageView)findViewById(R.id.iv_input);
		inputText = (EditText)findViewById(R.id.et_input);
		inputMsg = (TextView)findViewById(R.id.tv_input);
		
		inputText.setHint(hint);
		inputImage.setImageResource(iconRes);
		
		inputText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// A null or empty configured message leaves the message line as it is.
					if(!StringUtil.isNullOrEmpty(message)){
						showMessage(message, false);
					}
					inputImage.setImageResource(iconFocusedRes);
				} else {
					// When validation fails nothing changes here, so the focused icon and any
					// message stay until showMessage updates them.
					if(validator == null || validator.validate()){
						inputImage.setImageResource(R.drawable.icon_pass);
						inputMsg.setVisibility(View.GONE);
					}
				}
			}
		});
	}
    
    public void setInputType(int type){
    	inputText.setInputType(type);
    }
    
    public String getText(){
    	return inputText.getText().toString();
    }
	
    public void setValidator(Validator validator){
    	this.validator = validator;
    }
    
    /**
     * setValidator must be called first; with no validator this call throws NullPointerException.
     */
    public boolean validate(){
    	return validator.validate();
    }
    
    /**
     * The line is made visible even when message is null or empty, and then keeps its previous
     * text; the non-error branch leaves the icon unchanged.
     */
    public void showMessage(String message, boolean error){
    	inputMsg.setVisibility(View.VISIBLE);
    	if(!StringUtil.isNullOrEmpty(message)){
    		inputMsg.setText(message);
    	}
		if(error){
			inputImage.setImageResource(R.drawable.icon_invalid);
			inputMsg.setTextColor(Color.RED);
		}else{
			inputMsg.setTextColor(getResources().getColor(R.color.text_blue));
		}
    }
}
