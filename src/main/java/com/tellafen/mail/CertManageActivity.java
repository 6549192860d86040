/*
 * Shows a four-entry certificate menu and sends each tap to its screen. Whether a tap goes through
 * depends on two counts that onResume loads on a background Task. onResume counts every signing
 * certificate through the ProviderManager, and counts how many of them sit on the file-type
 * device. onItemClick only reads these fields, so until the task has finished they keep their last
 * values (0 at first), and only the unlock entry opens. The extension entry scans the certificates
 * again to pass their indexes to DelayActivity.
 */
package com.tellafen.mail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.tellafen.crypto.ProviderManager;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CertManageActivity extends BaseActivity {
    private ListView menuList;
    /**
     * Number of signing certificates found by the last load in onResume. It is 0 until that load
     * has run, which blocks every entry except unlock.
     */
    private int certCount = 0;
    /**
     * How many of those certificates are on the device whose name matches the file-device
     * constant. Only these can be extended on the phone.
     */
    private int softCertCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
        initContent();
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.cert_manage);

        menuList = (ListView) findViewById(R.id.lv_menu);
        initTitle("证书管理", "退出");
        confirmQuit = true;
    }

    @Override
    protected void initContent() {
        // Each map from getData binds its "title" key to tv_title and its "info" key to
        // tv_description. Row positions follow the order of getData, which the switch below relies
        // on.
        SimpleAdapter adapter = new SimpleAdapter(this, getData(), R.layout.cert_manage_item, new String[] { "title",
                "info" }, new int[] { R.id.tv_title, R.id.tv_description });
        menuList.setAdapter(adapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 3, the unlock entry, is let through even with no certificates, because
                // unlocking needs no loaded count. Every other entry needs certCount > 0.
                if (certCount > 0 || position==3) {// 有证书，或选择证书解锁
                    Intent intent = new Intent();
                    switch (position) {
                    case 0:
                        intent.setClass(CertManageActivity.this, ChangePasswordActivity.class);
                        break;
                    case 1:
                        // With no file-device certificate, a toast sends the user to a PC, and the
                        // return skips startActivity.
                        if(softCertCount > 0) {
                            ArrayList<Integer> certIndexList = new ArrayList<Integer>();
                            try {
                                ProviderManager pm = getProviderManager();
                                // Scans again, rather than reusing softCertCount, to collect the
                                // index of each file-device certificate. For example, certificates
                                // at 0, 1 and 2 with only index 1 on the file device give [1]. If
                                // a lookup throws, the indexes gathered so far are still passed
                                // on.
                                for (int i = 0; i < certCount;i++) {
                                    String deviceName = pm.getSignCert(i).getContainer().getDevice().getDeviceInfo().getDeviceName();
                                    if ("河北CA数字证书设备-FILE".equals(deviceName)) {
                                        certIndexList.add(i);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            intent.putIntegerArrayListExtra("certIndexList", certIndexList);
                            intent.setClass(CertManageActivity.this,DelayActivity.class);
                        } else {
                            Toast.makeText(mContext, "设备证书请在PC端执行延期操作！", Toast.LENGTH_LONG).show();
                            return;
                        }
                        break;
                    case 2:
                        intent.setClass(CertManageActivity.this, CertFindbackActivity.class);
                        break;
                    case 3:
                        intent.setClass(CertManageActivity.this, bak_CertUnlockActivity.class);
                        break;
                    default:
                        break;
                    }
                    startActivity(intent);
                } else {// 没有证书
                    Toast.makeText(CertManageActivity.this, "您还没有证书", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the counts pick up certificates added or removed on other
        // screens. The loading indicator covers the whole scan.
        TaskManager.getManager().submit(new Task() {
            @Override
            protected void onBegin() {
                super.onBegin();
                startLoading("加载中，请稍候...");
            }

            @Override
            protected int doBackground() throws Exception {
                ProviderManager pm = getProviderManager();
                certCount = pm.getSignCertCount();
                // Reset before counting, so a repeated resume does not add to the previous total.
                softCertCount = 0;
                for(int i=0;i<certCount;i++) {
                    String deviceName = pm.getSignCert(i).getContainer().getDevice().getDeviceInfo().getDeviceName();
                    if("河北CA数字证书设备-FILE".equals(deviceName)) {
                        softCertCount++;
                    }
                }
                return RESULT_SUCCESS;
            }

            @Override
            protected void onSuccess() {
                super.onSuccess();
                stopLoading();
            }

            @Override
            protected void onException(Exception e) {
                // If the scan throws, certCount keeps whatever doBackground had already assigned,
                // and softCertCount keeps its partial count.
                super.onException(e);
                stopLoading();
                e.printStackTrace();
            }
        });
    }

    /**
     * Builds the four rows in a fixed order: password, extension, reissue, unlock. The switch in
     * onItemClick maps positions 0 to 3 onto this order, so reordering the rows here must be
     * matched there.
     */
    private List<Map<String, String>> getData() {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> item = new HashMap<String, String>();
        item.put("title", "密码修改");
        item.put("info", "修改您的证书密码");
        list.add(item);
        item = new HashMap<String, String>();
        item.put("title", "证书延期");
        item.put("info", "延期您手机上的证书");
        list.add(item);
        item = new HashMap<String, String>();
        item.put("title", "证书补办");
        item.put("info", "补办您丢失的证书");
        list.add(item);
        item = new HashMap<String, String>();
        item.put("title", "证书解锁");
        item.put("info", "若您输入密码错误次数过多导致证书锁定，可办理解锁证书");
        list.add(item);
        return list;
    }
}
