package com.zalvidor.shentu.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.zalvidor.shentu.AppRun;
import com.zalvidor.shentu.R;
import com.zalvidor.shentu.constants.GlobalStatus;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A test server (client number not "0") fetches and installs the test engine library. */
public class TestServerStepTest extends FlowBase {
    private static final String TEST_SO = "testso/armeabi-v7a/libcocos2dcpp.so";

    /** As a player: four quick taps on the first group show the test servers; 901 is picked. */
    private void pickTestServer() throws Exception {
        launch();
        assertTrue(app.pickerWaits());
        ListView groups = (ListView) app.current().findViewById(R.id.LvCenter);
        for (int i = 0; i < 4; i++) {
            groups.performItemClick(groups.getChildAt(0), 0, 0);
        }
        assertEquals(901, GlobalStatus.sServerID);
    }

    /** After start-game the test library is fetched, installed under testSo/, remembered, and the game opens. */
    @Test
    public void aTestServerInstallsTheTestLibraryAndOpensTheGame() throws Exception {
        pickTestServer();
        startGame();
        assertTrue(inGame());
        assertArrayEquals(Files.readAllBytes(served(TEST_SO).toPath()),
                Files.readAllBytes(AppRun.files("testSo/armeabi-v7a/libcocos2dcpp.so").toPath()));
        assertEquals("2", prefs().getString("test_so_version", null));
        assertEquals("1.0.1-test", prefs().getString("test_so_name", null));
    }

    /** A served test library whose MD5 is not the listed one gives the retry alert; OK fetches it again. */
    @Test
    public void aWrongTestLibraryGivesTheRetryAlert() throws Exception {
        File so = served(TEST_SO);
        byte[] body = Files.readAllBytes(so.toPath());
        byte[] wrong = body.clone();
        wrong[wrong.length - 1] ^= 1;
        Files.write(so.toPath(), wrong);
        pickTestServer();
        startGame();
        assertEquals("测试so文件MD5校验失败, 错误码: 35", alert());
        Files.write(so.toPath(), body);
        AppRun.answerAlert(true);
        assertTrue(inGame());
        assertEquals("2", prefs().getString("test_so_version", null));
    }
}
