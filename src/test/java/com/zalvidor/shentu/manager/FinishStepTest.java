/*
 * Checks what the launcher saves once the update ends and the game activity opens. One test drives
 * the picker as a player and reads back the start settings, the server list and the recent-server
 * file. The other serves the OEM list in YPK1 form (RC4 with the key read from OEMServerList, then
 * MIME Base64 after a "YPK1" prefix) and checks that ServerList.xml comes out in the same form.
 * Both rely on FlowBase to serve, launch and wait.
 */
package com.zalvidor.shentu.manager;

import static org.junit.Assert.assertTrue;

import android.widget.AdapterView;

import com.zalvidor.shentu.AppRun;
import com.zalvidor.shentu.R;
import com.zalvidor.shentu.db.OEMServerList;
import com.zalvidor.shentu.db.ServerList;
import com.zalvidor.shentu.util.RC4;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Scanner;

import org.junit.Test;

/** What the finished update saves before the game activity opens. */
public class FinishStepTest extends FlowBase {

    /**
     * Builds the row view from the adapter rather than taking a laid-out child, so the click works
     * whether or not the list has drawn that row, then runs the app's queue with app.run(0).
     */
    private void tapItem(int id, int position) throws Exception {
        AdapterView<?> list = (AdapterView<?>) app.current().findViewById(id);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        app.run(0);
    }

    /** The start settings, the server and its jump server, the contact values and the recent server are saved. */
    @Test
    public void startSettingsServerListAndRecentServerAreSaved() throws Exception {
        launch();
        assertTrue(app.until(() -> AppRun.showing(com.zalvidor.shentu.ui.dialog.UserProtocolDialog.class) != null));
        AppRun.showing(com.zalvidor.shentu.ui.dialog.UserProtocolDialog.class).findViewById(R.id.BtnAcceptUserProtocol).performClick();
        // Position 2 of the group list, then position 0 of its server list, is the pick whose
        // values the assertions below expect: server 301, named 麒麟, with resource type resource2.
        tapItem(R.id.LvCenter, 2);
        tapItem(R.id.LvRight, 0);
        app.current().findViewById(R.id.BtnStartGame).performClick();
        assertTrue(inGame());

        String start = AppRun.read(AppRun.files("res/Setting/GameStartSetting.xml"), "UTF-8");
        assertTrue(start, start.contains("name=\"m_ServerID\" value=\"301\"") && start.contains("name=\"m_ServerName\" value=\"麒麟\"")
                && start.contains("name=\"m_ResourceType\" value=\"resource2\""));
        String list = AppRun.read(AppRun.files("res/Setting/ServerList.xml"), "UTF-8");
        // Each server is saved as name|ip|port|id: the picked server 301 and the jump server 101,
        // along with the contact value m_QQ.
        assertTrue(list, list.contains("value=\"麒麟|127.0.0.1|9003|301\"") && list.contains("value=\"青龙|127.0.0.1|9001|101\"")
                && list.contains("name=\"m_QQ\" value=\"10001\""));
        String recent = AppRun.read(AppRun.files("user/RecentLoginServerList.xml"), "UTF-8");
        assertTrue(recent, recent.contains("ServerID=\"301\""));
    }

    /** An OEM list served as YPK1 parses, and ServerList.xml is then saved as YPK1 too. */
    @Test
    public void aYpk1OemListMakesAYpk1ServerList() throws Exception {
        // The key is a private static field, so it is read by reflection (get(null)) and never
        // copied into the test.
        Field key = OEMServerList.class.getDeclaredField("key");
        key.setAccessible(true);
        File oem = served("shentu/OemServerList.xml");
        byte[] rc4 = RC4.RC4Base(Files.readAllBytes(oem.toPath()), (String) key.get(null));
        // The MIME encoder breaks the Base64 into lines, which matches the served YPK1 form.
        Files.write(oem.toPath(), ("YPK1" + Base64.getMimeEncoder().encodeToString(rc4)).getBytes("UTF-8"));
        launch();
        startGame();
        assertTrue(inGame());

        File saved = AppRun.files("res/Setting/ServerList.xml");
        assertTrue(AppRun.read(saved, "UTF-8").startsWith("YPK1"));
        // The private decrypt is called on the singleton to read the saved file back; the "\A"
        // delimiter makes Scanner return the whole stream as one token.
        Method decrypt = ServerList.class.getDeclaredMethod("decrypt", File.class);
        decrypt.setAccessible(true);
        try (InputStream in = (InputStream) decrypt.invoke(ServerList.getInstance(), saved)) {
            String xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(xml, xml.contains("value=\"青龙|127.0.0.1|9001|101\""));
        }
    }
}
