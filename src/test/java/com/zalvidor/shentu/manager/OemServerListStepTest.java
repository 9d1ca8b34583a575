package com.zalvidor.shentu.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.zalvidor.shentu.AppRun;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.OEMServerList;
import com.zalvidor.shentu.ui.dialog.CustomAlertDialog;
import com.zalvidor.shentu.ui.fragment.STServerListStyle1Fragment;
import com.zalvidor.shentu.ui.fragment.STServerListStyle2Fragment;
import com.zalvidor.shentu.util.DownloadUtil;
import com.zalvidor.shentu.util.RC4;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Request;

import org.junit.Test;

/** The OEM server list, fetched with its STFlag header, cached, and its picker style. */
public class OemServerListStepTest extends FlowBase {
    private static final String LIST = "shentu/OemServerList.xml";

    /** The cache under the group folder of the ClientVersion URL. */
    private static File cache() {
        return AppRun.files("shentu/OemServerList.xml");
    }

    /** The RC4 key the code holds. */
    private static String key() throws Exception {
        Field key = OEMServerList.class.getDeclaredField("key");
        key.setAccessible(true);
        return (String) key.get(null);
    }

    /** The served list in the YPK1 form: RC4 with the code's key, then Base64 in lines. */
    private static byte[] ypk1(byte[] plain) throws Exception {
        String body = Base64.encodeToString(RC4.RC4Base(plain, key()), Base64.DEFAULT);
        return ("YPK1" + body).getBytes(StandardCharsets.US_ASCII);
    }

    /** Keeps every request the app's download client sends. */
    private List<Request> recordRequests() throws Exception {
        List<Request> requests = new ArrayList<>();
        app.intercept(DownloadUtil.class, chain -> {
            synchronized (requests) {
                requests.add(chain.request());
            }
            return chain.proceed(chain.request());
        });
        return requests;
    }

    /**
     * The list is fetched with the STFlag header (the device line, RC4 with the code's key and
     * Base64), parsed, cached under the group folder, and groupstyle 1's picker opens.
     */
    @Test
    public void theListIsFetchedWithItsHeaderCachedAndItsPickerOpens() throws Exception {
        List<Request> requests = recordRequests();
        launch();
        assertTrue(app.pickerWaits());
        assertTrue(app.fragment() instanceof STServerListStyle1Fragment);
        assertArrayEquals(Files.readAllBytes(served(LIST).toPath()), Files.readAllBytes(cache().toPath()));
        assertEquals("10001", OEMServerList.getInstance().getMapInfo("qq"));
        assertFalse(GlobalStatus.isEncryptServerList);

        Request request;
        synchronized (requests) {
            request = requests.stream().filter(r -> r.url().encodedPath().equals("/" + LIST)).findFirst().get();
        }
        assertEquals("Mozilla/4.0.0", request.header("User-Agent"));
        String flag = new String(RC4.RC4Base(Base64.decode(request.header("STFlag"), Base64.DEFAULT), key()),
                StandardCharsets.UTF_8);
        String uuid = prefs().getString("st-uuid", null);
        assertTrue(flag, flag.matches(".*::::.*::\\Q" + uuid + "\\E::1\\d::Android.*-v00-0-0"
                + "::192\\.168\\.0\\.1-\\(\\),\\(\\),\\(\\)::[01]::[-.\\d]+::[-.\\d]+"));
    }

    /** A YPK1 list is read through RC4 and Base64; its groupstyle 2 opens the second picker. */
    @Test
    public void aYpk1ListIsDecryptedAndParsed() throws Exception {
        String plain = AppRun.read(served(LIST), "GB2312").replace("<groupstyle>1<", "<groupstyle>2<");
        byte[] body = ypk1(plain.getBytes("GB2312"));
        Files.write(served(LIST).toPath(), body);
        launch();
        assertTrue(app.pickerWaits());
        assertTrue(app.fragment() instanceof STServerListStyle2Fragment);
        assertTrue(GlobalStatus.isEncryptServerList);
        assertEquals(3, OEMServerList.getInstance().getServerGroups().size());
        assertEquals("10001", OEMServerList.getInstance().getMapInfo("qq"));
        assertArrayEquals(body, Files.readAllBytes(cache().toPath()));
    }

    /** Every URL fails: the cached list is read, with no alert, and the picker opens. */
    @Test
    public void allUrlsFailSoTheCachedListIsRead() throws Exception {
        String cached = AppRun.read(served(LIST), "GB2312").replace("<qq>10001<", "<qq>20002<");
        AppRun.write(cache(), cached, "GB2312");
        Files.delete(served(LIST).toPath());
        launch();
        assertTrue(app.pickerWaits());
        assertNull(AppRun.showing(CustomAlertDialog.class));
        assertEquals("20002", OEMServerList.getInstance().getMapInfo("qq"));
        assertEquals(cached, AppRun.read(cache(), "GB2312"));
    }

    /** Every URL fails without a cache: the retry alert; Cancel leaves the app, OK fetches again. */
    @Test
    public void noCacheGivesTheRetryAlertWhichExitsOrRetries() throws Exception {
        File list = served(LIST);
        byte[] body = Files.readAllBytes(list.toPath());
        Files.delete(list.toPath());
        launch();
        assertTrue(alert().startsWith("下载服务器列表失败, 错误码:13."));
        AppRun.answerAlert(false);
        assertTrue(app.until(() -> app.current() == null));

        app.close();
        app = new AppRun(tmp.newFolder());
        Files.delete(served(LIST).toPath());
        launch();
        assertTrue(alert().startsWith("下载服务器列表失败, 错误码:13."));
        Files.write(served(LIST).toPath(), body);
        AppRun.answerAlert(true);
        assertTrue(app.until(() -> app.pickerWaits()));
        assertTrue(app.fragment() instanceof STServerListStyle1Fragment);
        assertArrayEquals(body, Files.readAllBytes(cache().toPath()));
    }

    /** A list that does not parse, with no cache, ends in the empty-or-malformed alert. */
    @Test
    public void aListThatDoesNotParseWithoutCacheGivesTheFormatAlert() throws Exception {
        byte[] body = Files.readAllBytes(served(LIST).toPath());
        Files.write(served(LIST).toPath(), Arrays.copyOf(body, body.length / 2));
        launch();
        assertEquals("服务器列表为空或格式错误, 错误码: 14", alert());
        assertFalse(cache().exists());
    }
}
