/*
 * Robolectric tests drive the app through AppRun on a landscape screen. Each test stores
 * user_protocol "1" in the Cocos2dxPrefsFile preferences and launches against served data. It then
 * waits for the agent list fragment and clicks rows in its center, right and left lists. The
 * DownloadUtil interceptor installed in setUp records each requested URL, so a test checks which
 * file was fetched by reading the last one. The checks cover the request signature, time grouping
 * and sort order, navigation to the multi server list, the agreement check, and the favourite and
 * recent game files under the user folder.
 */
package com.zalvidor.shentu.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvidor.shentu.AppRun;
import com.zalvidor.shentu.R;
import com.zalvidor.shentu.db.AgentList;
import com.zalvidor.shentu.db.Config;
import com.zalvidor.shentu.db.FavoriteAgentList;
import com.zalvidor.shentu.db.RecentLoginAgentList;
import com.zalvidor.shentu.model.Agent;
import com.zalvidor.shentu.ui.activity.AppActivity;
import com.zalvidor.shentu.util.DownloadUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Multi-channel build: the agent (game) list, the favourites, the recent games, the multi server list. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class STAgentListStyleFragmentTest {
    /**
     * JUnit makes a fresh folder before each test and deletes it after, and setUp hands its root
     * to AppRun, so files written by one test do not reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppRun app;
    /**
     * Filled in request order by the interceptor; tests read the last entry to check the most
     * recent download.
     */
    private final List<String> urls = new ArrayList<>();

    /**
     * config.xml says isMulti 0 and MainActivity reads it before its first request, so every
     * download of the app sets Config's isMulti first; the URLs asked for are kept.
     */
    @Before
    public void setUp() throws Exception {
        app = new AppRun(tmp.getRoot());
        app.intercept(DownloadUtil.class, chain -> {
            try {
                // The field is set through reflection with setAccessible, on every request and
                // before it proceeds, so even the first download sees isMulti true.
                Field f = Config.class.getDeclaredField("isMulti");
                f.setAccessible(true);
                f.set(Config.getInstance(), true);
            } catch (ReflectiveOperationException e) {
                // A reflection failure becomes an unchecked exception inside the download rather
                // than letting it run with isMulti unset.
                throw new IllegalStateException(e);
            }
            // Recorded before proceeding, so a URL is kept even when the request itself then
            // fails.
            urls.add(chain.request().url().toString());
            return chain.proceed(chain.request());
        });
    }

    @After
    public void tearDown() throws Exception {
        // As an @After method this runs even when the test failed, pairing with the AppRun built
        // in setUp.
        app.close();
    }

    private ListView list(int id) {
        // Looks only in the current activity; findViewById gives null for an id not on that
        // screen.
        return (ListView) app.current().findViewById(id);
    }

    private void clickRow(ListView list, int position) throws Exception {
        // Running the app first lets the adapter lay out its rows, so getChildAt finds a view;
        // running after lets the click's effects settle.
        app.run(100);
        // getChildAt counts only visible children while position is an adapter position, so the
        // first visible position is subtracted: position 6 with row 2 at the top clicks child 4.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        app.run(100);
    }

    private List<String> rowTexts(ListView list, int id) throws Exception {
        app.run(100);
        List<String> texts = new ArrayList<>();
        // Only attached children are read, so rows scrolled out of view are missing from the
        // result.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private boolean agentsWait() throws Exception {
        // Every call is asserted true, so a wait that gives false fails the test.
        return app.until(() -> app.fragment() instanceof STAgentListStyleFragment && app.pickerWaits());
    }

    private boolean serversWait() throws Exception {
        return app.until(() -> app.fragment() instanceof STServerListMultiFragment && app.pickerWaits());
    }

    /**
     * The agent list is fetched with its signed URL and sorted into seven time groups; picking an
     * agent loads its OEM list into the multi server list, whose back button returns to the
     * agents; start-game updates the resources, opens the game and keeps the game as a recent one.
     */
    @Test
    public void pickAgentThenStartGame() throws Exception {
        // Stored before launch so the app finds it at start-up.
        AppRun.context().getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putString("user_protocol", "1").commit();
        app.serve().launch();
        assertTrue(agentsWait());
        // Anchored at the end of the last URL; group 1 is the unixtime digits and group 2 the
        // sign.
        Matcher m = Pattern.compile("agentlist\\.json\\?act=agentlist&unixtime=(\\d+)&sign=(\\w+)$")
                .matcher(urls.get(urls.size() - 1));
        assertTrue(m.find());
        // The expected sign is the MD5 of the unixtime text followed by the key string, as UTF-8
        // bytes.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((m.group(1) + "placeholder-agentlist-key").getBytes("UTF-8"));
        // BigInteger(1, ...) reads the 16 bytes as a positive number and %032X prints it as 32
        // uppercase hex digits, left-padded with zeros, so a digest starting with a zero byte
        // still gives 32 characters.
        assertEquals(String.format("%032X", new BigInteger(1, md5)), m.group(2));

        // Group 0 (hot) is empty; 未来开区 holds the future games earliest first, 历史开区 the past ones latest first
        assertEquals(7, list(R.id.ListViewCenter).getAdapter().getCount());
        // Before a group is picked the right list is empty.
        assertEquals(0, list(R.id.ListViewRight).getAdapter().getCount());
        clickRow(list(R.id.ListViewCenter), 5);
        assertEquals(Arrays.asList("远征之路", "全新篇章"), rowTexts(list(R.id.ListViewRight), R.id.TvAgentName));
        clickRow(list(R.id.ListViewCenter), 6);
        assertEquals(Arrays.asList("怀旧经典", "烈焰传奇"), rowTexts(list(R.id.ListViewRight), R.id.TvAgentName));
        // The badge is checked on the first row of the past group, 怀旧经典.
        assertEquals(View.VISIBLE, list(R.id.ListViewRight).getChildAt(0).findViewById(R.id.TvAgentNew).getVisibility());

        // Row 0 of the past group opens the server list, which fetches agent 2002's OEM list.
        clickRow(list(R.id.ListViewRight), 0);
        assertTrue(serversWait());
        assertTrue(urls.get(urls.size() - 1).contains("/agent/2002/OemServerList.xml"));
        assertEquals(3, list(R.id.ListViewLeft).getAdapter().getCount());

        app.current().findViewById(R.id.BtnBack).performClick();
        assertTrue(agentsWait());
        // Group 6 is clicked again after going back, then row 1, 烈焰传奇, whose OEM list belongs to
        // agent 2001.
        clickRow(list(R.id.ListViewCenter), 6);
        clickRow(list(R.id.ListViewRight), 1);
        assertTrue(serversWait());
        assertTrue(urls.get(urls.size() - 1).contains("/agent/2001/OemServerList.xml"));

        // The agreement box shows wholly on the screen, left of its label; unticked, it refuses a start
        CheckBox box = (CheckBox) app.current().findViewById(R.id.CheckBoxUserProtocol3);
        int[] at = new int[2];
        box.getLocationOnScreen(at);
        // The box's left edge is on screen and its right edge within the decor view's width.
        assertTrue(at[0] >= 0 && at[0] + box.getWidth() <= app.current().getWindow().getDecorView().getWidth());
        assertTrue(box.getRight() <= app.current().findViewById(R.id.LabelUserProtocol3).getLeft());
        box.setChecked(false);
        // Clearing earlier toasts means the text read below can only come from this click.
        ShadowToast.reset();
        app.current().findViewById(R.id.BtnStartGame).performClick();
        assertEquals("请勾选同意下方的服务协议, 才可进入游戏哦", ShadowToast.getTextOfLatestToast());
        // The refused start leaves the multi server list showing.
        assertTrue(serversWait());
        box.setChecked(true);

        app.current().findViewById(R.id.BtnStartGame).performClick();
        assertTrue(app.until(() -> app.current() instanceof AppActivity));
        // The started game is first in the recent list and is written to the recent file.
        assertEquals("2001", RecentLoginAgentList.getInstance().getArrayList().get(0).getID());
        assertTrue(AppRun.read(AppRun.files("user/RecentLoginAgentList.xml"), "UTF-8").contains("GroupID=\"2001\""));
    }

    /**
     * The time groups follow the local day where it differs from the UTC day (this run's zone is
     * set so that it does), and a group of many agents with equal start times sorts.
     */
    @Test
    public void agentsAreGroupedByTheLocalDayAndSorted() throws Exception {
        long day = 86400000L;
        long now = System.currentTimeMillis();
        // Milliseconds since UTC midnight, as epoch time has no leap seconds.
        long utcTime = now % day;
        // The local time of day is chosen on the far side of noon: 15:00 when UTC is before noon,
        // else 09:00.
        long local = utcTime < 12 * 3600000L ? 15 * 3600000L : 9 * 3600000L;
        // The offset is moved by a day so the local date differs from the UTC date: at 10:00 UTC,
        // offset = 5h - 24h = -19h (local 15:00 the day before); at 14:00 UTC, offset = -5h + 24h
        // = +19h (local 09:00 the day after). It stays under a day, which fits an int.
        long offset = local - utcTime + (local > utcTime ? -day : day);
        TimeZone zone = TimeZone.getDefault();
        // Replaced before the formatter is built; the finally block restores it even if launch or
        // the wait fails.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "crossing"));
        try {
            // Created after setDefault, so it writes StartTime as wall time in the crossing zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // now + offset is local time; dropping its remainder of a day gives local midnight,
            // and subtracting offset turns it back into epoch time. At offset -19h and 10:00 UTC
            // this is 19:00 UTC the day before.
            long midnight = now + offset - (now + offset) % day - offset;
            String[] names = {"yesterday", "todayEarly", "todayLate", "tomorrow"};
            // Local times: 12:00 the day before, 01:00 and 23:00 today, and 12:00 tomorrow.
            long[] starts = {midnight - 12 * 3600000L, midnight + 3600000L, midnight + 23 * 3600000L, midnight + 36 * 3600000L};
            StringBuilder xml = new StringBuilder("<agentlist>");
            String item = "<item GroupID=\"%s\" GroupName=\"%s\" StartTime=\"%s\" AbleNew=\"0\" IsTest=\"0\"/>";
            for (int i = 0; i < names.length; i++) {
                xml.append(String.format(item, 3000 + i, names[i], format.format(new Date(starts[i]))));
            }
            // 32 agents share three start times, 2020-01-01 to 03 at 10:00, so the past group must
            // sort many equal keys.
            for (int i = 0; i < 32; i++) {
                xml.append(String.format(item, 4000 + i, "old" + i, "2020-01-0" + (1 + i % 3) + " 10:00:00"));
            }
            // The XML is closed inside the encode call, URL-encoded, and put in the data field of
            // a state 1 JSON object before launch.
            AppRun.write(new File(app.data, "agent/agentlist.json"), "{\"state\": 1, \"data\": \""
                    + URLEncoder.encode(xml.append("</agentlist>").toString(), "UTF-8") + "\"}", "UTF-8");
            AppRun.context().getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putString("user_protocol", "1").commit();
            app.serve().launch();
            assertTrue(agentsWait());
        } finally {
            TimeZone.setDefault(zone);
        }
        // Checked after the zone is restored; the groups were built during launch.
        assertEquals("todayLate", AgentList.getInstance().getArrayList(3).get(0).getName());
        assertEquals("todayEarly", AgentList.getInstance().getArrayList(4).get(0).getName());
        assertEquals("tomorrow", AgentList.getInstance().getArrayList(5).get(0).getName());
        List<Agent> old = AgentList.getInstance().getArrayList(6);
        // 32 old agents plus yesterday.
        assertEquals(33, old.size());
        assertEquals("yesterday", old.get(0).getName());
        // Each start time is at least the next one, so ties pass and the order is latest first.
        for (int i = 1; i < old.size(); i++) {
            assertTrue(old.get(i - 1).getStartTime().compareTo(old.get(i).getStartTime()) >= 0);
        }
    }

    /**
     * The favourite mark toggles, is listed on the left and kept in the writable folder; back from
     * the background, the chosen group's games and the favourite still show.
     */
    @Test
    public void favouriteTogglesAndIsKept() throws Exception {
        AppRun.context().getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putString("user_protocol", "1").commit();
        app.serve().launch();
        assertTrue(agentsWait());
        clickRow(list(R.id.ListViewCenter), 6);
        // Group 1 of this list holds the favourites.
        ExpandableListView left = (ExpandableListView) app.current().findViewById(R.id.ExpandableListViewServer);

        // Row 1 of the past group is 烈焰传奇, agent 2001.
        list(R.id.ListViewRight).getChildAt(1).findViewById(R.id.BtnAgentFavorite).performClick();
        app.run(100);
        assertEquals("已收藏", ((Button) list(R.id.ListViewRight).getChildAt(1).findViewById(R.id.BtnAgentFavorite)).getText());
        assertEquals(1, left.getExpandableListAdapter().getChildrenCount(1));
        assertEquals("烈焰传奇", left.getExpandableListAdapter().getChild(1, 0));
        assertTrue(AppRun.read(AppRun.files("user/FavoriteAgentList.xml"), "UTF-8").contains("GroupID=\"2001\""));

        // The same list reference is checked after the return.
        app.backgroundAndReturn();
        assertEquals(Arrays.asList("怀旧经典", "烈焰传奇"), rowTexts(list(R.id.ListViewRight), R.id.TvAgentName));
        assertEquals(1, left.getExpandableListAdapter().getChildrenCount(1));

        // A second click on the same row removes the favourite from the list, the left group and
        // the file.
        list(R.id.ListViewRight).getChildAt(1).findViewById(R.id.BtnAgentFavorite).performClick();
        app.run(100);
        assertEquals("收藏", ((Button) list(R.id.ListViewRight).getChildAt(1).findViewById(R.id.BtnAgentFavorite)).getText());
        assertEquals(0, left.getExpandableListAdapter().getChildrenCount(1));
        assertEquals(0, FavoriteAgentList.getInstance().getArrayList().size());
        assertTrue(!AppRun.read(AppRun.files("user/FavoriteAgentList.xml"), "UTF-8").contains("2001"));
    }

    /** Kept recent games and favourites show on the left; picking one loads that game's OEM list. */
    @Test
    public void recentAndFavouriteGamesArePickedFromTheLeft() throws Exception {
        AppRun.context().getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putString("user_protocol", "1").commit();
        // The GroupID goes into both the item and its OEMUrl, so the fetched URL shows which game
        // was picked.
        String item = "<item GroupID=\"%s\" GroupName=\"%s\" StartTime=\"2020-01-01 10:00:00\" "
                + "OEMUrl=\"http://127.0.0.1:18765/agent/%s/OemServerList.xml\" GameDesc=\"\" />";
        // Both files are written before launch so the app loads them at start.
        AppRun.write(AppRun.files("user/RecentLoginAgentList.xml"),
                "<root>" + String.format(item, "2004", "远征之路", "2004") + "</root>", "UTF-8");
        AppRun.write(AppRun.files("user/FavoriteAgentList.xml"),
                "<root>" + String.format(item, "2003", "全新篇章", "2003") + "</root>", "UTF-8");
        app.serve().launch();
        assertTrue(agentsWait());
        ExpandableListView left = (ExpandableListView) app.current().findViewById(R.id.ExpandableListViewServer);
        assertEquals("远征之路", left.getExpandableListAdapter().getChild(0, 0));
        assertEquals("全新篇章", left.getExpandableListAdapter().getChild(1, 0));

        // flat rows: 最近登录, 远征之路, 我的收藏, 全新篇章
        app.run(100);
        // Flat position 3 is the favourite's child row, 全新篇章, agent 2003.
        left.performItemClick(left.getChildAt(3), 3, 3);
        assertTrue(serversWait());
        assertTrue(urls.get(urls.size() - 1).contains("/agent/2003/OemServerList.xml"));
        app.current().findViewById(R.id.BtnBack).performClick();
        assertTrue(agentsWait());
        app.run(100);
        // Looked up again so the click goes to the list on the screen now shown.
        left = (ExpandableListView) app.current().findViewById(R.id.ExpandableListViewServer);
        // Flat position 1 is the recent game's row, 远征之路, agent 2004.
        left.performItemClick(left.getChildAt(1), 1, 1);
        assertTrue(serversWait());
        assertTrue(urls.get(urls.size() - 1).contains("/agent/2004/OemServerList.xml"));
    }
}
