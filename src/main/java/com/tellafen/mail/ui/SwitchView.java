/*
 * Inflates R.layout.switch_view into itself and keeps one checked flag; show repaints from that
 * flag and the enabled state, and runs after construction, setChecked and setEnabled.
 */
package com.tellafen.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellafen.mail.R;

/**
 * 开关控件：点击切换开/关并通知监听者；setChecked 只改显示，不通知。
 */
public class SwitchView extends FrameLayout {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(boolean isChecked);
	}

	private ImageView cursor;
	private TextView textTrue;
	private TextView textFalse;
	private boolean checked;
	private OnCheckedChangeListener listener;

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.switch_view, this);
		cursor = (ImageView) findViewById(R.id.iv_switch_cursor);
		textTrue = (TextView) findViewById(R.id.switch_text_true);
		textFalse = (TextView) findViewById(R.id.switch_text_false);
		// A click goes through setChecked and only then reports the value, so the listener sees
		// the flag already flipped.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setChecked(!checked);
				if (listener != null) {
					listener.onCheckedChanged(checked);
				}
			}
		});
		// Paints the starting state, unchecked, before any caller sets one.
		show();
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		show();
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// super runs first so that isEnabled inside show already reports the new state.
		super.setEnabled(enabled);
		show();
	}

	private void show() {
		textTrue.setVisibility(checked ? View.VISIBLE : View.GONE);
		textFalse.setVisibility(checked ? View.GONE : View.VISIBLE);
		cursor.setImageResource(isEnabled() ? R.drawable.toggle_button : R.drawable.toggle_button_disabled);
		// The cursor moves by gravity in its FrameLayout params: right with vertical centering
		// when checked, left when not.
		LayoutParams params = (LayoutParams) cursor.getLayoutParams();
		params.gravity = (checked ? android.view.Gravity.RIGHT : android.view.Gravity.LEFT)
				| android.view.Gravity.CENTER_VERTICAL;
		cursor.setLayoutParams(params);
	}
}
