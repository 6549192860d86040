/*
 * Lists the user's certificates by merging the server's list (fetched with op 1) with the local
 * signing certificates the server does not already list, and shows them through ItemAdapter. The
 * refresh task and the adapter share certInfos: refresh fills it off the UI thread, copies it in
 * onSuccess, then notifies the adapter. Each row's buttons carry their CertInfo as a tag, and
 * onClick uses it to build an op 2 (enable toggle) or op 3 (delete) request. Every successful
 * action ends by running refresh again. initLayout must run before initContent, because
 * initContent uses certList.
 */
package com.tellafen.mail;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.CertManagerRequest;
import com.tellafen.mail.server.response.CertManagerResponse;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.util.CertManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ConfigCertManagerActivity extends ConfigActivity
{
    private ListView certList;
    /**
     * Built once in initContent and reused by every refreshCertList call; it is null until
     * initContent has run.
     */
    Task refresh = null;

    /**
     * Backing list for ItemAdapter; the same object is kept and only its contents are replaced, so
     * the adapter never needs rebinding.
     */
    List<CertManagerResponse.CertInfo> certInfos = new ArrayList<CertManagerResponse.CertInfo>();

    @Override
    protected void initLayout()
    {
        super.initLayout();

        setContentView(R.layout.cert_manager);

        certList = (ListView)findViewById(R.id.cert_list);
        initTitle("证书管理", "返回");
    }

    @Override
    protected void initContent()
    {
        super.initContent();

        // The adapter wraps certInfos directly, so changes to that list appear only after
        // notifyDataSetChanged.
        final ItemAdapter data = new ItemAdapter();

        refresh = new Task()
        {
            List<CertManagerResponse.CertInfo> loaded;

            @Override
            protected void onBegin()
            {
                startLoading("刷新证书列表...");
            }

            @Override
            protected int doBackground()
                throws Exception
            {
                // Results are collected in a fresh list here; onSuccess moves them into certInfos
                // on the UI thread.
                loaded = new ArrayList<CertManagerResponse.CertInfo>();
                CertManagerRequest request = new CertManagerRequest();

                // Op 1 lists certificates; onClick uses op 2 for enable/disable and op 3 for
                // delete.
                request.setOp(1);
                CertManagerResponse response = ServerManager.getManager(mContext).certManager(request);
                // Server entries come first in the list, followed by local-only entries.
                loaded.addAll(response.getCertList());

                ProviderManager pm = getProviderManager();

                int count = pm.getSignCertCount();
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");

                // Walks every local signing certificate to find those the server does not know.
                for (int i = 0; i < count; i++)
                {
                    Cert cert = pm.getSignCert(i);

                    // The name comes from GIVENNAME, falling back to CN when that is null or
                    // empty; a cert with no GIVENNAME but CN "abc" is matched as "abc".
                    String gn = cert.getSubjectDN().getItem("GIVENNAME", 0);
                    
                    if (gn == null || gn.equals(""))
                    {
                        gn = cert.getSubjectDN().getItem("CN", 0);
                    }

                    boolean exist = false;
                    // A linear scan of the server list; a match marks the cert as already listed,
                    // so it is not added twice.
                    for (CertManagerResponse.CertInfo ci : response.getCertList())
                    {
                        if (ci.getCert_id().equals(gn))
                        {
                            exist = true;
                            break;
                        }
                    }

                    if (!exist)
                    {
                        CertManagerResponse.CertInfo info = new CertManagerResponse.CertInfo();

                        // Local-only entries get a null id and a null enable flag; getView hides
                        // the enable button for a null id, and onClick's delete then removes only
                        // the local file.
                        info.setId(null);
                        info.setEnable(null);
                        info.setCert_id(gn);
                        info.setDevice("本地其他证书");
                        // Validity dates are shown as yyyy-MM-dd text.
                        info.setsDate(f.format(cert.getNotBefore()));
                        info.seteDate(f.format(cert.getNotAfter()));
                        loaded.add(info);
                    }

                }
                

                return RESULT_SUCCESS;
            }

            @Override
            protected void onSuccess()
            {
                stopLoading();
                // Clearing and refilling keeps the same list object the adapter holds.
                certInfos.clear();
                certInfos.addAll(loaded);
                data.notifyDataSetChanged();
            }

            @Override
            protected void onError(int error, String message)
            {
                stopLoading();
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            }

            @Override
            protected void onException(Exception e)
            {
                stopLoading();
                Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
            }

        };

        certList.setAdapter(data);

        // Loads the list as soon as the screen is set up.
        refreshCertList();
    }

    /**
     * Both the initial load and every successful button action come through here, reusing the
     * single refresh task.
     */
    protected void refreshCertList()
    {
        TaskManager.getManager().trySubmitIfNotRunning(refresh);
    }

    /**
     * The request and task are created per click; the task reads the request only when it runs, so
     * the op and id set below (or in the confirm callback) are the ones it sees.
     */
    public void onClick(View view)
    {
        int id = view.getId();

        // getView stores the row's CertInfo as the tag of both buttons.
        final CertManagerResponse.CertInfo certInfo = (CertManagerResponse.CertInfo)view.getTag();

        final CertManagerRequest request = new CertManagerRequest();

        final Task task = new Task()
        {
            @Override
            protected void onBegin()
            {
                startLoading("正在操作...");
            }

            @Override
            protected int doBackground()
                throws Exception
            {
                // A delete with a null id is a local-only certificate, so only the local file is
                // removed and the server is not contacted.
                if(request.getOp() == 3 && request.getId() == null)
                {
                    CertManager cm = new CertManager(mContext);

                    cm.deleteCertFileByCertId(certInfo.getCert_id());
                } else
                {
                    ServerManager.getManager(mContext).certManager(request);

                    // For a server entry, the local file is deleted only after the server call
                    // returns without throwing.
                    if(request.getOp() == 3)
                    {
                        CertManager cm = new CertManager(mContext);

                        cm.deleteCertFileByCertId(certInfo.getCert_id());
                    }
                }
                return RESULT_SUCCESS;
            }

            @Override
            protected void onSuccess()
            {
                stopLoading();
                // Reloads the whole list so the row shows the server's state after the change.
                refreshCertList();
            }

            @Override
            protected void onError(int error, String message)
            {
                stopLoading();
                // Undoes the local toggle made at click time: enable true becomes false on click,
                // and is set back to true here if the request fails.
                if (request.getOp() == 2)
                {
                    certInfo.setEnable(!certInfo.getEnable());
                }
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            }

            @Override
            protected void onException(Exception e)
            {
                // Exceptions go through onError with code 400 so the enable toggle is rolled back
                // the same way.
                onError(400, e.getMessage());
            }

        };

        switch(id)
        {
            case R.id.btn_enable:
                // The request asks for the opposite of the current flag; with the flag true the
                // request sends false and the local flag also becomes false.
                request.setOp(2);
                request.setId(certInfo.getId());
                request.setEnable(!certInfo.getEnable());

                // 先在本地更新启用状态
                certInfo.setEnable(certInfo.getEnable() ? false : true);

                // Submitted directly rather than through trySubmitIfNotRunning; the list refresh
                // follows in onSuccess.
                TaskManager.getManager().submit(task);
                break;

               case R.id.btn_delete:
                    String msg = "确认删除证书:" + certInfo.getCert_id() + "?";

                    // Compared against the GIVENNAME of the app's current signing cert only, with
                    // no CN fallback.
                    String currentCert = mApplication.getUserContext().getSignCert().getSubjectDN().getItem("GIVENNAME", 0);

                    if (currentCert != null && currentCert.equals(certInfo.getCert_id()))
                    {
                        msg += "\n(该证书正在被本设备使用)";
                    }
                    // Op and id are set and the task submitted only when the user confirms;
                    // otherwise the request stays unset and nothing runs.
                    showConfirm(null, msg, null, null, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            request.setOp(3);
                            request.setId(certInfo.getId());
                            
                            TaskManager.getManager().submit(task);
                        }
                    }, null);
                    break;
        }
    }

    class ItemAdapter extends ArrayAdapter<CertManagerResponse.CertInfo>
    {
        public ItemAdapter()
        {
            // The adapter is given certInfos itself, so it reads whatever refresh has copied in.
            super(ConfigCertManagerActivity.this.mContext, R.layout.cert_manage_item, certInfos);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View row = convertView;

            // A recycled row is reused when one is passed in; otherwise a new one is inflated.
            if(convertView == null)
                row = getLayoutInflater().inflate(R.layout.cert_manager_item, null);

            CertManagerResponse.CertInfo certInfo = certInfos.get(position);

            TextView name = (TextView)row.findViewById(R.id.name);
            name.setText(certInfo.getCert_id() + "(" + certInfo.getDevice() + ")");
            
            TextView date = (TextView)row.findViewById(R.id.date);
            date.setText("有效期:" + certInfo.getsDate() + "到" +certInfo.geteDate());

            Button btn_enable = (Button)row.findViewById(R.id.btn_enable);

            // The enable button appears only for server entries (non-null id); its label follows
            // the current enable flag, and its tag lets onClick find the entry.
            if (certInfo.getId() != null)
            {
                btn_enable.setVisibility(View.VISIBLE);
                btn_enable.setTag(certInfo);
                if (certInfo.getEnable())
                {
                    btn_enable.setText("禁用");
                }
                else
                {
                    btn_enable.setText("已禁用");
                }
            }
            else
            {
                // INVISIBLE rather than GONE keeps the button's space in the row.
                btn_enable.setVisibility(View.INVISIBLE);
            }

            Button btn_delete = (Button)row.findViewById(R.id.btn_delete);
            // The delete button is tagged for every row, local-only and server entries alike.
            btn_delete.setTag(certInfo);
            return row;
        }
    }
}
