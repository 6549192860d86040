/*
 * Runs MailArrayAdapter's filter over a fixed list of three contacts and checks the count it
 * publishes for each prefix. The filter works asynchronously, so the filter helper starts it and
 * then idles the Robolectric main looper until its listener fires. Along the way a row is
 * rendered, and an empty prefix brings the whole list back.
 */
package com.tellafen.mail.controler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Filter;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.tellafen.mail.R;
import com.tellafen.mail.mime.UserEmailInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Compose's recipient autocompletion. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MailArrayAdapterTest {

	/** Filtering runs on the filter's own thread and publishes on the main looper. */
	private static void filter(MailArrayAdapter adapter, String prefix) throws InterruptedException {
		// The listener counts this down once results are published, so the helper waits for it
		// rather than returning as soon as filter() is queued.
		final CountDownLatch done = new CountDownLatch(1);
		adapter.getFilter().filter(prefix, new Filter.FilterListener() {
			public void onFilterComplete(int count) {
				done.countDown();
			}
		});
		// At most 2000 rounds of 5 ms, about ten seconds, and the loop stops once the latch
		// reaches zero. On timeout the helper still returns, and the next assertion sees whatever
		// count was last published.
		for (int i = 0; i < 2000 && done.getCount() > 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	@Test
	public void suggestsContactsByNameOrAddressPrefix() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MultiAutoCompleteTextView to = new MultiAutoCompleteTextView(activity);
		List<UserEmailInfo> contacts = new ArrayList<UserEmailInfo>();
		contacts.add(new UserEmailInfo("Wang", "wang@example.cn"));
		contacts.add(new UserEmailInfo("Li", "wlee@example.cn"));
		contacts.add(new UserEmailInfo("Zhao", "zhao@example.cn"));
		MailArrayAdapter adapter = new MailArrayAdapter(activity, contacts, to);

		filter(adapter, "W");
		// Only Wang (by name) and Li (by the address wlee) begin with a w, so a count of two means
		// an uppercase W also matches the lowercase address.
		assertEquals(2, adapter.getCount());
		to.setText("wl");
		// Position 1 is Li's row within the two matches, and it is shown as "Name <address>".
		TextView row = (TextView) adapter.getView(1, null, null).findViewById(R.id.emailText);
		assertEquals("Li <wlee@example.cn>", row.getText().toString());

		filter(adapter, "q");
		// No name or address starts with q. The empty prefix that follows restores all three
		// contacts.
		assertEquals(0, adapter.getCount());
		filter(adapter, "");
		assertEquals(3, adapter.getCount());
	}
}
