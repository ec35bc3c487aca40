/*
 * Base of the UI tests. Before each test it writes a fresh temporary properties file and starts
 * stubs/ChatServer.java on it in a separate java process, whose output lines a reader thread
 * queues into printed. Tests launch ChatActivity through Robolectric, change server properties
 * with set, and poll conditions with waitFor, which runs the main looper between checks. After
 * each test the activity, if still alive, is taken down and the server process is destroyed.
 */
package im.crisp.client.internal.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import im.crisp.client.ChatActivity;
import im.crisp.client.internal.session.SessionManager;

/**
 * Starts ChatActivity as a host app does, against the stand-in chat server of stubs/ run on its
 * own properties file.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTest {

    final Properties properties = new Properties();
    /** What the stand-in prints. */
    final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
    Path file;
    Process server;
    ActivityController<ChatActivity> controller;
    /**
     * The process-wide SessionManager.getInstance(), shared by every test and not reset between
     * them here.
     */
    final SessionManager sessionManager = SessionManager.getInstance();
    static final String HEADER = "im.crisp.client.header", CHAT = "im.crisp.client.chat",
        HELPDESK = "im.crisp.client.helpdesk";

    @Before
    public void setUp() throws Exception {
        file = Files.createTempFile("server", ".properties");
        properties.setProperty("port", "4242");
        properties.setProperty("name", "Test Shop");
        properties.setProperty("color", "#1565C0");
        properties.setProperty("feedback_disabled", "false");
        // The file must exist before the server starts, since the server reads its port from it at
        // startup.
        write();
        startServer();
    }

    @After
    public void stop() throws Exception {
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        stopServer();
    }

    void startServer() throws Exception {
        // Runs the test JDK's own java launcher on the source file directly; the path is relative,
        // so tests must run from the directory that holds stubs/.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/ChatServer.java", file.toString()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Keeps draining the pipe so the process never blocks on output; the loop ends at end of
        // stream once the process dies.
        new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) printed.add(line);
            } catch (IOException stopped) {
            }
        }).start();
        if (!printed.poll(30, TimeUnit.SECONDS).startsWith("Chat server on port")) fail("stand-in not started");
    }

    void stopServer() throws InterruptedException {
        // Waiting for exit keeps a later startServer on port 4242 from racing the old process.
        server.destroy();
        server.waitFor();
    }

    /** Sets a stand-in property; a running stand-in has read it on return. */
    void set(String key, String value) throws Exception {
        properties.setProperty(key, value);
        write();
        // The server only prints the notice when the loaded properties differ from its current
        // ones, so setting a value already in force would time out here; a stopped server simply
        // reads the new file on its next start.
        if (server.isAlive()) waitFor(() -> printed.remove("Properties reloaded"));
    }

    /** Writes the properties at once, so the stand-in never reads half a file. */
    private void write() throws IOException {
        Path next = Files.createTempFile("server", ".properties");
        try (Writer out = Files.newBufferedWriter(next)) {
            properties.store(out, null);
        }
        // store also writes a timestamp comment, which the server ignores because it compares
        // parsed properties; both temp files share the default directory, as the atomic move
        // needs.
        Files.move(next, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    ChatActivity launch() {
        controller = Robolectric.buildActivity(ChatActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)).setup();
        return controller.get();
    }

    ChatActivity joined() throws InterruptedException {
        launch();
        waitFor(this::shown);
        return controller.get();
    }

    boolean shown() {
        return content().requireView().getVisibility() == View.VISIBLE;
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds with a 20 ms sleep give about five seconds plus looper time; the condition is
        // checked right after each idle, so one that already holds returns without sleeping.
        for (int i = 0; i < 250; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static void idle() {
        // Runs the tasks queued on the main looper, so work posted from other threads is handled
        // before a condition is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    ContentFragment content() {
        return (ContentFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    Fragment child(String tag) {
        return content().getChildFragmentManager().findFragmentByTag(tag);
    }

    Fragment child(int placeholder) {
        return content().getChildFragmentManager().findFragmentById(placeholder);
    }

    /** The dialog shown under the shared tag; one removed into the back stack is not shown. */
    Fragment dialog() {
        Fragment dialog = controller.get().getSupportFragmentManager().findFragmentByTag("im.crisp.client.dialog");
        return dialog != null && dialog.isAdded() ? dialog : null;
    }
}
