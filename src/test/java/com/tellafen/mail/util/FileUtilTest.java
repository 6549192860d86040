/*
 * Tests FileUtil against a real folder under the activity's files directory: listing,
 * dialog-driven create and rename, deletes and the info dialog, plus small DateUtil and
 * DensityUtil checks. answer() fills the latest dialog's name field, presses OK and idles the main
 * looper. The handler records each message's what, so the tests can count how many operations
 * reported back.
 */
package com.tellafen.mail.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;

import com.tellafen.mail.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The file browser's operations (ListFileActivity, FilePasteActivity) and the small util rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileUtilTest {

	private Activity activity;
	private File root;
	/**
	 * Filled only when the main looper is idled, because the handler runs there.
	 */
	private final List<Integer> messages = new ArrayList<Integer>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what);
		}
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// mkdirs makes sure the listing and the dialogs start from an existing folder.
		root = new File(activity.getFilesDir(), "browse");
		root.mkdirs();
	}

	/**
	 * The file holds size zero bytes. The fixed modification time makes the newest-first order
	 * deterministic.
	 */
	private static File write(File file, int size, long time) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[size]);
		out.close();
		file.setLastModified(time);
		return file;
	}

	private AlertDialog answer(String name) {
		// Takes the dialog opened by the most recent FileUtil call, so it must directly follow
		// that call.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.file_name)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/** Folders first by name, then files newest first; an unreadable folder gives null. */
	@Test
	public void listsFoldersByNameThenFilesNewestFirst() throws IOException {
		// The times are in milliseconds: new.pdf at 9,000,000 is newer, so it lists before
		// old.txt.
		write(new File(root, "old.txt"), 3, 1000000L);
		write(new File(root, "new.pdf"), 5, 9000000L);
		new File(root, "b").mkdir();
		new File(root, "a").mkdir();
		write(new File(root, "a/inner.doc"), 7, 1000L);

		List<FileInfo> files = FileUtil.getFiles(activity, root.getPath());
		List<String> names = new ArrayList<String>();
		for (FileInfo f : files) {
			names.add(f.name);
		}
		assertEquals("[a, b, new.pdf, old.txt]", names.toString());
		// Folder "a" reports one file and 7 bytes, the size of inner.doc inside it.
		assertEquals(1, files.get(0).FileCount);
		assertEquals(7, files.get(0).Size);
		assertEquals(R.drawable.icon_file_pdf, files.get(2).getIconResourceId());
		// A missing folder gives null, not an empty list.
		assertEquals(null, FileUtil.getFiles(activity, new File(root, "none").getPath()));
	}

	@Test
	public void createRenameDeleteAndDeepDeleteThroughTheDialogs() throws IOException {
		FileUtil.createDir(activity, root.getPath(), handler);
		answer("docs");
		assertTrue(new File(root, "docs").isDirectory());

		// a name already taken is refused with a message and no callback
		FileUtil.createDir(activity, root.getPath(), handler);
		answer("docs");
		assertEquals(activity.getString(R.string.file_exists), ShadowToast.getTextOfLatestToast());
		FileUtil.createDir(activity, root.getPath(), handler);
		// A name of one space is rejected as empty.
		answer(" ");
		assertEquals(activity.getString(R.string.file_namecannotempty), ShadowToast.getTextOfLatestToast());

		File file = write(new File(root, "docs/a.txt"), 4, 1000L);
		FileUtil.renameFile(activity, file, handler);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The rename dialog opens with the current name filled in.
		assertEquals("a.txt", ((EditText) dialog.findViewById(R.id.file_name)).getText().toString());
		answer("b.txt");
		assertTrue(new File(root, "docs/b.txt").exists());
		assertFalse(file.exists());
		// Two messages with what 0 arrive: one from the successful createDir and one from the
		// rename. The two refused creates sent none.
		assertEquals("[0, 0]", messages.toString());

		// deleteFile refuses docs because it still holds b.txt. deepDelete removes the folder and
		// its contents.
		assertFalse(FileUtil.deleteFile(new File(root, "docs")));
		FileUtil.deepDelete(new File(root, "docs").getPath());
		assertFalse(new File(root, "docs").exists());
		// nothing there: nothing to do
		FileUtil.deepDelete(new File(root, "docs").getPath());
		// A plain file deletes, and checkFileExists then reports it gone.
		assertTrue(FileUtil.deleteFile(write(new File(root, "c.txt"), 1, 1000L)));
		assertFalse(FileUtil.checkFileExists(root.getPath(), "c.txt"));
	}

	@Test
	public void infoShowsSizeAndContents() throws IOException {
		write(new File(root, "x.bin"), 2048, 1000L);
		new File(root, "sub").mkdir();
		FileUtil.viewFileInfo(activity, root);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Only x.bin adds size, because sub is empty: 2048 bytes shows as "2K".
		assertEquals("2K", ((TextView) dialog.findViewById(R.id.file_size)).getText().toString());
		// Counts the folder's direct children by kind: one file and one folder.
		assertEquals("1个文件，1个文件夹", ((TextView) dialog.findViewById(R.id.file_contents)).getText().toString());
		// A trailing slash on the folder is not doubled when the name is joined.
		assertEquals(root.getPath() + "/x.bin", FileUtil.combinePath(root.getPath() + "/", "x.bin"));
	}

	/** DisableCertActivity's end times ("kk" hours) and MailBoxActivity's margins. */
	@Test
	public void datesAndDensity() throws Exception {
		// In the "kk" pattern hours run 1–24, so 24:10 parses to hour-of-day 0.
		Calendar c = DateUtil.getCalendar("yyyy-MM-dd kk:mm:ss", "2024-03-05 24:10:00");
		assertEquals(0, c.get(Calendar.HOUR_OF_DAY));
		// 13:00 on the same date is later, so 24:10 lands at 00:10 on 5 March, not on the next
		// day.
		assertTrue(DateUtil.getCalendar("yyyy-MM-dd kk:mm:ss", "2024-03-05 13:00:00").after(c));
		activity.getResources().getDisplayMetrics().density = 1.5f;
		// 5 dip × 1.5 = 7.5, and the expected 8 shows it rounds up rather than truncating to 7.
		assertEquals(8, DensityUtil.dip2px(activity, 5));
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, DensityUtil.getScreenWidth(activity));
	}
}
