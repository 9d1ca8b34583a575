/*
 * Drives the contact dialog through the style-1 server picker. open() serves and launches the app,
 * waits for the picker, clicks its contact button and returns the dialog that is showing. The
 * first test checks the shown values, clipboard copies, the QQ chat intent and closing. The second
 * rewrites the OEM list before serving and checks the toasts for an empty website, an empty WeChat
 * and a non-numeric QQ. Setup stores an accepted agreement before any launch.
 */
package com.zalvidor.shentu.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.zalvidor.shentu.AppRun;
import com.zalvidor.shentu.R;
import com.zalvidor.shentu.ui.fragment.STServerListStyle1Fragment;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The contact dialog, opened from the style-1 picker's contact button. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCenterDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppRun app;

    @Before
    public void setUp() throws Exception {
        // serve() is left to open(), so the second test can edit the OEM list under app.data
        // before it is served.
        app = new AppRun(tmp.getRoot());
        // Writes the value that accepting the agreement stores (see UserProtocolDialogTest), so
        // this start is not a first start and the agreement dialog does not stand over the picker.
        AppRun.context().getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putString("user_protocol", "1").commit();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    private ServiceCenterDialog open() throws Exception {
        app.serve().launch();
        // The contact button is looked up on the current activity, so the test waits until the
        // style-1 fragment is shown and app.pickerWaits() holds.
        assertTrue(app.until(() -> app.fragment() instanceof STServerListStyle1Fragment && app.pickerWaits()));
        app.current().findViewById(R.id.BtnContact).performClick();
        // Gives the click 100 ms to show the dialog before showing() looks for it; showing() gives
        // null when no such dialog is up.
        app.run(100);
        return AppRun.showing(ServiceCenterDialog.class);
    }

    private String clip() {
        ClipboardManager cm = (ClipboardManager) AppRun.context().getSystemService(Context.CLIPBOARD_SERVICE);
        // Text of the first item of the clip last copied; this is only called after a copy button
        // was clicked.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private void click(ServiceCenterDialog dialog, int id) throws Exception {
        dialog.findViewById(id).performClick();
        app.run(100);
    }

    /** Shows the OEM list's values, copies the website and WeChat, opens a QQ chat, closes. */
    @Test
    public void copiesOpensQqChatAndCloses() throws Exception {
        ServiceCenterDialog dialog = open();
        assertNotNull(dialog);
        assertEquals("10001", ((TextView) dialog.findViewById(R.id.TextQQ)).getText().toString());
        assertEquals("shentu_kefu", ((TextView) dialog.findViewById(R.id.TextWechat)).getText().toString());

        click(dialog, R.id.BtnCopyWebsite);
        assertEquals("http://www.example.com/", clip());
        click(dialog, R.id.BtnCopyWx);
        assertEquals("shentu_kefu", clip());

        dialog.findViewById(R.id.BtnAddQQ).performClick();
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // The chat link carries the shown QQ value, 10001, as its uin.
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=10001", chat.getDataString());

        click(dialog, R.id.BtnCloseContactUs);
        assertNull(AppRun.showing(ServiceCenterDialog.class));
    }

    /** Empty website and WeChat values, and a QQ that is no number, are told instead. */
    @Test
    public void saysSoForEmptyOrNonNumericValues() throws Exception {
        File oem = new File(app.data, "shentu/OemServerList.xml");
        // The file is GB2312, so it is read and written back in that encoding. The QQ becomes a
        // word, WeChat becomes empty, and the mainurl node is removed entirely.
        AppRun.write(oem, AppRun.read(oem, "GB2312").replace("<qq>10001</qq>", "<qq>kefu</qq>")
                .replace("<wx>shentu_kefu</wx>", "<wx></wx>").replace("<mainurl>http://www.example.com/</mainurl>", ""), "GB2312");
        ServiceCenterDialog dialog = open();

        click(dialog, R.id.BtnCopyWebsite);
        assertEquals("网站地址为空", ShadowToast.getTextOfLatestToast());
        click(dialog, R.id.BtnCopyWx);
        assertEquals("没有微信公众号", ShadowToast.getTextOfLatestToast());
        click(dialog, R.id.BtnAddQQ);
        assertEquals("QQ格式不对", ShadowToast.getTextOfLatestToast());
        // A non-numeric QQ starts no chat, and none of the three refusals closes the dialog.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNotNull(AppRun.showing(ServiceCenterDialog.class));
    }
}
