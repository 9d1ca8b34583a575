/*
 * Under Robolectric's native graphics on a 1280x720 landscape mdpi screen, one test builds an
 * AppRun over a temporary folder, serves and launches, then steps the main looper. report() takes
 * the current activity and its resumed fragment, gathers the visible texts of the window and of
 * each showing dialog, and draws all of them into one bitmap saved as PNG. The finally block makes
 * close() run even when waiting or reporting throws.
 */
package com.zalvidor.shentu.start;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvidor.shentu.AppRun;
import com.zalvidor.shentu.ui.dialog.CustomAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command's host (README, "Start"): plays the phone's part under Robolectric through
 * AppRun, as the tests do. It serves a copy of the update-server stand-in's data on the port that
 * config.xml names, puts the phone on Wi-Fi,
 * starts the launcher activity from its launcher intent, starts each activity the app asks for
 * and finishes those it finishes, runs the main looper until the app waits for the player (a
 * picker or an alert), then prints what shows and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Twice AppRun's default of 30000 ms, so a slow first start has more time to reach a stopping
     * point.
     */
    private static final long TIMEOUT_MS = 60000;

    /**
     * JUnit gives each run a fresh root, which AppRun fills with its copy of the served data and
     * which is deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppRun app;

    @Test
    public void start() throws Exception {
        app = new AppRun(tmp.getRoot());
        // Prints each activity as it is created and resumed, so the output lists the screens in
        // the order the app opened them.
        app.onCreated = activity -> System.out.println("start activity: " + activity.getClass().getSimpleName());
        try {
            app.serve().launch();
            // The result of until() is ignored: on timeout report() still runs and shows whatever
            // screen stands then.
            app.until(() -> AppRun.showing(CustomAlertDialog.class) != null || app.pickerWaits(), TIMEOUT_MS);
            report();
        } finally {
            // Stops the server, waits for the app's HTTP calls to end and releases the port lock,
            // so the next run can take the port.
            app.close();
        }
    }

    /**
     * Robolectric's list also holds dialogs that were dismissed, so only those still showing are
     * kept.
     */
    private List<Dialog> showingDialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                showing.add(d);
            }
        }
        return showing;
    }

    /**
     * Depth-first; a view that is not VISIBLE is skipped together with its whole subtree. Blank
     * texts are dropped, and newlines become spaces so each text stays on one report line, e.g. "
     * OK\nGo " gives "OK Go".
     */
    private void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                texts.add(text.replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private void report() throws Exception {
        Activity activity = app.current();
        // current() is null once every started activity is finishing.
        if (activity == null) {
            System.out.println("no activity left: the app has exited");
            return;
        }
        Fragment fragment = app.fragment();
        System.out.println("activity: " + activity.getClass().getSimpleName());
        System.out.println("fragment: " + (fragment == null ? "none" : fragment.getClass().getSimpleName()));
        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        System.out.println("screen: " + texts);

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog d : showingDialogs()) {
            View dialogView = d.getWindow().getDecorView();
            List<String> dialogTexts = new ArrayList<>();
            collectTexts(dialogView, dialogTexts);
            System.out.println("dialog " + d.getClass().getSimpleName() + ": " + dialogTexts);
            canvas.save();
            // Centres each dialog over the screen: a 600x400 dialog on 1280x720 is moved by (340,
            // 160); save and restore keep the shifts from adding up across dialogs.
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        // With out.dir unset, the file is named relative to the working folder.
        File png = new File(System.getProperty("out.dir"), "start-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen written to " + png.getAbsolutePath());
    }
}
