/*
 * Exercises the settings screens of a logged-in user under Robolectric: the menu, the update check
 * and download, the signature and its use in compose, the cache sizes and cleanup, the personal
 * switches, feedback, the about page and the certificate lists. Each test logs in a new user
 * against one server shared by the class, after clearing what the previous test left on the phone.
 * Tests drive the screens by clicking, then idle the main looper until a toast, dialog or list
 * count shows that the background work has finished.
 */
package com.tellafen.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.TestKeyStores;
import com.tellafen.mail.cache.CacheManager;
import com.tellafen.mail.cache.db.DatabaseHelper;
import com.tellafen.mail.cache.file.FileManager;
import com.tellafen.mail.config.PrivateMailConfig;
import com.tellafen.mail.controler.mode.ForwardSourceMail;
import com.tellafen.mail.mime.ContentType;
import com.tellafen.mail.util.ConfigUtil;
import com.tellafen.mail.util.FileUtil;
import com.tellafen.mail.util.PhoneInfo;
import com.tellafen.mail.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.mailserver.MailServer;
import stub.mailserver.MailStore;

/** The settings screens, logged in, against the stand-in mail server. */
@RunWith(RobolectricTestRunner.class)
public class ConfigScreensTest {
	/**
	 * Started by the first logIn and shared by the class; stopServer ends it.
	 */
	private static MailServer server;
	/**
	 * Counts the users created so far; the first test's user is Conf1.
	 */
	private static int users;

	private App app;
	private String name;
	/**
	 * The signing certificate newUser returned; the push test builds the server's key from its
	 * subject.
	 */
	private Cert signCert;

	@Before
	public void logIn() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		name = "Conf" + (++users);
		signCert = logIn(app, name);
	}

	/** A new user logged in against the class's stand-in mail server, with the phone's id readable. */
	static Cert logIn(App app, String name) throws Exception {
		// The server is started on first use only.
		if (server == null) {
			server = LoggedIn.startMailServer(app);
		}
		// what the last test's user left: its screens' tasks, the keystores on the phone, the caches (as a logout clears them)
		new AccountScreensTest().stopTasks();
		// The tellafen folder under the files dir is removed before the new user's keystore is
		// written.
		FileUtil.deepDelete(new File(app.getFilesDir(), "tellafen").getPath());
		CacheManager.cleanDB();
		DatabaseHelper.closeDatabase();
		// Runs before newUser and login, which come after it.
		LoggedIn.phone(app);
		Cert signCert = LoggedIn.newUser(app, server, name);
		LoggedIn.login(app, name, signCert);
		return signCert;
	}

	@AfterClass
	public static void stopServer() {
		// The field is null if no logIn ever got as far as starting the server.
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Idles the main looper until the check holds (the task's worker has run and its callback is through). */
	static void until(Callable<Boolean> check) throws Exception {
		// A 10 s limit, with 20 ms between rounds.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (check.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Matches the latest toast exactly, so an earlier toast with the same text satisfies it at
	 * once.
	 */
	static void untilToast(final String text) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Waits for the update offer (the loading dialog is an AlertDialog too). */
	private static void untilOffer() throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// The tests call ShadowAlertDialog.reset before each wait, so an offer from an
				// earlier check does not count.
				return dialog != null && !(dialog instanceof ProgressDialog);
			}
		});
	}

	private <T extends Activity> T start(Class<T> screen) {
		// Each screen gets an explicit intent for its own class and runs through setup.
		return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
	}

	private static void click(ListView list, int position) {
		// Builds the row view from the adapter and passes the position as both position and id, so
		// the item click listener fires without a layout pass.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static void clickDialog(int button) {
		// Idles first so the dialog shown by queued work exists, clicks the button, then idles
		// again so the work posted by the click runs.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void menuOpensEachSetting() {
		ConfigActivity screen = start(ConfigActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.config_list);
		// Eight rows. Row 5 has a null target: it is the update check, which starts no screen.
		assertEquals(8, list.getAdapter().getCount());
		Class<?>[] targets = { ConfigSignatureActivity.class, ConfigCertManagerActivity.class, ConfigCacheActivity.class,
				ConfigPersonalActivity.class, ChangePasswordActivity.class, null, ConfigFeedbackActivity.class,
				ConfigAboutActivity.class };
		for (int i = 0; i < targets.length; i++) {
			if (targets[i] != null) {
				click(list, i);
				// Each click must start exactly its row's screen, taken from the started-activity
				// queue in order.
				assertEquals(targets[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
			}
		}
		View update = list.getAdapter().getView(5, null, list);
		assertEquals(ConfigActivity.CHECK_UPDATE, ((TextView) update.findViewById(R.id.config_name)).getText().toString());
		// The update row shows no arrow.
		assertEquals(View.GONE, update.findViewById(R.id.arrow_right).getVisibility());
	}

	@Test
	public void updateCheckOffersTheNewPackageAndDownloadsIt() throws Exception {
		ConfigActivity screen = start(ConfigActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.config_list);
		click(list, 5);
		// With no newer package on the server, the check reports that the app is current.
		untilToast("当前程序已经是最新版本！");

		MailStore store = server.store();
		// The store now offers version 9.9 with remarks and package bytes, and the offer shows the
		// remarks after the update message.
		store.apkVersion = "9.9";
		store.apkRemarks = "修正若干问题";
		store.apk = "the new package".getBytes();
		ShadowAlertDialog.reset();
		click(list, 5);
		untilOffer();
		ShadowAlertDialog offer = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(screen.getString(R.string.update_title), offer.getTitle().toString());
		assertEquals(screen.getString(R.string.update_message) + "\n更新说明：修正若干问题", offer.getMessage().toString());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		untilToast("下载成功！");
		// The downloaded bytes land as safemail.apk under the app's root path, followed by a view
		// intent of the package-archive type to install it.
		File apk = new File(app.getRootPath(), "safemail.apk");
		assertEquals("the new package", new String(java.nio.file.Files.readAllBytes(apk.toPath())));
		Intent install = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// a forced update says so and offers to quit instead of later
		store.apkForced = true;
		ShadowAlertDialog.reset();
		click(list, 5);
		untilOffer();
		assertEquals(screen.getString(R.string.force_update_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(screen.getString(R.string.exit),
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		// Quitting goes through LoginActivity with the quit extra set.
		Intent quit = shadowOf(screen).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), quit.getComponent().getClassName());
		assertTrue(quit.getBooleanExtra("quit", false));
	}

	@Test
	public void signatureIsSavedAndGoesIntoAForwardedMail() throws Exception {
		ConfigSignatureActivity screen = start(ConfigSignatureActivity.class);
		EditText text = (EditText) screen.findViewById(R.id.editTextMailSignature);
		text.setText("张三\n技术部");
		// Confirm saves the text, shows a toast and finishes the screen.
		screen.findViewById(R.id.bt_confirm).performClick();
		assertEquals("邮件签名已保存", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		// a forwarded text mail carries it, as ReadMailActivity hands the source on
		ForwardSourceMail source = new ForwardSourceMail();
		source.setSubject("周报");
		source.setContext("原文");
		source.setContextType(ContentType.TEXT);
		app.getMailContext().setForwardSourceMail(source);
		// Type 3 opens compose as a forward of the source set on the mail context.
		Intent forward = new Intent(app, ComposeMailActivity.class).putExtra("type", 3);
		ComposeMailActivity compose = Robolectric.buildActivity(ComposeMailActivity.class, forward).setup().get();
		// The forward body is two spaces and two line breaks, then the signature, a blank line,
		// the original-mail divider, and the source text.
		assertEquals("  \n\n张三\n技术部\n\n———以下是原始邮件———\n原文",
				((EditText) compose.findViewById(R.id.txt_content)).getText().toString());
		// and so does a new mail
		compose = Robolectric.buildActivity(ComposeMailActivity.class, new Intent(app, ComposeMailActivity.class)).setup().get();
		// A new mail starts with two line breaks and then the signature.
		assertEquals("\n\n张三\n技术部", ((EditText) compose.findViewById(R.id.txt_content)).getText().toString());

		// the clear button drops unsaved edits, back to the saved text
		screen = start(ConfigSignatureActivity.class);
		text = (EditText) screen.findViewById(R.id.editTextMailSignature);
		assertEquals("张三\n技术部", text.getText().toString());
		text.setText("changed");
		// Clear brings back the saved text.
		screen.findViewById(R.id.bt_clear).performClick();
		assertEquals("张三\n技术部", text.getText().toString());
	}

	private static void write(File file, String text) throws Exception {
		// Creates missing parent folders and writes the text in the platform's default charset,
		// replacing any file of that name.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes());
		out.close();
	}

	@Test
	public void cacheShowsItsSizesAndCleansEachCache() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mounts external storage and registers stats for it; sd is the card's total size in whole
		// MB, which becomes the seek bar's maximum.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2048, 1024, 1024);
		long sd = new android.os.StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes() / 1024 / 1024;
		// The limit of 3 is set beforehand and must show in both the field and the bar.
		new PrivateMailConfig(app).setMailCacheLimit(3);
		FileManager fm = new FileManager(app);
		write(new File(app.getFilesDir(), "m1"), "mail one");
		// One cached mail with id 1, plus one file each in the cache, temp and download folders,
		// so every part of the cleanup has something to remove.
		CacheManager.getMailCache(app).addMail(1, new File(app.getFilesDir(), "m1").getPath(), null);
		write(new File(fm.getFolderPath("cache"), "c"), "cache");
		write(new File(fm.getFolderPath("temp"), "t"), "temp");
		write(new File(StorageUtil.getDownloadPath(app), "a/attachment.txt"), "attachment");

		ConfigCacheActivity screen = start(ConfigCacheActivity.class);
		EditText limit = (EditText) screen.findViewById(R.id.editTextMailCacheMax);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekBarMailCacheMax);
		assertEquals("3", limit.getText().toString());
		assertEquals(sd, bar.getMax());
		assertEquals(3, bar.getProgress());

		// Clear asks first. Confirming forgets the cached mail, empties each folder, and removes
		// the download subfolder entirely.
		screen.findViewById(R.id.bt_clear).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		untilToast("邮件缓存已清空");
		assertFalse(CacheManager.getMailCache(app).isCached(1));
		assertEquals(0, fm.listFile("mail").length);
		assertEquals(0, fm.listFile("cache").length);
		assertEquals(0, fm.listFile("temp").length);
		assertFalse(new File(StorageUtil.getDownloadPath(app), "a").exists());

		// the limit: a whole number above 0 and within the card
		String[] refused = { "", "0", String.valueOf(sd + 1) };
		String[] says = { "缓存大小必须是大于0的整数", "缓存大小必须是大于0的整数", "缓存大小不能超过SD卡的空间大小" };
		// Empty and 0 fail the whole-number rule; sd + 1 fails the card-size rule. Each is checked
		// by its own toast.
		for (int i = 0; i < refused.length; i++) {
			limit.setText(refused[i]);
			screen.findViewById(R.id.bt_confirm).performClick();
			assertEquals(says[i], ShadowToast.getTextOfLatestToast());
		}
		// Refused values keep the screen open.
		assertFalse(screen.isFinishing());
		// The bar and the field stay in step: progress 5 writes 5 into the field, which confirm
		// then saves and closes the screen.
		bar.setProgress(5);
		assertEquals("5", limit.getText().toString());
		screen.findViewById(R.id.bt_confirm).performClick();
		assertEquals(5, new PrivateMailConfig(app).getMailCacheLimit());
		assertTrue(screen.isFinishing());
	}

	private static boolean on(ConfigPersonalActivity screen, int id) {
		// A switch counts as on when its true label is visible inside the switch view.
		return screen.findViewById(id).findViewById(R.id.switch_text_true).getVisibility() == View.VISIBLE;
	}

	@Test
	public void personalSwitchesAreKept() throws Exception {
		final ConfigPersonalActivity screen = start(ConfigPersonalActivity.class);
		// For this fresh user, push starts on and bug reports are stored as true.
		assertTrue(on(screen, R.id.toggleButtonIsPushEnabled));
		assertEquals("true", ConfigUtil.getString(app, "config", "bugreport"));

		// push goes to the server for this certificate and phone
		screen.findViewById(R.id.toggleButtonIsPushEnabled).performClick();
		// The switch is disabled while the request is in flight and enabled again once it returns.
		assertFalse(screen.findViewById(R.id.toggleButtonIsPushEnabled).isEnabled());
		untilToast("新邮件通知已关闭");
		assertTrue(screen.findViewById(R.id.toggleButtonIsPushEnabled).isEnabled());
		assertEquals(0, app.getPushEnabled());
		// The server keys push settings by the certificate's given name joined with the phone's
		// IMEI.
		String key = signCert.getSubjectDN().getItem("GIVENNAME", 0) + "|" + PhoneInfo.get(app).getImei();
		assertEquals(Integer.valueOf(0), server.store().push.get(key));
		// a request that fails says so and keeps the setting
		java.util.Properties props = ReflectionHelpers.getField(app, "props");
		String url = props.getProperty("server_base_url");
		// The base URL points at port 1 on loopback so that the request fails; the real URL is put
		// back after the toast.
		props.setProperty("server_base_url", "http://127.0.0.1:1/mail/interface");
		screen.findViewById(R.id.toggleButtonIsPushEnabled).performClick();
		untilToast("设置失败，请稍候再试");
		props.setProperty("server_base_url", url);
		assertTrue(screen.findViewById(R.id.toggleButtonIsPushEnabled).isEnabled());
		assertFalse(on(screen, R.id.toggleButtonIsPushEnabled));
		assertEquals(0, app.getPushEnabled());

		int[] switches = { R.id.toggleButtonIsBugReport, R.id.toggleButtonIsStrictMode, R.id.toggleButtonIsDirectInput,
				R.id.hideCertName };
		// Each of the four switches is flipped once, and its prior state is kept.
		boolean[] before = new boolean[switches.length];
		for (int i = 0; i < switches.length; i++) {
			before[i] = on(screen, switches[i]);
			screen.findViewById(switches[i]).performClick();
		}
		// After all four flips the latest toast is still bug report's, so the other three switches
		// show none.
		assertEquals("错误报告已关闭", ShadowToast.getTextOfLatestToast());
		assertEquals("false", ConfigUtil.getString(app, "config", "bugreport"));
		// Strict mode is saved to the config and also read back by the app; direct input and
		// hiding the certificate name are checked through the app.
		assertEquals(String.valueOf(!before[1]), ConfigUtil.getString(app, "config", "strictMode"));
		assertEquals(!before[1], app.isStrictMode());
		assertEquals(!before[2], app.isDirectInput());
		assertEquals(!before[3], app.isHideCertName());

		// a new visit shows what was kept
		ConfigPersonalActivity again = start(ConfigPersonalActivity.class);
		assertFalse(on(again, R.id.toggleButtonIsPushEnabled));
		for (int i = 0; i < switches.length; i++) {
			assertEquals(!before[i], on(again, switches[i]));
		}
	}

	@Test
	public void feedbackIsSentAndEmptyFieldsAreRefused() throws Exception {
		ConfigFeedbackActivity screen = start(ConfigFeedbackActivity.class);
		// An empty title is refused first, then empty content, which then takes the focus.
		EditText title = (EditText) screen.findViewById(R.id.et_title);
		EditText content = (EditText) screen.findViewById(R.id.et_content);
		screen.findViewById(R.id.bt_confirm).performClick();
		assertEquals("请填写反馈标题", ShadowToast.getTextOfLatestToast());
		title.setText("无法下载附件");
		screen.findViewById(R.id.bt_confirm).performClick();
		assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());
		assertTrue(content.hasFocus());

		content.setText("点击附件没有反应");
		screen.findViewById(R.id.bt_confirm).performClick();
		untilToast("发送成功！感谢您的反馈！");
		// The server keeps each feedback as title, colon, content.
		assertEquals("[无法下载附件: 点击附件没有反应]", server.store().feedback.toString());
		assertTrue(screen.isFinishing());

		// the server refuses a lost session whose login can't be signed again (the licence): the input stays
		screen = start(ConfigFeedbackActivity.class);
		((EditText) screen.findViewById(R.id.et_title)).setText("t");
		((EditText) screen.findViewById(R.id.et_content)).setText("c");
		// Sessions are expired on the server, so the next request has to log in again.
		server.expireSessions();
		screen.findViewById(R.id.bt_confirm).performClick();
		untilToast("服务器繁忙，请稍候再试");
		// Only the first feedback is stored, and the screen stays open.
		assertEquals(1, server.store().feedback.size());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheAgreement() {
		ConfigAboutActivity screen = start(ConfigAboutActivity.class);
		// The about screen shows the version name, and the agreement link opens AboutDealActivity.
		assertEquals("安全邮Android版 1.0", ((TextView) screen.findViewById(R.id.app_versionname)).getText().toString());
		screen.findViewById(R.id.app_agreement).performClick();
		assertEquals(AboutDealActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void certificateManagerListsEnablesDisablesAndDeletes() throws Exception {
		// Writes a second keystore on the phone for another user.
		File other = TestKeyStores.write(app, "other", "Other", "Tellafen Test CA");
		// the phone's certificates read again, as at a start, so the one just written is among them
		TestKeyStores.manager(app);
		final ConfigCertManagerActivity screen = start(ConfigCertManagerActivity.class);
		final ListView list = (ListView) screen.findViewById(R.id.cert_list);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		// The user's own certificate entry on the server, watched as it is disabled and enabled
		// again.
		final MailStore.CertEntry entry = server.store().certsOf(server.store().account(LoggedIn.email(name))).get(0);
		// Addresses are the lower-cased user name at example.test.
		String cn = name.toLowerCase() + "@example.test";
		View mine = row(list, 0);
		// The user's own row shows its address with empty parentheses and an enable button; the
		// other keystore's row carries the local label and hides its button.
		assertEquals(cn + "()", text(mine, R.id.name));
		assertEquals("禁用", text(mine, R.id.btn_enable));
		View local = row(list, 1);
		assertEquals("other@example.test(本地其他证书)", text(local, R.id.name));
		assertEquals(View.INVISIBLE, local.findViewById(R.id.btn_enable).getVisibility());

		// disable, then enable again, through the server
		mine.findViewById(R.id.btn_enable).performClick();
		until(new Callable<Boolean>() {
			public Boolean call() {
				// refresh is the screen's reload task. The wait holds until it is done, the server
				// entry is off, and row 0's button reads the disabled label.
				return screen.refresh.isFinished() && !entry.enabled && list.getAdapter().getCount() == 2 && "已禁用".equals(text(row(list, 0), R.id.btn_enable));
			}
		});
		row(list, 0).findViewById(R.id.btn_enable).performClick();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return screen.refresh.isFinished() && entry.enabled && list.getAdapter().getCount() == 2 && "禁用".equals(text(row(list, 0), R.id.btn_enable));
			}
		});

		// the one in use is named so, and goes from the server and the phone
		row(list, 0).findViewById(R.id.btn_delete).performClick();
		assertEquals("确认删除证书:" + cn + "?\n(该证书正在被本设备使用)",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return screen.refresh.isFinished() && list.getAdapter().getCount() == 1;
			}
		});
		assertFalse(server.store().certs.contains(entry));
		// The keystore named after the user is gone from the folder that also holds the other
		// keystore.
		assertFalse(new File(other.getParentFile(), name + ".keystore").exists());
	}

	@Test
	public void certificateManagerShowsTheServersRefusal() throws Exception {
		final ConfigCertManagerActivity screen = start(ConfigCertManagerActivity.class);
		final ListView list = (ListView) screen.findViewById(R.id.cert_list);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		// With the server's certificates cleared, the enable request fails and the screen shows
		// the server's not-found message.
		server.store().certs.clear();
		row(list, 0).findViewById(R.id.btn_enable).performClick();
		untilToast("证书不存在");
	}

	@Test
	public void certificatesOnThePhoneAreListed() throws Exception {
		// Two keystores on the phone: the logged-in user's and the other one.
		TestKeyStores.write(app, "other", "Other", "Tellafen Test CA");
		TestKeyStores.manager(app);
		CertDelActivity screen = start(CertDelActivity.class);
		final ListView list = (ListView) screen.findViewById(R.id.lv_menu);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		// A TreeSet sorts the titles, so the check does not depend on row order.
		java.util.Set<String> titles = new java.util.TreeSet<String>();
		for (int i = 0; i < 2; i++) {
			View row = row(list, i);
			titles.add(text(row, R.id.tv_title));
			assertEquals("禁用", text(row, R.id.enableBtn));
			// The description is a validity range: two dates in yyyy-MM-dd form joined by the
			// range word.
			assertTrue(text(row, R.id.tv_description).matches("\\d{4}-\\d\\d-\\d\\d到\\d{4}-\\d\\d-\\d\\d"));
		}
		assertEquals("[" + name.toLowerCase() + "@example.test(正在使用该证书登录), other@example.test(该手机文件证书)]", titles.toString());
	}
}
