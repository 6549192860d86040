/*
 * Binds five switches to user settings, each read once at setup and then kept in sync by its
 * listener. Bug reporting is stored as a string under "config" with a default from resources. Push
 * notification is changed through a server request and saved locally only when that succeeds.
 * Strict mode, direct input and hide-cert-name are each written to ConfigUtil and also set on
 * mApplication. Each listener is attached after the switch's initial value is set, so setting that
 * value cannot run it.
 */
package com.tellafen.mail;

import android.widget.Toast;

import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.SetPushEnabledRequest;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.ui.SwitchView;
import com.tellafen.mail.util.ConfigUtil;
import com.tellafen.mail.util.PhoneInfo;

public class ConfigPersonalActivity extends ConfigActivity
{
	private SwitchView toggleButtonIsBugReport;
	private SwitchView toggleButtonIsPushEnabled;
	private SwitchView toggleButtonIsStrictMode;
	private SwitchView toggleButtonIsDirectInput;
	private SwitchView hiddenCertName;
	
	@Override
	protected void initLayout()
	{
		super.initLayout();

		setContentView(R.layout.config_personal);
		initTitle("个人设置", "设置");
		
		toggleButtonIsBugReport = (SwitchView) findViewById(R.id.toggleButtonIsBugReport);
        toggleButtonIsPushEnabled = (SwitchView) findViewById(R.id.toggleButtonIsPushEnabled);
        toggleButtonIsStrictMode = (SwitchView) findViewById(R.id.toggleButtonIsStrictMode);
        toggleButtonIsDirectInput= (SwitchView) findViewById(R.id.toggleButtonIsDirectInput);
        hiddenCertName = (SwitchView) findViewById(R.id.hideCertName);
    }

    @Override
    protected void initContent()
    {
        super.initContent();

        // A missing or empty stored value is replaced by the resource default and written back, so
        // later reads find a value.
        String bugReport = ConfigUtil.getString(this, "config", "bugreport");
        if (bugReport == null || "".equals(bugReport))
        {
            bugReport = getString(R.string.bugreport);
            ConfigUtil.putString(this, "config", "bugreport", bugReport);
        }
        // Only the exact string "true" checks the switch; any other value, such as "TRUE", leaves
        // it off.
        if ("true".equals(bugReport))
        {
            toggleButtonIsBugReport.setChecked(true);
        }
        else
        {
            toggleButtonIsBugReport.setChecked(false);
        }
        toggleButtonIsBugReport.setOnCheckedChangeListener(new SwitchView.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(boolean isChecked)
            {
                // Written as "true" or "false" by string concatenation, the same form the read
                // above expects.
                ConfigUtil.putString(mContext, "config", "bugreport", "" + isChecked);
                Toast.makeText(getApplicationContext(), "错误报告" + (isChecked ? "已开启" : "已关闭"), Toast.LENGTH_SHORT).show();
            }
        });

		// A null value counts as off; only the value 1 counts as on.
		Integer pushEnabled = mApplication.getPushEnabled();
		if ((pushEnabled != null) && pushEnabled == 1)
		{
			toggleButtonIsPushEnabled.setChecked(true);
		} else
		{
			toggleButtonIsPushEnabled.setChecked(false);
		}
		
		toggleButtonIsPushEnabled
				.setOnCheckedChangeListener(new SwitchView.OnCheckedChangeListener()
				{

					@Override
					public void onCheckedChanged(final boolean isChecked)
					{
						// The switch is disabled while the request runs, so a second toggle cannot
						// start another request. onSuccess and onException enable it again.
						toggleButtonIsPushEnabled.setEnabled(false);
						TaskManager.getManager().submit(new Task()
						{
							@Override
							protected void onBegin()
							{
								super.onBegin();
								startLoading("设置中，请稍候...");
							}
							
							@Override
							protected int doBackground()
									throws Exception
							{
								SetPushEnabledRequest request = new SetPushEnabledRequest();
								// The user is identified by the GIVENNAME of the signing cert and
								// the phone by its IMEI.
								request.setUserCert(mApplication.getUserContext().getSignCert().getSubjectDN().getItem("GIVENNAME", 0));
								request.setUserPhoneID(PhoneInfo.get(mContext).getImei());
								// Sent as 1 for on and 0 for off, the same encoding getPushEnabled
								// is read with above.
								request.setIsPushEnabled(isChecked ? 1 : 0);
								// A failed server call goes on to onException, so the local flag
								// changes only when the server took the setting.
								try
								{
									ServerManager.getManager(mContext).SetPushEnabled(
											request);
								} catch (Exception e)
								{
									e.printStackTrace();
									throw e;
								}

								return RESULT_SUCCESS;
							}

							@Override
							protected void onSuccess()
							{
								stopLoading();
								toggleButtonIsPushEnabled.setEnabled(true);
								// The local flag is updated only here, after the server accepted
								// the change.
								mApplication.setPushEnabled(!isChecked ? 0 : 1);
								Toast.makeText(
										getApplicationContext(),
										"新邮件通知"
												+ (isChecked ? "已开启" : "已关闭"),
										Toast.LENGTH_SHORT).show();
							}

							@Override
							protected void onException(Exception e)
							{
								stopLoading();
								// Puts the switch back to its state before the tap, since the
								// server did not take the new value.
								toggleButtonIsPushEnabled.setChecked(!isChecked);
								toggleButtonIsPushEnabled.setEnabled(true);
								Toast.makeText(getApplicationContext(), "设置失败，请稍候再试",
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
		
		// Strict mode is stored as "true"/"false" under "config" and also set on the application,
		// so the saved and in-memory values change together.
		toggleButtonIsStrictMode.setChecked(mApplication.isStrictMode());
		toggleButtonIsStrictMode.setOnCheckedChangeListener(new SwitchView.OnCheckedChangeListener()
				{
					
					@Override
					public void onCheckedChanged(boolean isChecked)
					{
						ConfigUtil.putString(mContext, "config", "strictMode", isChecked+"");
						mApplication.setStrictMode(isChecked);
					}
				});
		
		// Direct input follows the same pattern: saved under "config" and mirrored into
		// mApplication.
		toggleButtonIsDirectInput.setChecked(mApplication.isDirectInput());
		toggleButtonIsDirectInput.setOnCheckedChangeListener(new SwitchView.OnCheckedChangeListener()
				{
					
					@Override
					public void onCheckedChanged(boolean isChecked)
					{
						ConfigUtil.putString(mContext, "config", "directInput", isChecked+"");
						mApplication.setDirectInput(isChecked);
					}
				});
		
        // Hide-cert-name is saved under the key "hide_certName" and mirrored into mApplication.
        hiddenCertName.setChecked(mApplication.isHideCertName());
        hiddenCertName.setOnCheckedChangeListener(new SwitchView.OnCheckedChangeListener()
        {
            
            @Override
            public void onCheckedChanged(boolean isChecked)
            {
                ConfigUtil.putString(mContext, "config", "hide_certName", isChecked+"");
                mApplication.setHideCertName(isChecked);
            }
        });
		
	}
}
