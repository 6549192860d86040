/*
 * Runs the app under Robolectric with native graphics. Before the test it starts the mail and CA
 * servers on the ports of the app's configured URLs, and it stops them afterwards. The test builds
 * SplashActivity and pumps the main looper until one of four things happens: a dialog appears, the
 * activity finishes, the loading indicator stops being visible, or 30 seconds pass. It then prints
 * the visible texts of the screen and of any showing dialog. Finally it draws both into one bitmap
 * and saves it as a PNG.
 */
package com.tellafen.mail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stub.caserver.CaServer;
import stub.mailserver.MailServer;

/**
 * The start command (README): runs the app in its host, Robolectric. Starts the stand-in mail and CA
 * servers on the ports that mail.properties names, launches the launcher activity with the
 * manifest's App, lets the start-up task end, prints what the screen shows and saves it as
 * target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    private MailServer mailServer;
    private CaServer caServer;

    @Before
    public void startServers() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Only the port is taken from each URL.
        mailServer = MailServer.start(new URL(app.getProperty(App.SERVER_BASE_URL)).getPort());
        caServer = CaServer.start(new URL(app.getProperty(App.ONLINE_URL)).getPort());
    }

    @After
    public void stopServers() {
        // Null checks cover a setup that failed before both servers were started.
        if (mailServer != null) mailServer.stop();
        if (caServer != null) caServer.stop();
    }

    @Test
    public void launch() throws Exception {
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The 30-second limit ends the loop even if start-up never settles.
        long end = System.currentTimeMillis() + 30000;
        View loading = activity.findViewById(R.id.pb_loading);
        while (ShadowDialog.getLatestDialog() == null && !activity.isFinishing()
                && loading.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            // Each pass runs the work posted to the main thread, then sleeps 50 ms so other
            // threads can post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle runs whatever the final pass left queued.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // The dialog is centred: a 1080-pixel-wide decor and an 800-pixel-wide dialog give a
            // horizontal offset of 140.
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // The relative path resolves against the working directory, so a target folder must exist
        // there.
        File png = new File("target/launch.png");
        OutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("saved: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE is skipped along with all its
     * children. It prints non-empty text, or otherwise a clickable view's content description in
     * brackets.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.isClickable() && view.getContentDescription() != null) {
            System.out.println("  [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
