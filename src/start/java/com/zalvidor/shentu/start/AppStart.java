package com.zalvidor.shentu.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvidor.shentu.ui.dialog.CustomAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import updateserver.UpdateServer;

/**
 * The start command's host (README, "Start"): plays the phone's part under Robolectric. It serves
 * the update-server stand-in's data on the port that config.xml names, puts the phone on Wi-Fi,
 * starts the launcher activity from its launcher intent, starts each activity the app asks for
 * and finishes those it finishes, runs the main looper until the app waits for the player (a
 * picker or an alert), then prints what shows and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final long TIMEOUT_MS = 60000;

    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UpdateServer server = UpdateServer.start(configPort(context), new File(System.getProperty("server.data.dir")));
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

            launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));

            long end = System.currentTimeMillis() + TIMEOUT_MS;
            while (!waitsForPlayer() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next;
                while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    launch(next);
                }
                for (ActivityController<? extends Activity> c : controllers) {
                    if (c.get().isFinishing() && !c.get().isDestroyed()) {
                        c.pause().stop().destroy();
                    }
                }
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idle();
            report();
        } finally {
            server.stop();
        }
    }

    /** The port of the first ClientVersion URL in assets/config.xml. */
    private int configPort(Context context) throws Exception {
        InputStream in = context.getAssets().open("config.xml");
        String config = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        Matcher m = Pattern.compile("<ClientVersion>\\s*http://127\\.0\\.0\\.1:(\\d+)/").matcher(config);
        if (!m.find()) {
            throw new IllegalStateException("config.xml names no ClientVersion URL on this machine");
        }
        return Integer.parseInt(m.group(1));
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("start activity: " + cls.getSimpleName());
        controllers.add(Robolectric.buildActivity(cls, intent).setup());
    }

    private Activity current() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity a = controllers.get(i).get();
            if (!a.isFinishing()) {
                return a;
            }
        }
        return null;
    }

    private Fragment shownFragment(Activity activity) {
        if (!(activity instanceof FragmentActivity)) {
            return null;
        }
        List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f.isResumed()) {
                return f;
            }
        }
        return null;
    }

    private List<Dialog> showingDialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                showing.add(d);
            }
        }
        return showing;
    }

    /** A picker on the screen with no progress dialog over it, or an alert. */
    private boolean waitsForPlayer() {
        boolean busy = false;
        for (Dialog d : showingDialogs()) {
            if (d instanceof CustomAlertDialog) {
                return true;
            }
            busy |= d.getClass().getSimpleName().matches("Loading.*|Download.*");
        }
        Activity activity = current();
        return activity != null && shownFragment(activity) != null && !busy;
    }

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
        Activity activity = current();
        if (activity == null) {
            System.out.println("no activity left: the app has exited");
            return;
        }
        Fragment fragment = shownFragment(activity);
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
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        File png = new File(System.getProperty("out.dir"), "start-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen written to " + png.getAbsolutePath());
    }
}
