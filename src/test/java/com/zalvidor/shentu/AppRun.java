package com.zalvidor.shentu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.ui.dialog.CustomAlertDialog;
import com.zalvidor.shentu.util.DownloadUtil;
import com.zalvidor.shentu.util.OkHttpUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import updateserver.UpdateServer;

/**
 * Test helper: runs the app as the start command does. It serves a copy of the stand-in's data
 * from a temporary folder on the port that config.xml names, starts the activities the app asks
 * for, finishes those it finishes and runs the main looper until a condition holds. Robolectric
 * keeps static fields between tests, so it clears the app's singletons first.
 */
public class AppRun {
    public static final long TIMEOUT_MS = 30000;

    /** The served folder: tests change or delete its files before serve(). */
    public final File data;
    /** Called with each activity the app starts, right after it is created and resumed. */
    public Consumer<Activity> onCreated;
    private UpdateServer server;
    private FileChannel portLock;
    /** Puts back the HTTP clients that intercept() replaced. */
    private final List<Runnable> restores = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    public AppRun(File tmp) throws Exception {
        resetSingletons();
        data = new File(tmp, "data");
        Path from = new File(System.getProperty("server.data.dir")).toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = data.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
        wifi(true);
    }

    private static void resetSingletons() throws Exception {
        String[] names = {"manager.DownloadManager", "manager.DataManager", "manager.DialogManager",
                "manager.TrackingManager", "db.AppInfo", "db.Config", "db.SoInfo", "db.TestSoInfo",
                "db.OEMServerList", "db.AgentList", "db.ServerList", "db.UpdateInfo", "db.SharedPreference",
                "db.RecentLoginServerList", "db.RecentLoginAgentList", "db.FavoriteAgentList",
                "ui.fragment.STFragmentFactory"};
        for (String name : names) {
            Class<?> cls = Class.forName("com.zalvidor.shentu." + name);
            for (Field f : cls.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == cls) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        GlobalStatus.sServerID = 0;
        GlobalStatus.sServerName = "";
        GlobalStatus.sResourceType = "";
        GlobalStatus.sGameID = "";
        GlobalStatus.sGroupAppID = "";
        GlobalStatus.sOfficialResourcePath = "";
        GlobalStatus.sCheckFailureErrorMessage = "";
        GlobalStatus.sEnterGame = false;
        GlobalStatus.sNetworkCanUse = true;
        GlobalStatus.isEncryptServerList = false;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's writable folder. */
    public static File files(String path) {
        return new File(context().getFilesDir(), path);
    }

    public static String read(File file, String charset) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), Charset.forName(charset));
    }

    public static void write(File file, String text, String charset) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(Charset.forName(charset)));
    }

    /**
     * Serves the data folder on the port of config.xml's first ClientVersion URL. Test runs on
     * this machine share that port, so each holds a lock file until close().
     */
    public AppRun serve() throws Exception {
        portLock = FileChannel.open(new File(System.getProperty("java.io.tmpdir"), "shentu-port.lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        portLock.lock();
        InputStream in = context().getAssets().open("config.xml");
        String config = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        Matcher m = Pattern.compile("<ClientVersion>\\s*http://127\\.0\\.0\\.1:(\\d+)/").matcher(config);
        if (!m.find()) {
            throw new IllegalStateException("config.xml names no ClientVersion URL on this machine");
        }
        server = UpdateServer.start(Integer.parseInt(m.group(1)), data);
        return this;
    }

    public void wifi(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** Starts the app from its launcher intent. */
    public AppRun launch() throws Exception {
        start(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
        return this;
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        if (onCreated != null) {
            onCreated.accept(c.get());
        }
        return c.get();
    }

    /** Runs the app until the condition holds; false when it does not within TIMEOUT_MS. */
    public boolean until(Callable<Boolean> condition) throws Exception {
        return until(condition, TIMEOUT_MS);
    }

    /** Runs the app until the condition holds; false when it does not within timeoutMs. */
    public boolean until(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    /** Runs the app for the given time. */
    public void run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
            Thread.sleep(50);
        }
        step();
    }

    private void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(context().getPackageName())) {
                start(next);
            }
        }
        for (ActivityController<? extends Activity> c : controllers) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the current activity to the background and brings it back, as the home key and a return do. */
    public void backgroundAndReturn() throws Exception {
        Activity activity = current();
        for (ActivityController<? extends Activity> c : controllers) {
            if (c.get() == activity) {
                c.pause().stop().restart().resume();
            }
        }
        step();
    }

    /** The newest activity that is not finishing, or null when the app has exited. */
    public Activity current() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity a = controllers.get(i).get();
            if (!a.isFinishing()) {
                return a;
            }
        }
        return null;
    }

    /** The fragment that shows on the current activity, or null. */
    public Fragment fragment() {
        Activity activity = current();
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f.isResumed()) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The dialog of this class that shows, or null. */
    public static <T extends Dialog> T showing(Class<T> cls) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (cls.isInstance(d) && d.isShowing()) {
                return cls.cast(d);
            }
        }
        return null;
    }

    /** The text of the alert that shows, or null. */
    public static String alertText() {
        CustomAlertDialog alert = showing(CustomAlertDialog.class);
        return alert == null ? null : ((TextView) alert.findViewById(R.id.TvContent)).getText().toString();
    }

    /** Presses OK (or Cancel) on the alert that shows. */
    public static void answerAlert(boolean ok) {
        showing(CustomAlertDialog.class).findViewById(ok ? R.id.BtnOk : R.id.BtnCancel).performClick();
    }

    /** A picker waits for the player: it shows with neither a progress dialog nor an alert over it. */
    public boolean pickerWaits() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getClass().getSimpleName().matches("Loading.*|Download.*|CustomAlert.*")) {
                return false;
            }
        }
        return fragment() != null;
    }

    /**
     * Puts an interceptor in front of the HTTP client of the app's class owner (DownloadUtil or
     * OkHttpUtil) until close().
     */
    public void intercept(Class<?> owner, Interceptor interceptor) throws Exception {
        Field field = clientField(owner);
        Object target = clientHolder(owner, field);
        OkHttpClient client = (OkHttpClient) field.get(target);
        field.set(target, client.newBuilder().addInterceptor(interceptor).build());
        restores.add(() -> {
            try {
                field.set(target, client);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The field of owner (DownloadUtil or OkHttpUtil) that holds its HTTP client. */
    private static Field clientField(Class<?> owner) throws Exception {
        Field field = owner.getDeclaredField("okHttpClient");
        field.setAccessible(true);
        return field;
    }

    /** What that field is read on: null when it is static, else owner's instance. */
    private static Object clientHolder(Class<?> owner, Field field) throws Exception {
        Object instance = owner.getMethod("getInstance").invoke(null);
        return Modifier.isStatic(field.getModifiers()) ? null : instance;
    }

    /** No request of the app's HTTP clients runs or waits (an interceptor's client shares them). */
    private static boolean httpIdle() throws Exception {
        for (Class<?> owner : new Class<?>[] {DownloadUtil.class, OkHttpUtil.class}) {
            Field field = clientField(owner);
            Dispatcher calls = ((OkHttpClient) field.get(clientHolder(owner, field))).dispatcher();
            if (calls.runningCallsCount() + calls.queuedCallsCount() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops the server, then lets the app's requests end (a test may stop mid-update) so that
     * nothing they start, such as a failure alert, reaches the next test or another run's server.
     */
    public void close() throws Exception {
        if (server != null) {
            server.stop();
        }
        until(() -> httpIdle());
        restores.forEach(Runnable::run);
        restores.clear();
        if (portLock != null) {
            portLock.close();
        }
        for (ActivityController<? extends Activity> c : controllers) {
            if (!c.get().isDestroyed()) {
                try {
                    c.pause().stop().destroy();
                } catch (RuntimeException e) {
                    // already stopped by the app
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
