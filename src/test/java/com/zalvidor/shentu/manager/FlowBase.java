package com.zalvidor.shentu.manager;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvidor.shentu.AppRun;
import com.zalvidor.shentu.R;
import com.zalvidor.shentu.ui.activity.AppActivity;
import com.zalvidor.shentu.ui.dialog.CustomAlertDialog;
import com.zalvidor.shentu.ui.dialog.UserProtocolDialog;
import com.zalvidor.shentu.util.MD5Util;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What the update-flow tests share: the app run against the served copy, and its start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public abstract class FlowBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected AppRun app;

    @Before
    public void setUp() throws Exception {
        app = new AppRun(tmp.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** A file of the served copy. */
    protected File served(String path) {
        return new File(app.data, path);
    }

    protected static SharedPreferences prefs() {
        return AppRun.context().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
    }

    protected static String md5(File file) {
        return MD5Util.getFileMD5(file);
    }

    /** Serves, launches and waits until an alert shows or the picker waits for the player. */
    protected void launch() throws Exception {
        app.serve().launch();
        assertTrue(app.until(() -> AppRun.showing(CustomAlertDialog.class) != null || app.pickerWaits()));
    }

    /** Waits for an alert and returns its text. */
    protected String alert() throws Exception {
        assertTrue(app.until(() -> AppRun.showing(CustomAlertDialog.class) != null));
        return AppRun.alertText();
    }

    /** On the first start's picker: accepts the agreement and presses start game on the default server. */
    protected void startGame() throws Exception {
        assertTrue(app.until(() -> AppRun.showing(UserProtocolDialog.class) != null));
        AppRun.showing(UserProtocolDialog.class).findViewById(R.id.BtnAcceptUserProtocol).performClick();
        app.current().findViewById(R.id.BtnStartGame).performClick();
    }

    protected boolean inGame() throws Exception {
        return app.until(() -> app.current() instanceof AppActivity);
    }
}
