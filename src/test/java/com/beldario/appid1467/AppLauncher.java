/*
 * Runs the app end to end inside Robolectric and prints each step. It starts the content server
 * and grants permissions, then opens SplashActivity with a MAIN intent, or a VIEW intent when a
 * link is given. After that it loops: it advances the main looper, runs every queued service,
 * opens every queued activity and completes every pending download. It stops once 30 rounds in a
 * row bring nothing new, then saves the window of the last activity it set up as a PNG.
 */
package com.beldario.appid1467;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.beldario.appid1467.activities.SplashActivity;

import java.io.FileOutputStream;
import java.io.IOException;

import contentserver.ContentServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not part of the test suite): launches the app from SplashActivity, with the
 * VIEW link given as -Dlink=..., against the local content server; runs the services and screens
 * it starts, in order, and completes its downloads as DownloadManager would; prints each step and
 * saves the last screen as a PNG (-Dpng=..., default target/last-screen.png).
 * Run: mvn -B -o test -Dtest=AppLauncher [-Dlink=geo:48.14,11.58]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    /**
     * The activity from the latest successful open; a screen whose setup throws leaves the
     * previous one here, and savePng draws this one.
     */
    private Activity screen;

    @Test
    public void start() throws IOException {
        // The server must be running before the first screen opens, because startContentServer
        // saves its address as the app's server_url preference.
        ContentServer server = Device.startContentServer();
        System.out.println("content server " + server.getAddress());
        Device.prepare();
        // Without -Dlink the default is empty, and then a plain MAIN intent starts the app.
        String link = System.getProperty("link", "");
        open(link.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)), SplashActivity.class);

        // quiet counts rounds in a row where nothing happened; any started service, opened screen
        // or completed download resets it to 0, so the run ends after 30 idle rounds of about 100
        // ms each.
        for (int quiet = 0; quiet < 30; ) {
            // The condition never holds, so each call always spends the full 100 ms running the
            // looper while background threads work.
            Device.runUntil(() -> false, 100);
            boolean moved = false;
            Intent next;
            // Services are drained before activities, so intents a service queues are picked up by
            // the activity loop in the same round.
            while ((next = shadowOf(Device.app()).getNextStartedService()) != null) {
                run(next);
                moved = true;
            }
            while ((next = shadowOf(Device.app()).getNextStartedActivity()) != null) {
                open(next, null);
                moved = true;
            }
            // Each completed download also broadcasts ACTION_DOWNLOAD_COMPLETE, and whatever the
            // app queues in response is handled in later rounds.
            for (String url : Device.completeDownloads()) {
                System.out.println("download  " + url);
                moved = true;
            }
            quiet = moved ? 0 : quiet + 1;
        }
        server.stop();
        savePng(System.getProperty("png", "target/last-screen.png"));
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, Class<?> type) {
        try {
            // An intent with no class and no component, such as an implicit VIEW, cannot be
            // launched here, so it is only logged.
            if (type == null && intent.getComponent() == null) {
                System.out.println("outside   " + intent.getAction() + " " + intent.getData());
                return;
            }
            if (type == null) {
                type = Class.forName(intent.getComponent().getClassName());
            }
            System.out.println("screen    " + type.getSimpleName() + " " + intent.getExtras());
            // setup() runs the whole lifecycle up to a visible, resumed screen, and only then is
            // screen replaced.
            screen = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
        } catch (RuntimeException | ClassNotFoundException e) {
            System.out.println("  failed: " + e);
        }
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) {
        if (intent.getComponent() == null) {
            System.out.println("outside   " + intent.getAction() + " " + intent.getPackage());
            return;
        }
        String name = intent.getComponent().getClassName();
        // For "a.b.UnZipService" this prints "UnZipService"; a name with no dot prints whole,
        // because lastIndexOf gives -1 and the substring starts at 0.
        System.out.println("service   " + name.substring(name.lastIndexOf('.') + 1) + " " + intent.getExtras());
        try {
            Class<?> type = Class.forName(name);
            // An IntentService handles its intent on this thread and is then destroyed; any other
            // service receives onStartCommand with flags 0 and startId 1 and stays created.
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1);
            }
        } catch (RuntimeException | ClassNotFoundException e) {
            System.out.println("  failed: " + e);
        }
    }

    private void savePng(String path) throws IOException {
        View view = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and createBitmap throws if either side
        // is 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("last screen " + screen.getClass().getSimpleName() + " saved to " + path);
    }
}
