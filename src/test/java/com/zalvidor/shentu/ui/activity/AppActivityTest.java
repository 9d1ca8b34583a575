/*
 * Runs the game activity under Robolectric. The first test goes through the real flow: it serves
 * and launches the app, accepts the agreement, and presses start game, which installs the engine
 * library. It then checks the library load, the crash-report tags, the battery receiver, engine,
 * audio and SDK start, and the Back path through the SDK. The second test starts AppActivity
 * directly, with no library, and checks the tag written before the load throws.
 */
package com.zalvidor.shentu.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import com.tencent.bugly.crashreport.CrashReport;
import com.zalvidor.shentu.AppRun;
import com.zalvidor.shentu.R;
import com.zalvidor.shentu.broadcastReceiver.BatteryReceiver;
import com.zalvidor.shentu.db.SoInfo;
import com.zalvidor.shentu.ui.dialog.UserProtocolDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppRun app;

    @Before
    public void setUp() throws Exception {
        app = new AppRun(tmp.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * Returns true on the first log item for the tag whose message contains the text, false when
     * none does.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The game activity loads the engine library that the update installed, tags the crash
     * report, listens to the battery, starts the engine, audio and SDK, and leaves through the SDK.
     */
    @Test
    public void gameLoadsInstalledLibraryAndLeavesThroughTheSdk() throws Exception {
        app.serve().launch();
        assertTrue(app.until(() -> app.current() instanceof MainActivity && app.pickerWaits()));
        AppRun.showing(UserProtocolDialog.class).findViewById(R.id.BtnAcceptUserProtocol).performClick();
        app.current().findViewById(R.id.BtnStartGame).performClick();
        assertTrue(app.until(() -> app.current() instanceof AppActivity));
        Activity game = app.current();

        String path = new File(AppRun.context().getFilesDir(), "so/armeabi-v7a/libcocos2dcpp.so").getAbsolutePath();
        // /proc/self/maps lists the files mapped into the test process, so finding the path here
        // shows the library was loaded from the install folder.
        assertTrue(new String(Files.readAllBytes(Paths.get("/proc/self/maps"))).contains(path));
        assertEquals("so exist " + path, CrashReport.getUserData(game, "soPath"));
        assertEquals(SoInfo.getInstance().getMD5(), CrashReport.getUserData(game, "soMD5"));
        assertEquals("armeabi-v7a", CrashReport.getUserData(game, "soType"));

        // A level of 30 on a scale of 200 gives 30*100/200 = 15, the percentage the receiver must
        // store.
        game.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 200));
        app.run(0);
        assertEquals(15, BatteryReceiver.sBatteryLevel);

        assertTrue(Cocos2dxActivity.getContext() == game);
        assertTrue(logged("FMOD", "init"));
        assertTrue(logged("SFOnlineHelper", "onResume AppActivity"));

        // Back asks the SDK first: the game is not finishing when the SDK is asked to exit
        boolean[] finishingWhenAsked = {true};
        // The stream's println sees each log line as it is written, so isFinishing is read at the
        // moment the SDK exit line is logged. The one-element array lets the anonymous class write
        // the result. Its starting value of true fails the test if the line never appears.
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains("exit AppActivity")) {
                    finishingWhenAsked[0] = game.isFinishing();
                }
            }
        };
        try {
            game.onBackPressed();
        } finally {
            // Resetting the stream to null keeps later tests from running through this hook.
            ShadowLog.stream = null;
        }
        assertFalse(finishingWhenAsked[0]);
        assertTrue(logged("SFOnlineHelper", "exit AppActivity"));
        assertTrue(game.isFinishing());
    }

    /** Without an installed library the crash report says so before the load fails. */
    @Test
    public void missingLibraryIsTaggedBeforeTheLoadFails() throws Exception {
        try {
            // Reaching fail means the start did not throw UnsatisfiedLinkError.
            app.start(new Intent(AppRun.context(), AppActivity.class));
            fail("the engine cannot start without its library");
        } catch (UnsatisfiedLinkError e) {
            String path = new File(AppRun.context().getFilesDir(), "so/armeabi-v7a/libcocos2dcpp.so").getAbsolutePath();
            // The soPath tag must already name the missing path when the load throws.
            assertEquals("so not exist " + path, CrashReport.getUserData(AppRun.context(), "soPath"));
        }
    }
}
