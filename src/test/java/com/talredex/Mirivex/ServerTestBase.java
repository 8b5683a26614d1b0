package com.talredex.Mirivex;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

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
    public void startServer() throws IOException {
        data = Files.createTempDirectory("content");
        Path from = Paths.get("stubs/server/data/content");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to);
            }
        }
        server = new ContentServer(data, 8311);
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Replaces text in one of the server's data files. */
    protected void edit(String file, String from, String to) throws IOException {
        Path p = data.resolve(file);
        String s = new String(Files.readAllBytes(p), "UTF-8");
        assertTrue(from + " not in " + file, s.contains(from));
        Files.write(p, s.replace(from, to).getBytes("UTF-8"));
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

    /** Starts the group chat server stand-in on a copy of its data, with a fresh uploads folder. */
    @Before
    public void startChatServer() throws IOException {
        Path file = Files.createTempDirectory("groupchat").resolve("groupchat.json");
        Files.copy(Paths.get("stubs/server/data/groupchat/groupchat.json"), file);
        chat = new GroupChatServer(file, file.getParent().resolve("uploads"), 8312);
        chat.start();
    }

    @After
    public void stopChatServer() {
        if (chat != null) chat.stop();
    }

    /** FileProvider keeps its roots in a static map, which would still name an earlier test's folders. */
    @Before
    public void freshFileProvider() {
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                androidx.core.content.FileProvider.class, "sCache")).clear();
    }
}
