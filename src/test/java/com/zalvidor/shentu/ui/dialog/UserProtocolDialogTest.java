/*
 * Tests the agreement dialog that the style-1 picker shows on a start with no stored acceptance.
 * Setup serves and launches the app, then waits until the fragment and the dialog are both
 * showing. One test accepts, then reopens the agreement from its row and finds it in its accepted
 * form. The other rejects, cancels the confirmation, then rejects again and confirms, and checks
 * that no activity is left and no acceptance is stored.
 */
package com.zalvidor.shentu.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import com.zalvidor.shentu.AppRun;
import com.zalvidor.shentu.R;
import com.zalvidor.shentu.ui.fragment.STServerListStyle1Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user agreement, which the style-1 picker shows on a first start. */
@RunWith(RobolectricTestRunner.class)
public class UserProtocolDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppRun app;

    @Before
    public void setUp() throws Exception {
        app = new AppRun(tmp.getRoot()).serve();
        app.launch();
        // Nothing is written to the preferences first, so this launch counts as a first start and
        // the agreement must appear on its own.
        assertTrue(app.until(() -> app.fragment() instanceof STServerListStyle1Fragment && AppRun.showing(UserProtocolDialog.class) != null));
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** Accepting is remembered: the agreement opened again from its row has no reject button. */
    @Test
    public void acceptingIsRememberedAndHidesReject() throws Exception {
        UserProtocolDialog dialog = AppRun.showing(UserProtocolDialog.class);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.BtnCloseProtocol).getVisibility());
        dialog.findViewById(R.id.BtnAcceptUserProtocol).performClick();
        app.run(100);
        assertNull(AppRun.showing(UserProtocolDialog.class));
        // Accepting stores "1" under user_protocol; the default "" makes a missing key fail the
        // check.
        assertEquals("1", AppRun.context().getSharedPreferences("Cocos2dxPrefsFile", 0).getString("user_protocol", ""));

        // Opens the agreement again from the picker's agreement row; since acceptance is now
        // stored, the reject button is hidden and the accept button reads as a plain confirm.
        app.current().findViewById(R.id.TvUserProtocol).performClick();
        app.run(100);
        dialog = AppRun.showing(UserProtocolDialog.class);
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.BtnCloseProtocol).getVisibility());
        assertEquals("确定", ((Button) dialog.findViewById(R.id.BtnAcceptUserProtocol)).getText().toString());
    }

    /** Rejecting asks to confirm: Cancel returns to the agreement, OK leaves the app. */
    @Test
    public void rejectingAsksThenLeavesTheApp() throws Exception {
        AppRun.showing(UserProtocolDialog.class).findViewById(R.id.BtnCloseProtocol).performClick();
        app.run(100);
        assertEquals("您确定要拒绝用户协议吗? 拒绝后将直接退出客户端, 无法进入游戏哦", AppRun.alertText());
        // false cancels the confirmation: the alert goes away, and the agreement stays up to be
        // answered again.
        AppRun.answerAlert(false);
        app.run(100);
        assertNull(AppRun.alertText());
        assertNotNull(AppRun.showing(UserProtocolDialog.class));

        AppRun.showing(UserProtocolDialog.class).findViewById(R.id.BtnCloseProtocol).performClick();
        app.run(100);
        // true confirms the rejection, after which current() gives null because no activity is
        // left.
        AppRun.answerAlert(true);
        app.run(100);
        assertNull(app.current());
        // With "0" as the default, this holds whether the key is unset or "0"; either way, "1" was
        // never stored.
        assertEquals("0", AppRun.context().getSharedPreferences("Cocos2dxPrefsFile", 0).getString("user_protocol", "0"));
    }
}
