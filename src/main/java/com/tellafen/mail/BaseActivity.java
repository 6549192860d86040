/*
 * Base screen for the app's activities that handles the title bar, back navigation, dialogs, error
 * messages, screen transitions and crypto provider setup. onCreate stores the context and the App
 * instance and sets the quit defaults. The initTitle variants wire the header views, and both the
 * back area and the hardware back key go through confirmQuit, which either asks first or finishes
 * at once with a slide transition. The helpers build a ProviderManager from the crypto.xml asset,
 * show and cancel a loading dialog, and show a reusable error overlay whose message may hold XML
 * markup with clickable links.
 */
package com.tellafen.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.mail.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BaseActivity extends Activity {
	
	protected App mApplication;
	protected Context mContext;
	/**
	 * When true, confirmQuit asks in a dialog before finishing; onCreate resets it to false, so a
	 * subclass must set it after super.onCreate.
	 */
	protected boolean confirmQuit;
	/**
	 * When true, finishing plays the push_right transition; onCreate sets it to true.
	 */
	protected boolean animationQuit;
	/**
	 * Assigned by startLoading and cancelled by stopLoading, so stopLoading must come after a
	 * startLoading call on the same activity.
	 */
	protected ProgressDialog mLoadingDialog;
	protected String confirmQuitMessage;
	/**
	 * Inflated on the first showErrorTip call and then reused; later calls only change its text
	 * and show it again.
	 */
	protected View errorTipView;
	/**
	 * Values for the animType argument of startAnimActivity.
	 */
	protected static final int ANIM_ALPHA = 0;
	protected static final int ANIM_LEFT = 1;
	protected static final int ANIM_RIGHT = 2;
	
	protected ImageButton leftButton;
	protected ImageButton rightButton;
	protected TextView rightText;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		mContext = this;
		// The cast only succeeds if the application object is an App; otherwise it throws
		// ClassCastException.
		mApplication = (App)getApplicationContext();
		confirmQuit=false;
		animationQuit=true;
		confirmQuitMessage =getString(R.string.confirmQuit);
	}
	
	
	/**
	 * 子实现，设置布局
	 */
	protected void initLayout(){
		
	}
	/**
	 * 子实现，初始化内容
	 */
	protected void initContent(){
		
	}
	
	/**
	 * The current layout must contain tv_title, tv_back and ll_back, because none of them is
	 * null-checked. A null backStr hides the back area. Otherwise the text is shown with a leading
	 * space, and a click runs confirmQuit, the same path as the hardware back key.
	 */
	protected void initTitle(String titleStr,String backStr){
		TextView titleView = (TextView)findViewById(R.id.tv_title);
		titleView.setText(titleStr);
		TextView backText = (TextView)findViewById(R.id.tv_back);
		LinearLayout backLayout = (LinearLayout)findViewById(R.id.ll_back);
		if(backStr!=null){
			backText.setText(" "+backStr);
			backLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmQuit();
				}
			});
		}else{
			backLayout.setVisibility(View.GONE);
			
		}
	}
	
	/**
	 * A resource id of 0 hides that button, and a button missing from the layout is skipped.
	 * Clicks are forwarded to onRightBtnClicked or onLeftBtnClicked, which subclasses override.
	 */
	protected void initTitle(String titleStr,String backStr,int rightResId,int leftResId){
		initTitle(titleStr, backStr);
		
		rightButton = (ImageButton)findViewById(R.id.iv_right);
		if(rightButton!=null){
			if(rightResId!=0){
				rightButton.setVisibility(View.VISIBLE);
				rightButton.setImageResource(rightResId);
				rightButton.setOnClickListener(getRightButtonListener());
			}else{
				rightButton.setVisibility(View.GONE);
			}
		}
		leftButton=(ImageButton)findViewById(R.id.iv_left);
		if(leftButton!=null){
			if(leftResId!=0){
				leftButton.setVisibility(View.VISIBLE);
				leftButton.setImageResource(leftResId);
				leftButton.setOnClickListener(getLeftButtonListener());
			}else{
				leftButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * A null or empty rightStr hides tv_right; otherwise a click is forwarded to
	 * onRightTextClicked.
	 */
	protected void initTitle(String titleStr,String backStr,String rightStr){
		initTitle(titleStr, backStr);
		rightText = (TextView)findViewById(R.id.tv_right);
		if(rightText!=null){
			if(!StringUtil.isNullOrEmpty(rightStr)){
				rightText.setVisibility(View.VISIBLE);
				rightText.setText(rightStr);
				rightText.setOnClickListener(getRightTextListener());
			}else{
				rightText.setVisibility(View.GONE);
			}
		}
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		  switch (keyCode) {
		        case KeyEvent.KEYCODE_BACK: //返回键
		        	confirmQuit();
		            // Returning true consumes the key, so the default back handling does not
		            // finish the activity a second time.
		            return true;
		        default:
		            return super.onKeyDown(keyCode, event);
		  }
	}

	protected void confirmQuit(){
		
		if(confirmQuit){
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	        dialog.setMessage(confirmQuitMessage);
	        dialog.setTitle("提示");
	        dialog.setPositiveButton("确认",
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	dialog.dismiss();
	                    	// overridePendingTransition is called after finish so that it replaces
	                    	// the exit animation of this finish.
	                    	finish();
	                    	if(animationQuit){
	                    		overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
	                    	}
	                    }
	                });
	        dialog.setNegativeButton("取消",
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog,
	                            int which) {
	                    	dialog.dismiss();
	                    }
	                });
	        dialog.create().show();
		}else{
			finish();
			if(animationQuit){
        		overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
        	}
		}
		
	}


	/**
	 * Gets the manager from its factory, builds the config from the crypto.xml asset, and adds
	 * each provider it creates. It then sets the context, initializes and resets the manager.
	 * Asset, config and crypto failures propagate to the caller.
	 */
	protected ProviderManager getProviderManager() throws CryptoException,IOException{
		ProviderManager manager = ProviderManager.Factory.getInstance(mContext);
		CryptoConfig cryptoConfig = CryptoConfigFactory.getInstance(mContext).create(mContext,mContext.getAssets().open("crypto.xml"));
		List<Provider> providers = cryptoConfig.createProviders();
		for(int i=0;i<providers.size();i++){
			manager.addProvider(providers.get(i));
		}
		manager.setContext(mContext);
		manager.initialize();
		manager.reset();
		
		return manager;
	}
	
	protected void startLoading(String message){
		mLoadingDialog = ProgressDialog.show(mContext, "提示", message);
	}
	
	protected void stopLoading(){
		mLoadingDialog.cancel();
	}
	
	/**
	 * 生成错误信息提示框
	 * @param message 错误信息
	 */
	protected void showErrorTip(String message){
		if(errorTipView==null){
			errorTipView = LayoutInflater.from(mContext).inflate(R.layout.error_tip, null);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// The overlay spans the full width and is centred; it is added to the view with id
			// main_layout, which the layout must provide.
			lp.addRule(RelativeLayout.CENTER_IN_PARENT,1);
			ImageView closeView = (ImageView)errorTipView.findViewById(R.id.iv_close);
			closeView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing only fades the overlay out and hides it. It stays attached, so the
					// next showErrorTip call reuses it.
					Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.alpha_out);
					errorTipView.startAnimation(anim);
					errorTipView.setVisibility(View.GONE);
				}
			});
			
			errorTipView.setLayoutParams(lp);
			ViewGroup mainLayout = (ViewGroup)findViewById(R.id.main_layout);
			mainLayout.addView(errorTipView);
		}
		TextView messageText = (TextView)errorTipView.findViewById(R.id.tv_error_message);
		// A null or empty message gets a fixed default text instead of being parsed.
		if(StringUtil.isNullOrEmpty(message)){
			messageText.setText("服务器繁忙，请稍候再试");
		}else{
			setContent(messageText,message);
		}
		Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.alpha_in);
		errorTipView.startAnimation(anim);
		errorTipView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Wraps msg in a content root and parses it as XML. The text of each child node is appended in
	 * order, and each a element also becomes a clickable span. Clicking it starts the activity
	 * whose class name is in href, with every other attribute added as a string extra. For
	 * example, "Failed, <a href="com.x.Foo" mode="1">retry</a>" shows "Failed, retry", and
	 * clicking "retry" starts com.x.Foo with extra mode=1. Any exception, such as malformed markup
	 * or an a element without href, falls back to the raw msg.
	 */
	protected void setContent(TextView tv,String msg){
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><content>").append(msg).append("</content>");
			ByteArrayInputStream is = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
			Document doc = db.parse(is);
			Element root = doc.getDocumentElement();
			NodeList nl = root.getChildNodes();
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			for(int i=0;i<nl.getLength();i++){
				final Node n = nl.item(i);
				final String text = n.getTextContent();
				final SpannableString span =  new SpannableString(text);
				// The tag name is matched case-insensitively, so A and a both become links.
				if(n.getNodeName().toLowerCase().equals("a")){
					final String href = n.getAttributes().getNamedItem("href").getNodeValue();
					final NamedNodeMap nnm = n.getAttributes();
					span.setSpan(new ClickableSpan(){
						@Override
						public void onClick(View view) {
							try {
								Intent intent = new Intent(mContext,Class.forName(href));
								for(int j=0;j<nnm.getLength();j++){
									String name = nnm.item(j).getNodeName();
									if(!name.equals("href")){
										String value = nnm.item(j).getNodeValue();
										intent.putExtra(name, value);
									}
								}
								startActivity(intent);
							} catch (ClassNotFoundException e) {
								// An unknown class name is only printed; the link then does
								// nothing.
								e.printStackTrace();
							}
						}
					}, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				ssb.append(span);
			}
			tv.setText(ssb);
			// Without LinkMovementMethod the ClickableSpans would not receive touch clicks.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception e) {
			tv.setText(msg);
		}
	}
	
	/**
	 * A title or button label that is null or only whitespace gets its default text. A null
	 * listener is replaced with one that only dismisses the dialog.
	 */
	protected void showConfirm(String title,String msg,String posBtn,String negBtn,DialogInterface.OnClickListener posC,DialogInterface.OnClickListener negC){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(msg);
		if(title==null||title.trim().equals("")){
			title="提示";
		}
		if(posBtn==null||posBtn.trim().equals("")){
			posBtn="确认";
		}
		if(negBtn==null||negBtn.trim().equals("")){
			negBtn="取消";
		}
		dialog.setTitle(title);
		DialogInterface.OnClickListener defaultClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        };
        if(negC==null){
        	negC=defaultClick;
        }
        if (posC==null) {
			posC=defaultClick;
		}
		dialog.setPositiveButton(posBtn,posC).setNegativeButton(negBtn, negC);
		dialog.create().show();
		
	}
	
	/**
	 * No-op hooks; subclasses override them to react to the header buttons wired in initTitle.
	 */
	public void onLeftBtnClicked() {
	    return;
	  }
	
	
	public void onRightBtnClicked() {
	    return;
	  }
	
	
	public void onRightTextClicked() {
	    return;
	  }
	
	
	public OnClickListener getLeftButtonListener() {
	    return new OnClickListener() {
	      public void onClick(View v)
	      {
	        onLeftBtnClicked();
	      }
	    };
	  }
	
	
	public OnClickListener getRightButtonListener() {
	    return new OnClickListener() {
	      public void onClick(View v)
	      {
	        onRightBtnClicked();
	      }
	    };
	  }
	
	
	public OnClickListener getRightTextListener() {
	    return new OnClickListener() {
	      public void onClick(View v)
	      {
	        onRightTextClicked();
	      }
	    };
	  }
	
	/**
	 * The transition is overridden right after startActivity so it applies to this launch; any
	 * other animType keeps the system default.
	 */
	public void startAnimActivity(Intent intent,int animType){
		startActivity(intent);
		switch (animType) {
		case ANIM_ALPHA:
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		case ANIM_LEFT:
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case ANIM_RIGHT:
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
			

		default:
			break;
		}
	}
	
	
	

}
