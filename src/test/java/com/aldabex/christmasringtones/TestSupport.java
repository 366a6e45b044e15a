/*
 * Helpers for the Robolectric tests. serveStubs starts a loopback HTTP server that answers from
 * files under stubs/server and counts each answered request in served. fetchRemoteData resets that
 * count, starts the app's fetch and waits through await for four answers, so the server must
 * already be running. Every helper idles the main looper before it reads or after it drives views,
 * so work posted by the network threads and by layout has run.
 */
package com.aldabex.christmasringtones;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import ringtones.RingtonePrefs;

/**
 * What the tests share: the stub data server, waiting for the network, and reading Home.
 */
final class TestSupport {
    /**
     * Counts requests the stub server has answered, 404s included; it is atomic because the
     * server's thread increments it while the test thread reads it.
     */
    private static final AtomicInteger served = new AtomicInteger();

    private TestSupport() {
    }

    /**
     * Serves stubs/server as the remote data host, on the port of the base_url setting.
     */
    static HttpServer serveStubs() throws IOException {
        // The port comes from the base_url string, so the app's requests reach this server. A URL
        // without an explicit port gives -1, and the InetSocketAddress below then throws.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // The request path is appended to the folder, relative to the working directory: GET
            // /Ringtones.json reads stubs/server/Ringtones.json.
            File file = new File("stubs/server" + exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
            // The count rises only after the exchange is closed, so a waiting test sees an answer
            // only once it has been fully sent.
            served.incrementAndGet();
        });
        // No executor is set, so the handler runs on the thread that start creates.
        server.start();
        return server;
    }

    /**
     * Stores the stub server's ringtone list as if it had been fetched before.
     */
    static void storeRemoteList(AdsApplication app) throws IOException {
        // The whole file is stored as a single UTF-8 string, with nothing parsed here.
        new RingtonePrefs(app).putString("ringtonesdata13", new String(Files.readAllBytes(new File("stubs/server/Ringtones.json").toPath()), "UTF-8"));
    }

    /**
     * Fetches the remote data from the stub server and lets all four answers arrive.
     */
    static void fetchRemoteData(AdsApplication app) throws InterruptedException {
        // Resetting first keeps requests from earlier fetches from counting toward the four.
        served.set(0);
        app.fetchRemoteConfig();
        await(() -> served.get() == 4);
        // The answers have been sent, but their results may still be on their way to the main
        // thread. These 25 rounds of 20 ms (about 0.5 s) let them be posted and run, whatever the
        // outcome.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs the main looper until done holds, while the network threads work (5 s at most).
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 250 rounds of 20 ms, about 5 s, and stops as soon as done holds.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // done is evaluated once more here, and the test fails with an AssertionError if it is
        // still false after the timeout.
        assertTrue(done.getAsBoolean());
    }

    static RecyclerView grid(Activity activity) {
        // Idling first applies pending layout and posted adapter updates before the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.recycler_view);
    }

    /**
     * The names that the activity's list shows, in order.
     */
    static List<String> names(Activity activity) {
        RecyclerView grid = grid(activity);
        List<String> names = new ArrayList<>();
        // Only attached child views are read, so items the grid has not laid out are missing from
        // the list.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.txt_name)).getText().toString());
        }
        return names;
    }

    /**
     * Taps the ringtone at position in Home's grid, on a device that plays any audio.
     */
    static void tap(Activity home, int position) {
        // Every data source gets a 1500 ms duration and no preparation delay, so ShadowMediaPlayer
        // accepts whatever the tap plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        // position indexes the attached children, the same order that names returns.
        grid(home).getChildAt(position).findViewById(R.id.card).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Menu menu(Activity activity) {
        // MenuBuilder is an in-memory menu, so the activity can fill it without a toolbar.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    static void search(Menu menu, String query) {
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery(query, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] asset(String path) throws IOException {
        // try-with-resources closes the asset stream even when reading fails.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return in.readAllBytes();
        }
    }
}
