/*
 * Checks the splash screen under Robolectric: the harness is served and launched, the first
 * current activity must be the splash, and the config it reads must already give the local
 * client-version address. The test then waits for MainActivity and checks the timing and that the
 * splash has finished.
 */
package com.zalvidor.shentu.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalvidor.shentu.AppRun;
import com.zalvidor.shentu.db.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppRun app;

    @Before
    public void setUp() throws Exception {
        app = new AppRun(tmp.getRoot()).serve();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** The splash reads config.xml and after two seconds hands over to MainActivity and closes. */
    @Test
    public void splashOpensMainActivityAfterTwoSeconds() throws Exception {
        // Taken before launch, so the elapsed time checked at the end includes the whole splash
        // delay.
        long start = System.currentTimeMillis();
        Activity logo = app.launch().current();
        assertTrue(logo instanceof LogoActivity);
        assertEquals("http://127.0.0.1:18765/shentu/ClientVersion.xml", Config.getInstance().getClientVersionURL(0));

        assertTrue(app.until(() -> app.current() instanceof MainActivity));
        // At least 2000 ms must pass between launch and MainActivity; a splash that hands over
        // early fails here.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        // The splash must finish itself rather than stay beneath MainActivity.
        assertTrue(logo.isFinishing());
    }
}
