/*
 * Shows trace data for one mail as a tree. initContent submits a task that fetches the trace for
 * the mailId extra and, on success, wraps the returned list in a tree adapter for the ListView.
 */
package com.tellafen.mail;

import android.widget.ListView;

import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.GetMailTraceRequest;
import com.tellafen.mail.server.response.GetMailTraceResponse;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.tree.TreeData;
import com.tellafen.mail.tree.adapter.SimpleTreeAdapter;
import com.tellafen.mail.tree.adapter.TreeListViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class MailTraceActivity extends MailBaseActivity {

	private ListView mTree;
	
	private TreeListViewAdapter mAdapter;

	private List<TreeData> data = new ArrayList<TreeData>();

	private int mailId;
	
	@Override
	protected void initLayout() {
		setContentView(R.layout.tree_panel);
		initTitle("邮件追踪", "返回");
	}

	@Override
	protected void initContent() {
		mTree = (ListView) findViewById(R.id.id_tree);

		// Defaults to -1 when the extra is absent, and that value is still sent to the server as
		// the string "-1".
		mailId = getIntent().getIntExtra("mailId", -1);

		TaskManager.getManager().submit(new Task() {
			@Override
			protected int doBackground() throws Exception {
				GetMailTraceRequest request = new GetMailTraceRequest();
				request.setMailId(String.valueOf(mailId));
				GetMailTraceResponse r = ServerManager.getManager(mContext).getMailTrace(request);
				data = r.getData();
				return RESULT_SUCCESS;
			}

			@Override
			protected void onSuccess() {
				// If the adapter constructor throws, the error is only logged and setAdapter still
				// runs with whatever mAdapter held, which is null on first load.
				try {
					mAdapter = new SimpleTreeAdapter<TreeData>(mTree, MailTraceActivity.this, data, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mTree.setAdapter(mAdapter);
			}
		});

	}

}
