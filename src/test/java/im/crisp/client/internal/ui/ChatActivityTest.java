/*
 * Checks ChatActivity end to end against the ChatServer process that ChatTest starts for each
 * test. It covers the state before and after a session joins, how changed server settings reach
 * the activity, and how a failed connection or a closed chat ends. Tests that hold the shared
 * SessionManager's monitor while launching inspect the pre-join state, then release it and wait
 * for the joined one.
 */
package im.crisp.client.internal.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;

import java.lang.reflect.Field;

import im.crisp.client.ChatActivity;
import im.crisp.client.R;
import im.crisp.client.internal.dialog.ConfirmationDialog;
import im.crisp.client.internal.dialog.DebugDialog;
import im.crisp.client.internal.dialog.OptionsDialog;
import im.crisp.client.internal.session.SessionManager;

public class ChatActivityTest extends ChatTest {

    @Test
    public void opensTheChatScreenUntilTheSessionJoins() throws Exception {
        // Holding the session manager keeps the joined session from being handled yet.
        synchronized (sessionManager) {
            launch();
            assertTrue(child(HEADER) instanceof HeaderFragment);
            assertTrue(child(CHAT).isVisible());
            assertTrue(child(HELPDESK).isHidden());
            // Before the join the debug button is gone, the options dialog is up and the content
            // view is INVISIBLE, which is why shown() waits for VISIBLE.
            assertEquals(View.GONE, controller.get().findViewById(R.id.crisp_fab_debug).getVisibility());
            assertTrue(dialog() instanceof OptionsDialog);
            assertEquals(View.INVISIBLE, content().requireView().getVisibility());
        }
        waitFor(this::shown);
        assertNull(dialog());
    }

    @Test
    public void joinedSessionRemovesDisabledFeedback() throws Exception {
        set("feedback_disabled", "true");
        synchronized (sessionManager) {
            launch();
            // Turning feedback on while the join is held back adds the placeholder; the join,
            // whose options say feedback is disabled, must then remove it.
            sessionManager.toggleFeedback(true);
            idle();
            assertNotNull(child(R.id.crisp_fragment_feedback_placeholder));
        }
        waitFor(() -> child(R.id.crisp_fragment_feedback_placeholder) == null);
    }

    @Test
    public void debugButtonShowsTheSession() throws Exception {
        ChatActivity activity = joined();
        activity.findViewById(R.id.crisp_fab_debug).performClick();
        idle();
        DialogFragment debug = (DialogFragment) activity.getSupportFragmentManager().getFragments().stream()
            .filter(fragment -> fragment instanceof DebugDialog).findFirst().get();
        TextView message = debug.requireDialog().findViewById(android.R.id.message);
        // The server numbers sessions from 1 in each process and every test starts its own, so
        // this reads "Session: session_1"; the id is taken from SessionManager, not assumed.
        assertEquals("Session: " + sessionManager.getSession().getSessionId(), message.getText().toString());
    }

    @Test
    public void sameThemeRefreshesInPlace() throws Exception {
        ChatActivity activity = joined();
        set("name", "Renamed Shop");
        waitFor(() -> "Renamed Shop".contentEquals(activity.getTitle()));
        // A new name alone retitles the activity in place: the controller must still hold the same
        // instance, not a new one.
        assertSame(activity, controller.get());
    }

    @Test
    public void changedThemeRecreates() throws Exception {
        ChatActivity activity = joined();
        set("color", "#C62828");
        waitFor(activity::isDestroyed);
        // The recreated activity joins again; the next tests start from the first theme.
        ChatActivity recreated = controller.get();
        waitFor(this::shown);
        set("color", "#1565C0");
        waitFor(recreated::isDestroyed);
        waitFor(this::shown);
    }

    @Test
    public void failedConnectionAsksToRetryOrCancel() throws Exception {
        stopServer();
        ChatActivity activity = launch();
        waitFor(() -> dialog() instanceof ConfirmationDialog);
        startServer();
        // The server is back before the positive button is pressed, so that retry joins.
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(this::shown);
        // Losing the server while joined brings the dialog back; its negative button must finish
        // the activity.
        stopServer();
        waitFor(() -> dialog() instanceof ConfirmationDialog);
        button(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Gets a DialogInterface.BUTTON_* button from the appcompat AlertDialog inside the current
     * DialogFragment; with no dialog shown this throws rather than returning null.
     */
    private View button(int which) {
        return ((AlertDialog) ((DialogFragment) dialog()).requireDialog()).getButton(which);
    }

    @Test
    public void otherErrorsShowNothing() throws Exception {
        joined();
        // Reads ContentFragment's private eventListener by reflection and passes it an error that
        // is not a connection failure, which must leave no dialog.
        Field listener = ContentFragment.class.getDeclaredField("eventListener");
        listener.setAccessible(true);
        ((SessionManager.Listener) listener.get(content())).onError(new IllegalStateException());
        idle();
        assertNull(dialog());
    }

    @Test
    public void closedChatDisconnectsAndFinishes() throws Exception {
        ChatActivity activity = joined();
        sessionManager.closeChat();
        // The activity is already finishing when closeChat returns, before any looper run; the
        // server prints "Client left" when the socket's input ends, and contains leaves the line
        // in printed.
        assertTrue(activity.isFinishing());
        waitFor(() -> printed.contains("Client left"));
    }
}
