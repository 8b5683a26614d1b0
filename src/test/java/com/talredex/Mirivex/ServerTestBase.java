package com.talredex.Mirivex;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.fendabex.pkard.service.PKardTokenService;

import stubs.content.ContentServer;
import stubs.groupchat.GroupChatServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the content server stand-in on a copy of its data, and drives the real screens. */
public abstract class ServerTestBase {
    protected Path data;
    protected ContentServer server;
    protected Mirivex splash;
    protected GroupChatServer chat;

    @Before
    public void startServer() throws Exception {
        // FileProvider keeps each authority's roots in a static cache: a new test has new folders.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // DataManager would keep an earlier test's settings (the PFT events chosen, for one).
        org.robolectric.util.ReflectionHelpers.setStaticField(com.mirivex.groupchat.mvp.DataManager.class, "instance", null);
        data = copyOf("content");
        server = new ContentServer(data, 8311);
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** A temporary copy of stubs/server/data/&lt;folder&gt;, a stand-in server's data. */
    protected static Path copyOf(String folder) throws IOException {
        Path copy = Files.createTempDirectory(folder);
        Path from = Paths.get("stubs/server/data", folder);
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = copy.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to);
            }
        }
        return copy;
    }

    /** Replaces text in a data file, which must hold it. */
    protected static void replaceIn(Path file, String from, String to) throws IOException {
        String s = new String(Files.readAllBytes(file), "UTF-8");
        assertTrue(from + " not in " + file, s.contains(from));
        Files.write(file, s.replace(from, to).getBytes("UTF-8"));
    }

    /** Replaces text in one of the server's data files. */
    protected void edit(String file, String from, String to) throws IOException {
        replaceIn(data.resolve(file), from, to);
    }

    /** Runs the main looper until the condition holds; the feeds arrive from worker threads. */
    protected static void waitFor(BooleanSupplier done) {
        // Sandboxed code's clock is Robolectric's, so the wait counts real parked slices.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1500);
            ShadowLooper.idleMainLooper();
            LockSupport.parkNanos(20_000_000L);
        }
    }

    /** Starts the launcher, storage and location allowed, until it starts a screen or shows a dialog. */
    protected Intent launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        splash = Robolectric.buildActivity(Mirivex.class).setup().get();
        return next();
    }

    /** Runs the splash until it starts a screen (returned) or shows a dialog (null). */
    protected Intent next() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null
                || latestDialog() != null && latestDialog().isShowing());
        return next[0];
    }

    /** Opens the screen an Intent names, as the system would. */
    protected static <T extends Activity> T open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog; its listener runs from the main looper. */
    protected static void press(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens a module's screen as the main screen does, through ActivityPicker. */
    protected static <T extends Activity> T openModule(int moduleId, String title) {
        return open(ActivityPicker.pickActivity(RuntimeEnvironment.getApplication(), moduleId, 9999, null, title, null));
    }

    /** Taps a list row, made by the list's adapter as it would be shown. */
    protected static void clickRow(android.widget.ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** Starts the group chat server stand-in on a copy of its data, with a fresh uploads folder. */
    @Before
    public void startChatServer() throws IOException {
        Path file = copyOf("groupchat").resolve("groupchat.json");
        chat = new GroupChatServer(file, file.getParent().resolve("uploads"), 8312);
        chat.start();
    }

    @After
    public void stopChatServer() {
        if (chat != null) chat.stop();
    }

    /** Installs the PKard app stand-in and lets the PKard SDK's bindService reach its service. */
    protected static PKardTokenService plugInPKard() {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.fendabex.pkard.service";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        PKardTokenService service = Robolectric.setupService(PKardTokenService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app.packageName, PKardTokenService.class.getName()), service.onBind(null));
        return service;
    }
}
