/*
 * Runs the download IntentServices against the local content server and checks that each file they
 * write matches, byte for byte, what the server serves for that path. It also checks the toast
 * shown when a file cannot be written. Each test starts the server and prepares the device in
 * setUp, and stops the server in tearDown.
 */
package com.beldario.appid1467.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.beldario.appid1467.Device;
import com.beldario.appid1467.helper.Helper;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import contentserver.ContentServer;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadServicesTest {

    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = Device.startContentServer();
        Device.prepare();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fetches the expected bytes straight from the server. It then waits up to 10000 ms for the
     * file to reach the same length, because writing may end after handleIntent returns, and
     * finally compares the contents.
     */
    private void assertSameFile(String served, File written) throws Exception {
        byte[] expected = IOUtils.toByteArray(new URL(server.getAddress() + "/" + served));
        assertTrue(Device.runUntil(() -> written.isFile() && written.length() == expected.length, 10000));
        assertArrayEquals(expected, Files.readAllBytes(written.toPath()));
    }

    @Test
    public void eachServiceWritesItsFilesFromTheServer() throws Exception {
        File files = Device.app().getFilesDir();
        Robolectric.buildIntentService(ConfigService.class, new Intent()).create().handleIntent();
        assertSameFile("api/GetDetailsJ/1467.json", new File(files, "config2_1467.json"));
        // Deleting the config here means that finding it again after BinderService runs shows
        // BinderService wrote it itself.
        new File(files, "config2_1467.json").delete();

        Robolectric.buildIntentService(BinderService.class, new Intent()).create().handleIntent();
        assertSameFile("appsRelations/api/getList/module/35561/v/1/index.json", new File(files, "relations.json"));
        assertSameFile("api.php/getRelation.json", new File(files, "relations2.json"));
        assertSameFile("api/GetDetailsJ/1467.json", new File(files, "config2_1467.json"));

        // Three of these ids have pictures on the server and 999 does not.
        Intent pics = new Intent().putStringArrayListExtra("server_ids", new ArrayList<>(Arrays.asList("100", "101", "102", "999")));
        Robolectric.buildIntentService(DownloadPicsService.class, pics).create().handleIntent();
        File picDir = new File(new Helper(Device.app()).getMobotexFolder() + "pics/1467/");
        for (String id : new String[]{"100", "101", "102"}) {
            // Each served 204x204.jpg is saved as <id>.jpg in the app's pictures folder for 1467.
            assertSameFile("files/jsonsGuidePreview/1467/pics/" + id + "/204x204.jpg", new File(picDir, id + ".jpg"));
        }
        assertTrue(new File(picDir, ".nomedia").isFile());
        // The server has no picture 999: its error page is not kept as one
        assertFalse(new File(picDir, "999.jpg").exists());
    }

    @Test
    public void aFileThatCannotBeWrittenIsToldInAToast() {
        // A directory made at the config file's path stops the service from writing that file. The
        // toast appears asynchronously, which is why the test waits for it.
        assertTrue(new File(Device.app().getFilesDir(), "config2_1467.json").mkdirs());
        Robolectric.buildIntentService(ConfigService.class, new Intent()).create().handleIntent();
        assertTrue(Device.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals("Can't write to files directory", ShadowToast.getTextOfLatestToast());
    }
}
