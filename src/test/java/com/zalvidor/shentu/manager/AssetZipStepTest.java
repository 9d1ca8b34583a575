/*
 * Launches once and checks that the picker waits, that files from both zips exist in the writable
 * folder and that both unzip flags read "1". It then deletes one unpacked file, restarts on a new
 * AppRun and checks the file stays missing, so the flags stop a second unpack.
 */
package com.zalvidor.shentu.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvidor.shentu.AppRun;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The bundled res.zip and downres.zip. */
public class AssetZipStepTest extends FlowBase {

    /** The first start unpacks both into the writable folder; a later start does not again. */
    @Test
    public void firstStartUnpacksTheBundledZipsOnce() throws Exception {
        launch();
        assertTrue(app.pickerWaits());
        File setting = AppRun.files("res/Setting/BaseSetting.xml");
        assertTrue(setting.exists());
        assertTrue(AppRun.files("res/resource2/Loading.txt").exists());
        assertEquals("1", prefs().getString("res_unzip", null));
        assertEquals("1", prefs().getString("downres_unzip", null));

        Files.delete(setting.toPath());
        app.close();
        // close() first frees the server and port lock; the app's files and preferences survive
        // into the new run.
        app = new AppRun(tmp.newFolder());
        launch();
        assertTrue(app.pickerWaits());
        assertFalse(setting.exists());
    }
}
