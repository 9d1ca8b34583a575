package com.zalvidor.shentu.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zalvidor.shentu.AppRun;
import com.zalvidor.shentu.R;
import com.zalvidor.shentu.ui.dialog.DownloadDialog;
import com.zalvidor.shentu.util.DownloadUtil;
import com.zalvidor.shentu.util.OkHttpUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** The resource update that start-game runs on the picker, for server 101. */
public class ResourceUpdateStepTest extends FlowBase {
    private static final String FULL = "update/md5/20261201/full.txt";
    private static final String FILES = "update/fullres/20261201";

    private static int level(DownloadDialog dialog, int id) {
        Drawable bar = ((ImageView) dialog.findViewById(id)).getDrawable();
        return bar.getLevel();
    }

    private static String clip() {
        ClipboardManager clipboard = (ClipboardManager) AppRun.context().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Replaces a line of a served catalogue. */
    private void edit(String catalogue, String from, String to) throws Exception {
        File file = served(catalogue);
        String text = AppRun.read(file, "UTF-8");
        assertTrue(text.contains(from));
        AppRun.write(file, text.replace(from, to), "UTF-8");
    }

    /**
     * The first start-game fetches every listed file, unpacks the zips (GUIRes.zip into GUIRes/),
     * keeps both catalogues, moves both progress bars and opens the game. An empty extra.json,
     * left by a failed write, is written afresh.
     */
    @Test
    public void startGameFetchesUnpacksAndOpensTheGame() throws Exception {
        AppRun.write(AppRun.files("res/extra/extra.json"), "", "UTF-8");
        launch();
        startGame();
        assertTrue(inGame());
        assertEquals(AppRun.read(served(FILES + "/res/resource2/Notice.txt"), "UTF-8"),
                AppRun.read(AppRun.files("res/resource2/Notice.txt"), "UTF-8"));
        assertTrue(AppRun.files("res/data/ItemList.txt").exists());
        assertTrue(AppRun.files("res/resource2/GUIRes/MainUI.txt").exists());
        assertFalse(AppRun.files("res/resource2/GUIRes.zip").exists());
        assertEquals(AppRun.read(served("extra/101/Setting/AgentSetting.txt"), "UTF-8"),
                AppRun.read(AppRun.files("res/extra/101/Setting/AgentSetting.txt"), "UTF-8"));
        assertTrue(AppRun.files("res/extra/101/ui/ExtraUI/banner.txt").exists());
        assertTrue(AppRun.files("res/full.txt").exists());
        assertTrue(AppRun.files("res/extra/101/filelist.txt").exists());
        assertTrue(AppRun.read(AppRun.files("res/extra/extra.json"), "UTF-8").contains("101/ui/ExtraUI.zip"));

        DownloadDialog dialog = (DownloadDialog) org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof DownloadDialog).findFirst().get();
        assertEquals(10000, level(dialog, R.id.IvProgressBar1));
        assertEquals(10000, level(dialog, R.id.IvProgressBar2));
    }

    /**
     * A second start fetches only what changed: unchanged files, unused resource types and BGM
     * banks are not fetched (none of them is served any more), and an extra zip whose MD5
     * extra.json already knows under two paths is unpacked from the cache instead.
     */
    @Test
    public void laterStartsFetchOnlyChangedAndUsedFiles() throws Exception {
        String zip = "/ui/ExtraUI.zip,156,7d43b4bdf69df5959130bde2ce268149,0";
        Files.createDirectories(served("extra/101/ui2").toPath());
        Files.copy(served("extra/101/ui/ExtraUI.zip").toPath(), served("extra/101/ui2/ExtraUI.zip").toPath());
        edit("extra/101/filelist.txt", zip, zip + "\n" + zip.replace("/ui/", "/ui2/"));
        launch();
        startGame();
        assertTrue(inGame());
        app.close();

        app = new AppRun(tmp.newFolder());
        File item = served(FILES + "/res/data/ItemList.txt");
        Files.write(item.toPath(), "changed item list\n".getBytes("UTF-8"));
        edit(FULL, "/res/data/ItemList.txt,36,54d5ac98fb67fa54fadc0961b3dca2df,0",
                "/res/data/ItemList.txt,18," + md5(item) + ",0\n"
                        + "/res/resource3/Other.txt,5,11111111111111111111111111111111,0\n"
                        + "/res/resource2/BGM/Main.bank,5,22222222222222222222222222222222,0");
        edit("extra/101/filelist.txt", zip,
                zip + "\n" + zip.replace("/ui/", "/ui2/") + "\n" + zip.replace("/ui/", "/ui3/"));
        Files.delete(served(FILES + "/res/resource2/Notice.txt").toPath());
        Files.delete(served(FILES + "/res/resource2/GUIRes.zip").toPath());
        Files.delete(served("extra/101/ui/ExtraUI.zip").toPath());
        Files.delete(served("extra/101/Setting/AgentSetting.txt").toPath());
        launch();
        app.current().findViewById(R.id.BtnStartGame).performClick();
        assertTrue(inGame());
        assertEquals("changed item list\n", AppRun.read(AppRun.files("res/data/ItemList.txt"), "UTF-8"));
        assertFalse(AppRun.files("res/resource3").exists());
        assertFalse(AppRun.files("res/resource2/BGM").exists());
        assertTrue(AppRun.files("res/extra/101/ui3/ExtraUI/banner.txt").exists());
    }

    /** A server of resource type resource0 fetches the files under resource0/, not those of resource2/. */
    @Test
    public void resource0FetchesItsOwnFiles() throws Exception {
        File list = served("shentu/OemServerList.xml");
        AppRun.write(list, AppRun.read(list, "GB2312").replace("res=\"resource2\" flag=\"new|recomend\"",
                "res=\"resource0\" flag=\"new|recomend\""), "GB2312");
        File map = served(FILES + "/res/resource0/Map.txt");
        AppRun.write(map, "map of resource0\n", "UTF-8");
        edit(FULL, "/res/data/ItemList.txt", "/res/resource0/Map.txt,17," + md5(map) + ",0\n/res/data/ItemList.txt");
        launch();
        startGame();
        assertTrue(inGame());
        assertEquals("map of resource0\n", AppRun.read(AppRun.files("res/resource0/Map.txt"), "UTF-8"));
        assertFalse(AppRun.files("res/resource2/Notice.txt").exists());
    }

    /**
     * A file whose MD5 never matches ends in the retry alert; the error goes to the clipboard and
     * to the report host. RETRY fetches again and, once the file is right, the game opens.
     */
    @Test
    public void aFileWhoseMd5NeverMatchesIsReportedAndRetried() throws Exception {
        List<String> reports = new ArrayList<>();
        app.intercept(OkHttpUtil.class, chain -> {
            if (chain.request().url().host().equals("bugreport.example")) {
                reports.add(chain.request().url().toString());
                throw new IOException("no report host here");
            }
            return chain.proceed(chain.request());
        });
        String line = "/res/data/ItemList.txt,36,54d5ac98fb67fa54fadc0961b3dca2df,0";
        edit(FULL, line, line.replace("54d5ac98", "00000000"));
        launch();
        startGame();
        assertEquals("正在更新资源, 会有十分钟左右不能进入游戏, 请稍等片刻后重新进入游戏", alert());
        assertTrue(clip(), clip().contains("/res/data/ItemList.txt") && clip().contains("文件MD5不对"));
        assertTrue(app.until(() -> !reports.isEmpty()));
        assertTrue(reports.get(0), reports.get(0).contains("DownloadError") && reports.get(0).contains("serverid=101"));

        edit(FULL, line.replace("54d5ac98", "00000000"), line);
        AppRun.answerAlert(true);
        assertTrue(inGame());
        assertEquals(md5(served(FILES + "/res/data/ItemList.txt")), md5(AppRun.files("res/data/ItemList.txt")));
    }

    /** With two update mirrors, each official file that fails once on the first is fetched from the second. */
    @Test
    public void eachFileThatFailsOnceIsFetchedFromTheNextMirror() throws Exception {
        File list = served("shentu/OemServerList.xml");
        String info = "http://127.0.0.1:18765/update/updateinfo.xml";
        AppRun.write(list, AppRun.read(list, "GB2312").replace(info, info + ";" + info), "GB2312");
        Set<String> failed = new HashSet<>();
        app.intercept(DownloadUtil.class, chain -> {
            String path = chain.request().url().encodedPath();
            if (path.contains("/fullres/") && failed.add(path)) {
                return chain.proceed(chain.request().newBuilder()
                        .url(chain.request().url().newBuilder().encodedPath(path + ".missing").build()).build());
            }
            return chain.proceed(chain.request());
        });
        launch();
        startGame();
        assertTrue(inGame());
        assertEquals(3, failed.size());
    }

    /** A catalogue path that would leave the writable folder is refused: nothing is written outside. */
    @Test
    public void aPathLeavingTheWritableFolderIsRefused() throws Exception {
        File outside = new File(AppRun.files("").getParentFile(), "outside.txt");
        Files.write(served("outside.txt").toPath(), "outside".getBytes("UTF-8"));
        edit(FULL, "/res/data/ItemList.txt,36,54d5ac98fb67fa54fadc0961b3dca2df,0",
                "/../outside.txt,7," + md5(served("outside.txt")) + ",0");
        launch();
        startGame();
        assertTrue(alert().startsWith("下载官方资源失败, 错误码:"));
        assertFalse(outside.exists());
        assertTrue(clip(), clip().contains("文件路径错误"));
        AppRun.answerAlert(false);
        assertTrue(app.until(() -> app.current() == null));
    }

    /** Off Wi-Fi the update asks first (DOWNLOAD_NEXT); OK fetches the files and opens the game. */
    @Test
    public void offWifiTheUpdateIsAskedFirst() throws Exception {
        launch();
        app.wifi(false);
        startGame();
        assertTrue(alert().startsWith("当前非wifi状态, 需要更新"));
        AppRun.answerAlert(true);
        assertTrue(inGame());
        assertTrue(AppRun.files("res/extra/101/Setting/AgentSetting.txt").exists());
    }
}
