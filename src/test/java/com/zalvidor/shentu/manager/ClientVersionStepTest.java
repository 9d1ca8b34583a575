package com.zalvidor.shentu.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvidor.shentu.AppRun;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** ClientVersion.xml from the first URL, then the next, then the cache, else the retry alert. */
public class ClientVersionStepTest extends FlowBase {

    /** Caches the served copy, deletes it from both URLs and launches. */
    private void launchWithTheCachedCopyOnly() throws Exception {
        AppRun.files("cache").mkdirs();
        Files.copy(served("shentu/ClientVersion.xml").toPath(), AppRun.files("cache/ClientVersion.xml").toPath());
        Files.delete(served("shentu/ClientVersion.xml").toPath());
        Files.delete(served("mirror/shentu/ClientVersion.xml").toPath());
        launch();
    }

    /** The first URL fails: the mirror's copy is used and cached, and the picker opens. */
    @Test
    public void firstUrlFailsSoTheNextIsUsedAndCached() throws Exception {
        File mirror = served("mirror/shentu/ClientVersion.xml");
        AppRun.write(mirror, AppRun.read(mirror, "UTF-8").replace("<ver>1</ver>", "<ver>1</ver><!-- mirror -->"), "UTF-8");
        Files.delete(served("shentu/ClientVersion.xml").toPath());
        launch();
        assertTrue(app.pickerWaits());
        assertTrue(AppRun.read(AppRun.files("cache/ClientVersion.xml"), "UTF-8").contains("mirror"));
    }

    /** Every URL fails with a cached copy: the CONTINUE alert asks, and OK goes on to the picker. */
    @Test
    public void allUrlsFailSoTheCacheIsReadAfterTheContinueAlert() throws Exception {
        launchWithTheCachedCopyOnly();
        assertEquals("下载客户端版本信息失败.错误码:1.是否继续游戏? 若继续进行, 游戏可能有异常", alert());
        AppRun.answerAlert(true);
        assertTrue(app.until(() -> app.pickerWaits()));
    }

    /** Every URL fails without a cache: the retry alert; RETRY fetches again, Cancel leaves the app. */
    @Test
    public void noCacheGivesTheRetryAlertWhichRetriesOrExits() throws Exception {
        File first = served("shentu/ClientVersion.xml");
        byte[] body = Files.readAllBytes(first.toPath());
        Files.delete(first.toPath());
        Files.delete(served("mirror/shentu/ClientVersion.xml").toPath());
        launch();
        assertTrue(alert().startsWith("下载客户端版本信息失败, 错误码:1."));
        AppRun.answerAlert(true);
        assertTrue(alert().startsWith("下载客户端版本信息失败, 错误码:1."));
        Files.write(first.toPath(), body);
        AppRun.answerAlert(true);
        assertTrue(app.until(() -> app.pickerWaits()));
        assertTrue(AppRun.files("cache/ClientVersion.xml").exists());
    }

    /** Cancel on the CONTINUE alert of the cached copy leaves the app. */
    @Test
    public void cancelOnTheContinueAlertExits() throws Exception {
        launchWithTheCachedCopyOnly();
        alert();
        AppRun.answerAlert(false);
        assertTrue(app.until(() -> app.current() == null));
    }

    /** A client version without a SoVersion link gives the EXIT alert, whose OK leaves the app. */
    @Test
    public void aMissingLinkGivesTheExitAlert() throws Exception {
        File xml = served("shentu/ClientVersion.xml");
        AppRun.write(xml, AppRun.read(xml, "UTF-8").replaceAll("<SoVersion>[^<]*</SoVersion>", "<SoVersion></SoVersion>"), "UTF-8");
        launch();
        assertEquals("下载链接不存在, 错误码：" + com.zalvidor.shentu.constants.Constants.ErrorCode.LINK_NOT_EXIST.ordinal(), alert());
        AppRun.answerAlert(true);
        assertTrue(app.until(() -> app.current() == null));
    }

    /** Cancel on the retry alert leaves the app. */
    @Test
    public void cancelOnTheRetryAlertExits() throws Exception {
        Files.delete(served("shentu/ClientVersion.xml").toPath());
        Files.delete(served("mirror/shentu/ClientVersion.xml").toPath());
        launch();
        alert();
        AppRun.answerAlert(false);
        assertTrue(app.until(() -> app.current() == null));
        assertNull(AppRun.showing(com.zalvidor.shentu.ui.dialog.CustomAlertDialog.class));
    }
}
