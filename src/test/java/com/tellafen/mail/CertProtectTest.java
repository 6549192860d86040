/*
 * Tests certificate protection against a MailServer with one user, Qian. Qian's keystore is moved
 * into the app's root path on a mounted primary volume, so the ProviderManager finds exactly one
 * signing certificate. The upload test shows the refused signature, then builds the
 * GetProtectCertRequest itself and lets the page finish. The fetch test seeds the server's entry,
 * deletes the local keystore, and restores it with the code the server recorded. Both tests check
 * the bytes on disk and in the server's store. The server is started for each test and stopped
 * afterwards.
 */
package com.tellafen.mail;

import static com.tellafen.mail.CertWizardTest.next;
import static com.tellafen.mail.CertWizardTest.text;
import static com.tellafen.mail.CertWizardTest.type;
import static com.tellafen.mail.CertWizardTest.view;
import static com.tellafen.mail.CertWizardTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.TestKeyStores;
import com.tellafen.crypto.enroll.OnlineEnrollTest;
import com.tellafen.crypto.util.DES;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.GetProtectCertRequest;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import stub.mailserver.MailServer;
import stub.mailserver.MailStore.CertEntry;

/**
 * Certificate protection against the stand-in mail server: upload a certificate with its
 * DES-encrypted PIN (CertProtectActivity), and fetch protected certificates back to a phone that
 * lost them (bak_CertFindbackActivity). The keystores lie where the app keeps them, under the
 * external storage's tellafen folder.
 */
@RunWith(RobolectricTestRunner.class)
public class CertProtectTest {
	private App app;
	private MailServer mail;
	private File keystore;
	private Cert cert;

	@Before
	public void setUp() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		LoggedIn.phone(app);
		// The app's storage lookups need external storage reported as mounted, plus a primary
		// volume over the external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(new StorageVolumeBuilder(
				"primary", Environment.getExternalStorageDirectory(), "sd", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
		mail = LoggedIn.startMailServer(app);
		LoggedIn.newUser(app, mail, "Qian");
		// newUser writes the keystore under the files folder, and it is moved to the app's root
		// path. renameTo returns false instead of throwing, so the assertion is what stops setup
		// when the move fails.
		File local = new File(app.getFilesDir(), "tellafen/Qian.keystore");
		keystore = new File(app.getRootPath(), "Qian.keystore");
		assertTrue(local.renameTo(keystore));
		ProviderManager manager = TestKeyStores.manager(app);
		// With exactly one signing certificate, index 0 below is always Qian's.
		assertEquals(1, manager.getSignCertCount());
		cert = manager.getSignCert(0);
	}

	@After
	public void tearDown() {
		mail.stop();
	}

	private CertEntry entry() {
		// Reads the server's record by the certificate's GIVENNAME item; get(0) throws when the
		// store has no such record.
		return mail.store().certsByCN(cert.getSubjectDN().getItem("GIVENNAME", 0), null).get(0);
	}

	@Test
	public void logInChooseAndUploadWithTheEncryptedPin() throws Exception {
		final CertProtectActivity protect = Robolectric.buildActivity(CertProtectActivity.class).setup().get();
		// the page lists the phone's certificates in its spinner once its loading task is through
		waitFor(() -> view(protect, R.id.password) != null && ((android.widget.Spinner) view(protect, R.id.certselect)).getAdapter() != null);
		type(protect, R.id.password, TestKeyStores.PIN);
		next(protect);
		// the server's random is signed with signB64, which the licence gate refuses
		waitFor(() -> view(protect, R.id.errormessage).isShown() && view(protect, R.id.bt_next).isEnabled());
		assertEquals("登录失败：签名异常", text(protect, R.id.errormessage));

		// behind the gate: the page's request, signed by signUpdate/signFinal, then the page's end
		Cert userCert = protect.mProviderManager.getSignCert(0);
		// The device must be logged in with the PIN while OnlineEnrollTest.sign uses its
		// container; it is logged out once the request is answered.
		userCert.getContainer().getDevice().login(TestKeyStores.PIN);
		ServerManager server = ServerManager.getManager(protect);
		GetProtectCertRequest form = new GetProtectCertRequest();
		// The signature covers the bytes of the server's random string and is Base64-encoded with
		// DEFAULT flags.
		form.setSignature(Base64.encodeToString(OnlineEnrollTest.sign(userCert.getContainer(), server.getRandom().getBytes()), Base64.DEFAULT));
		form.setSignCert(userCert.getCertB64());
		String certID = userCert.getSubjectDN().getItem("GIVENNAME", 0);
		form.setCertIDs(new String[] { certID });
		form.setCertCN(certID);
		form.setDomain(LoggedIn.DOMAIN);
		// The field is reached by reflection, and it is filled with the server's answer, as the
		// page itself would have done. changePage to LIST_CERT then builds the list from it.
		Field response = CertProtectActivity.class.getDeclaredField("response");
		response.setAccessible(true);
		response.set(protect, server.getProtectedCert(form));
		userCert.getContainer().getDevice().logout();
		protect.changePage("LIST_CERT", BaseFragmentActivity.FORWARD);

		waitFor(() -> view(protect, R.id.tl_usercerts) != null && ((TableLayout) view(protect, R.id.tl_usercerts)).getChildCount() == 1);
		TableRow row = (TableRow) ((TableLayout) view(protect, R.id.tl_usercerts)).getChildAt(0);
		// One row per certificate: the first child shows the ID with an unprotected suffix, and
		// the second is the button that opens the PIN dialog.
		assertEquals(certID + "(未保护)", ((android.widget.TextView) row.getChildAt(0)).getText().toString());
		row.getChildAt(1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_password)).setText(TestKeyStores.PIN);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// waitFor keeps idling the main looper until the success toast appears, so the upload's
		// result has been applied before the row is read again.
		waitFor(() -> "证书上传成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(certID + "(已保护)", ((android.widget.TextView) row.getChildAt(0)).getText().toString());
		// The server must hold the keystore file's exact bytes and a password that DES.decrypt
		// turns back into the PIN.
		assertArrayEquals(Files.readAllBytes(keystore.toPath()), entry().keystore);
		assertEquals(TestKeyStores.PIN, DES.decrypt(entry().keystorePassword));
	}

	@Test
	public void fetchProtectedCertificatesBackWithTheMailedCode() throws Exception {
		// Seeds the server's entry as an earlier upload would have left it, then deletes the local
		// keystore so the phone has nothing to find.
		entry().keystore = Files.readAllBytes(keystore.toPath());
		entry().keystorePassword = DES.encrypt(TestKeyStores.PIN);
		byte[] saved = entry().keystore;
		assertTrue(keystore.delete());

		final bak_CertFindbackActivity findback = Robolectric.buildActivity(bak_CertFindbackActivity.class).setup().get();
		waitFor(() -> view(findback, R.id.et_username) != null);
		type(findback, R.id.et_username, LoggedIn.email("Qian"));
		next(findback);
		// Both the VALIDATE page and the code the server recorded are needed before the code can
		// be typed.
		waitFor(() -> "VALIDATE".equals(findback.currentPage) && mail.lastSmsCode() != null);
		type(findback, R.id.et_validator, mail.lastSmsCode());
		next(findback);
		waitFor(() -> "LIST_CERT".equals(findback.currentPage) && view(findback, R.id.tl_usercerts) != null
				&& ((TableLayout) view(findback, R.id.tl_usercerts)).getChildCount() == 1);
		TableRow row = (TableRow) ((TableLayout) view(findback, R.id.tl_usercerts)).getChildAt(0);
		row.getChildAt(1).performClick();
		waitFor(() -> "证书找回成功！".equals(ShadowToast.getTextOfLatestToast()));
		String certID = cert.getSubjectDN().getItem("GIVENNAME", 0);
		// The restored file, named after the certificate ID in the root path, must match the
		// seeded bytes exactly.
		assertArrayEquals(saved, Files.readAllBytes(new File(app.getRootPath(), certID + ".keystore").toPath()));
		assertEquals(certID + "(本地证书)", ((android.widget.TextView) row.getChildAt(0)).getText().toString());
		// A fresh manager finds the restored certificate again at index 0.
		assertEquals(certID, TestKeyStores.manager(app).getSignCert(0).getSubjectDN().getItem("GIVENNAME", 0));
	}
}
