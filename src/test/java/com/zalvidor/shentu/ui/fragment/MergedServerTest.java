package com.zalvidor.shentu.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvidor.shentu.AppRun;
import com.zalvidor.shentu.R;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.RecentLoginServerList;
import com.zalvidor.shentu.ui.activity.AppActivity;
import com.zalvidor.shentu.ui.dialog.DownloadDialog;
import com.zalvidor.shentu.util.OkHttpUtil;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start-game with a recent server that the OEM list lacks asks the merge lookup, whose host name
 * is sent to the stand-in here: the answer is the file gameserverapi.do of the served folder.
 */
@RunWith(RobolectricTestRunner.class)
public class MergedServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppRun app;
    private String asked;

    @Before
    public void setUp() throws Exception {
        app = new AppRun(tmp.getRoot());
        app.intercept(OkHttpUtil.class, chain -> {
            asked = chain.request().url().toString();
            return chain.proceed(chain.request().newBuilder()
                    .url(chain.request().url().newBuilder().host("127.0.0.1").port(18765).build()).build());
        });
        AppRun.context().getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putString("user_protocol", "1").commit();
        AppRun.write(AppRun.files("user/RecentLoginServerList.xml"),
                "<root><item ServerID=\"555\" ServerName=\"旧区\" Res=\"resource2\" /></root>", "UTF-8");
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    private void startGame() throws Exception {
        app.serve().launch();
        assertTrue(app.until(() -> app.fragment() instanceof STServerListStyle1Fragment && app.pickerWaits()));
        assertEquals(555, GlobalStatus.sServerID);
        app.current().findViewById(R.id.BtnStartGame).performClick();
    }

    /** The lookup answers the merged id: the game starts on that server after the update. */
    @Test
    public void mergedServerStartsTheUpdateOnTheMergedId() throws Exception {
        AppRun.write(new File(app.data, "gameserverapi.do"), "{\"state\":\"1\",\"mergetoserverid\":\"101\"}", "UTF-8");
        startGame();
        assertTrue(app.until(() -> AppRun.showing(DownloadDialog.class) != null || app.current() instanceof AppActivity));
        assertEquals("http://api.gameserver.example/gameserverapi.do?mod=gameserverapi&act=getmergetoserverid&GameServerID=555", asked);
        assertEquals(101, GlobalStatus.sServerID);
        assertTrue(app.until(() -> app.current() instanceof AppActivity));
        assertEquals("101", RecentLoginServerList.getInstance().getArrayList().get(0).get("ServerID"));
    }

    /**
     * A failed lookup alerts and forgets that recent server: no answer (404), then another state,
     * then a body that is no JSON object; the chosen id stays, so start-game asks again.
     */
    @Test
    public void failedLookupAlertsAndForgetsTheRecentServer() throws Exception {
        startGame();
        String[] answers = {"{\"state\":\"0\"}", "not json", null};
        for (String next : answers) {
            assertTrue(app.until(() -> AppRun.alertText() != null));
            assertEquals("该区已经被合并至其他区, 请在右侧服务器列表重新选区", AppRun.alertText());
            assertTrue(RecentLoginServerList.getInstance().getArrayList().isEmpty());
            assertFalse(AppRun.read(AppRun.files("user/RecentLoginServerList.xml"), "UTF-8").contains("555"));
            AppRun.answerAlert(true);
            app.run(100);
            assertEquals(null, AppRun.alertText());
            assertEquals(555, GlobalStatus.sServerID);
            if (next != null) {
                AppRun.write(new File(app.data, "gameserverapi.do"), next, "UTF-8");
                app.current().findViewById(R.id.BtnStartGame).performClick();
            }
        }
    }
}
