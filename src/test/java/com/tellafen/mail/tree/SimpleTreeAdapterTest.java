/*
 * Builds a SimpleTreeAdapter from a parsed trace response and checks the visible rows, before and
 * after clicks, as one compact string. row() renders a single position, and rows() joins every
 * visible position. Each assert therefore captures the whole list: depth, open or closed mark,
 * label and unread flag.
 */
package com.tellafen.mail.tree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellafen.mail.R;
import com.tellafen.mail.server.response.GetMailTraceResponse;
import com.tellafen.mail.tree.adapter.SimpleTreeAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** MailTraceActivity's tree: the server's trace list shown as rows that open and close. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SimpleTreeAdapterTest {

	/**
	 * Encodes a row as level + mark + label + unread. The mark is "-" for the tree_ex icon, "+"
	 * for any other icon, and a space when the icon is hidden. For example, "1+部门甲*" is a closed
	 * level-1 node with unread mail.
	 */
	private static String row(SimpleTreeAdapter<TreeData> adapter, ListView list, int position) {
		View view = adapter.getView(position, null, list);
		ImageView icon = (ImageView) view.findViewById(R.id.id_treenode_icon);
		ImageView state = (ImageView) view.findViewById(R.id.id_treenode_state);
		String mark = icon.getVisibility() != View.VISIBLE ? " "
				: shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.tree_ex ? "-" : "+";
		boolean unread = shadowOf(state.getDrawable()).getCreatedFromResId() == R.drawable.icon_track_unread;
		// The expected strings hold only if each level adds 30 px of left padding: level 2 has 60
		// px, which gives "2".
		return view.getPaddingLeft() / 30 + mark
				+ ((TextView) view.findViewById(R.id.id_treenode_label)).getText() + (unread ? "*" : "");
	}

	private static String rows(SimpleTreeAdapter<TreeData> adapter, ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			b.append(i == 0 ? "" : ",").append(row(adapter, list, i));
		}
		return b.toString();
	}

	@Test
	public void traceTreeOpensToItsDefaultLevelAndTogglesOnClick() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ListView list = new ListView(activity);
		GetMailTraceResponse r = GetMailTraceResponse.parse(new JSONObject("{data:["
				+ "{id:'1',pId:'0',name:'发件人',unread:0},"
				+ "{id:'2',pId:'1',name:'部门甲',unread:1},"
				+ "{id:'3',pId:'1',name:'张三',unread:0},"
				+ "{id:'4',pId:'2',name:'李四',unread:1}]}"));

		// With 1 here, the expected rows show levels 0 and 1 only. 李四 at level 2 stays hidden
		// under a closed 部门甲.
		SimpleTreeAdapter<TreeData> adapter = new SimpleTreeAdapter<TreeData>(list, activity, r.getData(), 1);
		list.setAdapter(adapter);
		assertEquals("0-发件人,1+部门甲*,1 张三", rows(adapter, list));

		// Opening position 1 inserts its child directly after it, ahead of the sibling 张三.
		list.performItemClick(null, 1, 1);
		assertEquals("0-发件人,1-部门甲*,2 李四*,1 张三", rows(adapter, list));
		// a leaf does nothing; closing the root hides all below it
		list.performItemClick(null, 2, 2);
		list.performItemClick(null, 0, 0);
		// Closing the root also drops the rows of the nested, still-open 部门甲.
		assertEquals("0+发件人", rows(adapter, list));
	}
}
