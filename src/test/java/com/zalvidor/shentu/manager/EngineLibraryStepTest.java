package com.zalvidor.shentu.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import com.zalvidor.shentu.AppRun;
import com.zalvidor.shentu.ui.dialog.DownloadApkDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The engine library named by SoVersion.xml. */
public class EngineLibraryStepTest extends FlowBase {
    private static final String SO = "so/armeabi-v7a/libcocos2dcpp.so";

    private File installed() {
        return AppRun.files(SO);
    }

    /** Puts a library on disk as an earlier run left it, with its remembered version. */
    private void install(byte[] body, String version) throws Exception {
        installed().getParentFile().mkdirs();
        Files.write(installed().toPath(), body);
        prefs().edit().putString("so_version", version).putString("so_size", String.valueOf(body.length))
                .putString("so_md5", md5(installed())).commit();
    }

    /** First start: downloaded with the progress dialog, checked, installed under so/ and remembered. */
    @Test
    public void firstStartDownloadsInstallsAndRemembersTheLibrary() throws Exception {
        launch();
        assertTrue(app.pickerWaits());
        File served = served(SO);
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(installed().toPath()));
        assertFalse(AppRun.files("cache/armeabi-v7a/libcocos2dcpp.so").exists());
        assertEquals("1", prefs().getString("so_version", null));
        assertEquals("1.0.0", prefs().getString("so_name", null));
        assertEquals(String.valueOf(served.length()), prefs().getString("so_size", null));
        assertEquals(md5(served), prefs().getString("so_md5", null));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof DownloadApkDialog));
    }

    /** The same version, size and MD5 on disk: nothing is fetched (the served library is gone). */
    @Test
    public void anUnchangedLibraryIsNotFetchedAgain() throws Exception {
        install(Files.readAllBytes(served(SO).toPath()), "1");
        Files.delete(served(SO).toPath());
        launch();
        assertTrue(app.pickerWaits());
    }

    /** A newer version, or a local library of another size, is downloaded again. */
    @Test
    public void aNewerVersionOrAnotherSizeIsDownloaded() throws Exception {
        install("old library".getBytes(), "1");
        launch();
        assertTrue(app.pickerWaits());
        assertEquals(md5(served(SO)), md5(installed()));

        app.close();
        app = new AppRun(tmp.newFolder());
        install(Files.readAllBytes(served(SO).toPath()), "0");
        Files.write(served(SO).toPath(), "newer library".getBytes());
        AppRun.write(served("shentu/SoVersion.xml"), AppRun.read(served("shentu/SoVersion.xml"), "UTF-8")
                .replaceAll("md5=\"\\w+\" size=\"\\d+\"", "md5=\"" + md5(served(SO)) + "\" size=\"13\""), "UTF-8");
        launch();
        assertTrue(app.pickerWaits());
        assertEquals("newer library", AppRun.read(installed(), "UTF-8"));
        assertEquals("13", prefs().getString("so_size", null));
    }

    /** An MD5 that is wrong on every URL ends in the alert the code builds; the error goes to the clipboard. */
    @Test
    public void aWrongMd5OnEveryUrlEndsInTheAlert() throws Exception {
        File xml = served("shentu/SoVersion.xml");
        AppRun.write(xml, AppRun.read(xml, "UTF-8").replaceAll("md5=\"\\w+\"", "md5=\"00000000000000000000000000000000\""), "UTF-8");
        launch();
        assertEquals("so文件MD5校验失败, 是否继续游戏? 若继续进行, 游戏可能有异常", alert());
        assertFalse(installed().exists());
        ClipboardManager clipboard = (ClipboardManager) AppRun.context().getSystemService(Context.CLIPBOARD_SERVICE);
        String clip = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(clip, clip.contains("/so/armeabi-v7a/libcocos2dcpp.so") && clip.contains("文件MD5不对"));
        AppRun.answerAlert(true);
        assertTrue(app.until(() -> app.pickerWaits()));
    }

    /** Off Wi-Fi the DOWNLOAD_NEXT alert asks first; OK downloads, Cancel leaves the app. */
    @Test
    public void offWifiTheDownloadIsAskedFirst() throws Exception {
        app.wifi(false);
        launch();
        assertTrue(alert().startsWith("当前非wifi状态, 需要更新0.01M"));
        AppRun.answerAlert(true);
        assertTrue(app.until(() -> app.pickerWaits()));
        assertEquals(md5(served(SO)), md5(installed()));

        app.close();
        app = new AppRun(tmp.newFolder());
        app.wifi(false);
        install("old library".getBytes(), "1");
        launch();
        alert();
        AppRun.answerAlert(false);
        assertTrue(app.until(() -> app.current() == null));
        assertEquals("old library", AppRun.read(installed(), "UTF-8"));
    }
}
