package com.tellafen.crypto;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.tellafen.crypto.exception.InitAssistorException;
import com.tellafen.crypto.exception.ObjectCreateException;

/**
 * 消息对话框基类，可以根据子类实现定制不同的对话框。
 */
public abstract class MessageBox {
	/**
	 * Identifier for the positive button.
	 */
	public static final int BUTTON_OK = -1;
	/**
	 * Identifier for the negative button.
	 */
	public static final int BUTTON_CANCEL = -2;

	protected Context context;
	protected String title;
	protected String message;
	protected int[] buttons;
	protected Drawable drawable;

	/**
	 * default Constructor
	 */
	public MessageBox() {
	}

	/**
	 * 用上下文、标题、消息内容和按钮类型构造MB基类。
	 *
	 * @param context Application level context
	 * @param title MB title
	 * @param message MB display message body
	 * @param buttons which buttons will be display in MB
	 */
	public MessageBox(Context context, String title, String message, int[] buttons) {
		this.context = context;
		this.title = title;
		this.message = message;
		this.buttons = buttons;
	}

	/**
	 * 用上下文、标题、消息内容、按钮类型和显示的图标构造MB基类。
	 *
	 * @param context Application level context
	 * @param title MB title
	 * @param message MB display message body
	 * @param buttons which buttons will be display in MB
	 * @param drawable
	 */
	public MessageBox(Context context, String title, String message, int[] buttons, Drawable drawable) {
		this.context = context;
		this.title = title;
		this.message = message;
		this.buttons = buttons;
		this.drawable = drawable;
	}

	public Context getContext() {
		return this.context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return this.message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Drawable getDrawable() {
		return this.drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	public int[] getButtons() {
		return this.buttons;
	}

	public void setButtons(int[] buttons) {
		this.buttons = buttons;
	}

	/**
	 * 阻塞模式，mb根据点击的消息按钮立刻返回；
	 *
	 * @return BUTTON_OK or BUTTON_CANCEL
	 */
	public abstract int doModal();

	/**
	 * MessageBox factory method
	 */
	public static class Creator {
		/**
		 * 根据上下文、标题、消息体和消息按钮类型创建消息对话框。
		 */
		public static MessageBox create(Context context, String title, String message, int[] buttons) throws ObjectCreateException, InitAssistorException {
			MessageBox mb = ObjectFactory.getInstance(context).createMessageBox();

			mb.setTitle(title);
			mb.setContext(context);
			mb.setMessage(message);
			mb.setButtons(buttons);

			return mb;
		}

		/**
		 * 根据上下文、标题、消息体、消息按钮类型和显示的图标创建消息对话框。
		 */
		public static MessageBox create(Context context, String title, String message, int[] buttons, Drawable drawable) throws ObjectCreateException, InitAssistorException {
			MessageBox mb = ObjectFactory.getInstance(context).createMessageBox();

			mb.setTitle(title);
			mb.setContext(context);
			mb.setMessage(message);
			mb.setButtons(buttons);
			mb.setDrawable(drawable);

			return mb;
		}
	}
}
