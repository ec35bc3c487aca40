/*
 * Keeps one process-wide hub that forwards UI requests and server events to every registered
 * listener, and owns the socket connection to the chat server. connect drops any earlier
 * connection, then a worker thread opens a new socket, sends a session:join line and reads one
 * JSON object per line; receive turns session:joined and settings messages into events, stores
 * each as the latest value and tells the listeners. disconnect clears the socket field before
 * closing the socket, which is how that thread knows the resulting failure was expected and must
 * not be reported. The request methods only fan a call out and store nothing.
 */
package im.crisp.client.internal.session;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import im.crisp.client.R;
import im.crisp.client.internal.channel.ChannelSettings;
import im.crisp.client.internal.content.AutoMessage;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.content.Flow;
import im.crisp.client.internal.content.Note;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.SessionError;
import im.crisp.client.internal.exception.RetryableException;
import im.crisp.client.internal.media.MediaFile;
import im.crisp.client.internal.media.MediaGallery;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.upload.UploadRequest;

/**
 * SDK event hub and session connection: each event is told to every registered listener, on the
 * thread it happens on.
 */
public final class SessionManager {

    /**
     * Callbacks raised by receive and run come on the connection's worker thread, while those from
     * the request methods come on whatever thread made the request.
     */
    public interface Listener {
        void onConnected();
        void onSessionJoined(@NonNull SessionJoinedEvent event);
        void onMessageReceived(@NonNull ChatMessage chatMessage);
        void onMessageSent(@NonNull ChatMessage chatMessage);
        void onMessageUpdated(@NonNull ChatMessage chatMessage);
        void onMessageRemoved(@NonNull ChatMessage chatMessage);
        void onMessagePending(@NonNull ChatMessage chatMessage);
        void onMessageFailed(@NonNull ChatMessage chatMessage);
        void onMessageDelivered(@NonNull ChatMessage chatMessage);
        void onChatSessionRequested(@NonNull String session, @NonNull String website);
        void onGalleryDismissRequested();
        void onHelpdeskRequested();
        void onChatRequested();
        void onChatClosed();
        void onDisconnected();
        void onReconnecting();
        void onSessionLoaded();
        void onMessagesRead(@NonNull List<Long> messagesId);
        void onNoteTextOpened(@NonNull Note.Text text);
        void onNote(@NonNull Note note);
        void onAutoMessage(@NonNull AutoMessage autoMessage);
        void onFileContent(@NonNull FileContent file);
        void onFlow(@NonNull Flow flow);
        void onChannelsDismissRequested();
        void onSessionError(@NonNull SessionError.Reason errorReason);
        void onGalleryRequested(@NonNull MediaGallery request);
        void onMediaSelected(@NonNull MediaFile file);
        void onUploadRequested(@NonNull UploadRequest request);
        void onChannelsRequested(@NonNull List<ChannelSettings.Channel> channels);
        void onError(@NonNull Throwable error);
        void onMediaToggleRequested(boolean opened);
        void onFeedbackToggleRequested(boolean opened);
        void onSettingsUpdated(@NonNull SettingsEvent settings);
    }

    /**
     * Created when the class loads, so getInstance needs no locking and every caller shares the
     * same listeners, connection and stored events.
     */
    private static final SessionManager instance = new SessionManager();

    /**
     * Copy-on-write, so tell can iterate while a listener adds or removes listeners; such a change
     * applies from the next event, not the one being told.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The open connection (null once disconnected) and its writer, set once connected.
     */
    private volatile Socket socket;
    /**
     * disconnect nulls this before closing the socket; sendFeedback copies it into a local first,
     * so a concurrent disconnect cannot null it in the middle of the call.
     */
    private volatile PrintWriter writer;

    /**
     * The last joined session and settings, kept across disconnects so a recreated screen sees the
     * same theme.
     */
    private volatile SessionJoinedEvent session;
    /**
     * Volatile because receive writes these on the worker thread while the getters are read from
     * the UI.
     */
    private volatile SettingsEvent settings;

    @NonNull
    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * Registering the same listener twice keeps a single entry, so it still gets one call per
     * event; sameness follows the listener's equals.
     */
    public void addListener(@NonNull Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /**
     * Removing a listener that was never added changes nothing.
     */
    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Calls the listeners in registration order on the current thread; an exception from one stops
     * the loop and reaches the caller, so the later listeners miss that event.
     */
    private void tell(Consumer<Listener> event) {
        for (Listener listener : listeners) event.accept(listener);
    }

    /**
     * The request methods from here on only broadcast and keep nothing, so a listener registered
     * afterwards never sees an earlier request.
     */
    public void requestChatSession(@NonNull String session, @NonNull String website) {
        tell(listener -> listener.onChatSessionRequested(session, website));
    }

    public void requestHelpdesk() {
        tell(Listener::onHelpdeskRequested);
    }

    public void requestChat() {
        tell(Listener::onChatRequested);
    }

    public void openNoteText(@NonNull Note.Text text) {
        tell(listener -> listener.onNoteTextOpened(text));
    }

    public void closeChat() {
        tell(Listener::onChatClosed);
    }

    public void requestGallery(@NonNull MediaGallery gallery) {
        tell(listener -> listener.onGalleryRequested(gallery));
    }

    public void dismissGallery() {
        tell(Listener::onGalleryDismissRequested);
    }

    /**
     * The flag tells whether the media card should be open; the media card sends false when it
     * closes itself.
     */
    public void toggleMedia(boolean opened) {
        tell(listener -> listener.onMediaToggleRequested(opened));
    }

    public void selectMedia(@NonNull MediaFile file) {
        tell(listener -> listener.onMediaSelected(file));
    }

    public void requestUpload(@NonNull UploadRequest request) {
        tell(listener -> listener.onUploadRequested(request));
    }

    /**
     * The feedback card sends false after sending, or when it is backed out of.
     */
    public void toggleFeedback(boolean opened) {
        tell(listener -> listener.onFeedbackToggleRequested(opened));
    }

    public void requestChannels(@NonNull List<ChannelSettings.Channel> channels) {
        tell(listener -> listener.onChannelsRequested(channels));
    }

    /**
     * Sent by the channels card after a channel is opened, or on back.
     */
    public void dismissChannels() {
        tell(Listener::onChannelsDismissRequested);
    }

    /**
     * The last joined session, or null until a session:joined message has arrived in this process.
     */
    @Nullable
    public SessionJoinedEvent getSession() {
        return session;
    }

    @Nullable
    public SettingsEvent getSettings() {
        return settings;
    }

    /**
     * Connects to the chat server of the project's settings and joins a session, off the main
     * thread. A failed or lost connection is told as a RetryableException that connects again.
     */
    public synchronized void connect(@NonNull Context context) {
        // Closing first leaves at most one live socket; the old worker thread then fails, finds
        // socket no longer equal to its own connection and reports nothing.
        disconnect();
        Resources resources = context.getResources();
        String host = resources.getString(R.string.crisp_server_host);
        int port = resources.getInteger(R.integer.crisp_server_port);
        // The socket is created unconnected and stored before the thread starts, so the identity
        // check in run matches this attempt; a disconnect before connecting finishes closes it,
        // and the connect call then throws without a report.
        Socket connection = new Socket();
        socket = connection;
        // The retry lambda holds the application context rather than the activity, so a pending
        // retry does not keep the screen alive.
        Context appContext = context.getApplicationContext();
        // A new thread per attempt, since Android forbids socket I/O on the main thread.
        new Thread(() -> run(connection, host, port, appContext)).start();
    }

    /**
     * Closes the connection; this is not told as an error.
     */
    public synchronized void disconnect() {
        // The field is cleared before close, under the same lock as connect, so the check in run
        // sees a different value and stays silent about the exception the close causes; with no
        // connection this returns at once.
        Socket connection = socket;
        socket = null;
        writer = null;
        if (connection == null) return;
        try {
            // Closing makes the worker thread's blocked readLine throw.
            connection.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Runs on the worker thread for one connection attempt, until the stream ends or something
     * fails.
     */
    private void run(Socket connection, String host, int port, Context context) {
        try {
            connection.connect(new InetSocketAddress(host, port));
            // Auto-flush is on, so each println is sent at once as one line.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                connection.getOutputStream(), StandardCharsets.UTF_8), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(
                connection.getInputStream(), StandardCharsets.UTF_8));
            // Set only after both streams exist, so sendFeedback has nothing to write to until the
            // socket is connected.
            writer = out;
            // The join request goes first; replies then arrive one JSON object per line, for
            // example {"type":"settings","name":"Shop","color":"#3366FF"}.
            out.println(new JSONObject(Map.of("type", "session:join")));
            // readLine returns null when the server closes the stream; each line is handled fully,
            // under the lock, before the next one is read.
            for (String line; (line = in.readLine()) != null; ) receive(new JSONObject(line));
            // A clean end of stream is turned into an error, so it takes the same retry path as a
            // failure.
            throw new IOException("Connection closed by the server");
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // JSONException covers a malformed line or a missing key, and IllegalArgumentException
            // a colour that Color.parseColor rejects; only the current connection reports, and its
            // retry calls connect again with the application context.
            if (socket == connection) tell(listener -> listener.onError(
                new RetryableException(e, () -> connect(context))));
        }
    }

    /**
     * Synchronized with connect and disconnect, so a message is handled as a whole.
     */
    private synchronized void receive(JSONObject message) throws JSONException {
        // Types other than these two fall through and are ignored; a message with no type throws
        // JSONException, which ends the connection through run's catch.
        switch (message.getString("type")) {
            case "session:joined":
                // A missing session, options or feedback_disabled throws here, before session is
                // changed, so a partial event is never stored.
                SessionJoinedEvent joined = new SessionJoinedEvent(message.getString("session"),
                    new SessionJoinedEvent.Options(
                        message.getJSONObject("options").getBoolean("feedback_disabled")));
                // Stored before telling, so a listener that calls getSession during the event
                // already sees the new session.
                session = joined;
                tell(listener -> listener.onSessionJoined(joined));
                break;
            case "settings":
                SettingsEvent updated = new SettingsEvent(message.getString("name"),
                    Color.parseColor(message.getString("color")));
                settings = updated;
                tell(listener -> listener.onSettingsUpdated(updated));
                break;
        }
    }

    /**
     * Sends a feedback text off the main thread. An empty text, or one without a connection, is
     * not sent.
     */
    public void sendFeedback(@NonNull String text) {
        // Read once, so the null check and the write below use the same writer.
        PrintWriter out = writer;
        if (text.isEmpty() || out == null) return;
        // Written on its own thread, since a socket write may block; if the socket has closed,
        // PrintWriter swallows the IOException and only sets its error flag.
        new Thread(() -> out.println(new JSONObject(Map.of("type", "feedback", "text", text)))).start();
    }
}
