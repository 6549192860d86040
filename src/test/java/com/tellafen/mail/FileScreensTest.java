/*
 * Drives the file manager screen and its paste screen under Robolectric for a logged-in user.
 * Before each test, the download folder is seeded with report.txt, which holds "attachment", and
 * an empty folder named docs. Helpers find rows by the FileInfo name in the ListView adapter. They
 * click those rows, fire context menu items with a built AdapterContextMenuInfo, and confirm the
 * latest alert dialog. The tests list, open and leave folders, and create, rename, inspect and
 * delete entries. They also copy and move report.txt through the paste screen, polling with until
 * for that screen to finish.
 */
package com.tellafen.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.tellafen.mail.util.FileInfo;
import com.tellafen.mail.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The file manager over downloaded attachments and its paste screen, logged in. */
@RunWith(RobolectricTestRunner.class)
public class FileScreensTest {
	/**
	 * Counts logins across the class so each test logs in under a new name: File1, then File2, and
	 * so on.
	 */
	private static int users;

	private App app;
	private File download;

	@Before
	public void logIn() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		// Pre-increment makes the first name File1, so no two tests in one run share a login name.
		ConfigScreensTest.logIn(app, "File" + (++users));
		// The path is read after login and kept as a File, because one test changes the download
		// folder setting and later checks compare against this value.
		download = new File(StorageUtil.getDownloadPath(app));
		// "attachment" is ten bytes in the default charset, which is why the info dialog later
		// reports 10B.
		write(new File(download, "report.txt"), "attachment");
		// mkdirs returns false rather than failing when docs already exists.
		new File(download, "docs").mkdirs();
	}

	@AfterClass
	public static void stopServer() {
		// Runs once after every test in the class, handing shutdown to ConfigScreensTest.
		ConfigScreensTest.stopServer();
	}

	/**
	 * Creates or truncates the file, so its parent folder must already exist; text is encoded with
	 * the platform default charset.
	 */
	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes());
		out.close();
	}

	/**
	 * Decodes with the default charset, the same one write encodes with.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	/**
	 * Keeps adapter order, so the string form, such as "[docs, report.txt]", checks both the
	 * contents and the screen's sort order.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((FileInfo) list.getAdapter().getItem(i)).name);
		}
		return names;
	}

	/**
	 * Index of the first row with that name, or -1 when no row has it.
	 */
	private static int position(ListView list, String name) {
		return names(list).indexOf(name);
	}

	private static void click(ListView list, String name) {
		int i = position(list, name);
		// The row view is built fresh, and the index is passed as both position and id, which is
		// what the list's item click listener receives on a tap.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** The row's context menu item, as a long press on the row offers it. */
	private static boolean menu(android.app.Activity screen, ListView list, String name, int item) {
		final int i = position(list, name);
		final View row = list.getAdapter().getView(i, null, list);
		// A RoboMenuItem carries only the item id, so getMenuInfo is overridden to give the
		// activity the row view and index a long press would. The method returns whatever
		// onContextItemSelected returns.
		return screen.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, i, i);
			}
		});
	}

	/**
	 * With text null the field is left as it is, so a plain confirmation dialog can be accepted.
	 */
	private static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null) {
			((EditText) dialog.findViewById(R.id.file_name)).setText(text);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the button click posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void until(Callable<Boolean> check) throws Exception {
		ConfigScreensTest.until(check);
	}

	@Test
	public void listsOpensAndClimbsFolders() throws Exception {
		ListFileActivity screen = Robolectric.buildActivity(ListFileActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.file_list);
		TextView path = (TextView) screen.findViewById(R.id.folder_path);
		// Only the two seeded entries exist in the fresh download folder.
		assertEquals("[docs, report.txt]", names(list).toString());
		// The header is a fixed label followed by the full download path.
		assertEquals("当前路径：" + StorageUtil.getDownloadPath(app), path.getText().toString());

		click(list, "report.txt");
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(new File(download, "report.txt")), open.getData());
		assertEquals("text/plain", open.getType());

		click(list, "docs");
		// substring(5) drops the five-character label 当前路径：, leaving the folder path itself.
		assertEquals(new File(download, "docs"), new File(path.getText().toString().substring(5)));
		assertEquals("[]", names(list).toString());
		// Back climbs to the parent folder instead of closing the screen.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("[docs, report.txt]", names(list).toString());

		// the folder shown becomes the download folder
		click(list, "docs");
		// Confirming while inside docs asks in a dialog; answer(null) accepts it without typing a
		// name.
		screen.findViewById(R.id.bt_confirm).performClick();
		answer(null);
		assertEquals(new File(download, "docs"), new File(StorageUtil.getDownloadPath(app)));
	}

	@Test
	public void createsRenamesShowsAndDeletes() throws Exception {
		ListFileActivity screen = Robolectric.buildActivity(ListFileActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.file_list);
		// bt_add asks for a name in a dialog, and the new folder shows in the list right away.
		screen.findViewById(R.id.bt_add).performClick();
		answer("photos");
		assertEquals("[docs, photos, report.txt]", names(list).toString());
		// a name that is there is refused
		screen.findViewById(R.id.bt_add).performClick();
		answer("docs");
		// Creating docs a second time is answered with the file_exists toast.
		assertEquals(screen.getString(R.string.file_exists), ShadowToast.getTextOfLatestToast());

		// folders offer no copy or move
		ContextMenuBuilder folderMenu = new ContextMenuBuilder(screen);
		// A null target view is enough here because only the position is used. The folder menu has
		// four items and the file menu six, the extra two being move (Menu.FIRST + 1) and copy
		// (Menu.FIRST + 2).
		screen.onCreateContextMenu(folderMenu, list, new AdapterView.AdapterContextMenuInfo(null, position(list, "docs"), 0));
		ContextMenuBuilder fileMenu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(fileMenu, list, new AdapterView.AdapterContextMenuInfo(null, position(list, "report.txt"), 0));
		assertEquals(4, folderMenu.size());
		assertEquals(6, fileMenu.size());

		// Menu.FIRST is rename, and its handler reports true.
		assertTrue(menu(screen, list, "report.txt", Menu.FIRST));
		answer("notes.txt");
		// notes.txt sorts after photos, so folders are listed ahead of files rather than in one
		// alphabetical run.
		assertEquals("[docs, photos, notes.txt]", names(list).toString());
		// Renaming keeps the bytes: notes.txt holds the original ten-byte text.
		assertEquals("attachment", read(new File(download, "notes.txt")));

		// Menu.FIRST + 5 opens the info dialog, whose size field reads 10B for the ten bytes.
		menu(screen, list, "notes.txt", Menu.FIRST + 5);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("10B", ((TextView) info.findViewById(R.id.file_size)).getText().toString());

		// A file inside photos makes it a non-empty folder for the two delete items that follow.
		write(new File(download, "photos/a.jpg"), "jpeg");
		// a plain delete leaves a folder that holds files; a deep delete takes it all
		menu(screen, list, "photos", Menu.FIRST + 3);
		assertEquals("[docs, photos, notes.txt]", names(list).toString());
		// Menu.FIRST + 4 is the deep delete; the plain delete on notes.txt then removes that file.
		menu(screen, list, "photos", Menu.FIRST + 4);
		menu(screen, list, "notes.txt", Menu.FIRST + 3);
		assertEquals("[docs]", names(list).toString());
		// The deep delete removed photos from disk, not only from the list.
		assertFalse(new File(download, "photos").exists());
	}

	/** Starts the paste screen the way the file manager's menu asks for it, and pastes into folder (null: where it opens). */
	private FilePasteActivity paste(ListFileActivity files, int item, String folder) throws Exception {
		ListView list = (ListView) files.findViewById(R.id.file_list);
		menu(files, list, "report.txt", item);
		// Robolectric records the started activity without running it, so the recorded intent is
		// replayed into a real FilePasteActivity below.
		ShadowActivity.IntentForResult request = shadowOf(files).getNextStartedActivityForResult();
		assertEquals(FilePasteActivity.class.getName(), request.intent.getComponent().getClassName());
		FilePasteActivity paste = Robolectric.buildActivity(FilePasteActivity.class, request.intent).setup().get();
		ListView folders = (ListView) paste.findViewById(R.id.file_list);
		// With null the paste goes to the folder the paste screen opens in, which is how a file is
		// pasted onto itself.
		if (folder != null) {
			click(folders, folder);
		}
		// Confirm starts the copy or move. Callers then wait on isFinishing, or answer a dialog or
		// check a toast.
		paste.findViewById(R.id.btn_confirm).performClick();
		return paste;
	}

	@Test
	public void copiesAndMovesIntoAnotherFolder() throws Exception {
		final ListFileActivity files = Robolectric.buildActivity(ListFileActivity.class).setup().get();
		final ListView list = (ListView) files.findViewById(R.id.file_list);
		// Menu.FIRST + 2 is copy, and the paste screen's title names the operation.
		final FilePasteActivity copy = paste(files, Menu.FIRST + 2, "docs");
		assertEquals("复制文件", ((TextView) copy.findViewById(R.id.tv_title)).getText().toString());
		// The paste screen finishes itself once the copy is done, so polling isFinishing waits for
		// it.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return copy.isFinishing();
			}
		});
		assertEquals("复制文件成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("attachment", read(new File(download, "docs/report.txt")));
		// Copy leaves the source in place.
		assertTrue(new File(download, "report.txt").exists());
		// the file manager shows the folder the file went to
		shadowOf(files).receiveResult(new Intent(app, FilePasteActivity.class), shadowOf(copy).getResultCode(),
				shadowOf(copy).getResultIntent());
		// docs was empty before, so the copy is its only entry.
		assertEquals("[report.txt]", names(list).toString());
		// Back returns the file manager to the download folder, so the next paste can find
		// report.txt's row.
		files.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		// a file of that name is there: overwrite only when confirmed
		write(new File(download, "report.txt"), "moved text");
		// Menu.FIRST + 1 is move. The earlier copy already sits in docs, so the paste screen asks
		// before overwriting.
		final FilePasteActivity move = paste(files, Menu.FIRST + 1, "docs");
		assertEquals("文件已存在，确定要覆盖原文件吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(null);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return move.isFinishing();
			}
		});
		assertEquals("移动文件成功！", ShadowToast.getTextOfLatestToast());
		// The moved text replaced the copy, and the source file is gone.
		assertEquals("moved text", read(new File(download, "docs/report.txt")));
		assertFalse(new File(download, "report.txt").exists());

		// a source that is gone is refused
		final FilePasteActivity gone = paste(files, Menu.FIRST + 2, "docs");
		// The file manager's list still shows report.txt after the move, so this copy reaches the
		// paste screen. The file is gone on disk, though, which gives the file_notexists toast.
		assertEquals(app.getString(R.string.file_notexists), ShadowToast.getTextOfLatestToast());
		assertFalse(gone.isFinishing());

		// moved onto itself in its own folder, the file is kept whole
		write(new File(download, "report.txt"), "own folder");
		// With no folder chosen, the target is report.txt's own folder. The overwrite prompt is
		// confirmed, and afterwards the file must still hold its text.
		final FilePasteActivity same = paste(files, Menu.FIRST + 1, null);
		answer(null);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return same.isFinishing();
			}
		});
		assertEquals("own folder", read(new File(download, "report.txt")));
	}
}
