/*
 * Checks how ContentFragment switches between its chat and helpdesk children after a session
 * joins, driven by SessionManager requests or a direct showChatState call. Each child's root view
 * is a TextView, so the header, chat and helpdesk texts show which mode and data are displayed:
 * plain chat mode, the helpdesk, an opened note, or a loaded chat session with its website and id.
 */
package im.crisp.client.internal.ui;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;

import im.crisp.client.internal.content.Note;

public class ScreensTest extends ChatTest {

    private String text(String tag) {
        // Casts the tagged child's root view to TextView; a missing child or another view type
        // throws.
        return ((TextView) child(tag).requireView()).getText().toString();
    }

    @Test
    public void helpdeskRequested() throws Exception {
        joined();
        sessionManager.requestHelpdesk();
        waitFor(() -> child(HELPDESK).isVisible());
        assertTrue(child(CHAT).isHidden());
        assertEquals("Search our helpdesk", text(HELPDESK));
        assertEquals("Helpdesk", text(HEADER));
    }

    @Test
    public void chatRequested() throws Exception {
        joined();
        sessionManager.requestChatSession("session_9", "shop.example");
        sessionManager.requestHelpdesk();
        idle();
        // requestChat after a loaded session still shows the plain chat texts, unlike
        // showChatState(false) further down, which brings the session back.
        sessionManager.requestChat();
        waitFor(() -> child(CHAT).isVisible());
        assertTrue(child(HELPDESK).isHidden());
        assertEquals("How can we help?", text(CHAT));
        assertEquals("Chat", text(HEADER));
    }

    @Test
    public void helpdeskTextOpened() throws Exception {
        joined();
        sessionManager.openNoteText(new Note.Text("How to pay"));
        waitFor(() -> child(HELPDESK).isVisible());
        assertEquals("How to pay", text(HELPDESK));
    }

    @Test
    public void chatSessionRequested() throws Exception {
        joined();
        sessionManager.requestHelpdesk();
        idle();
        sessionManager.requestChatSession("session_9", "shop.example");
        waitFor(() -> child(CHAT).isVisible());
        assertEquals("shop.example", text(CHAT));
        assertEquals("session_9", text(HEADER));
    }

    @Test
    public void chatStateRestoresTheLoadedSessionElseChatMode() throws Exception {
        joined();
        sessionManager.requestHelpdesk();
        idle();
        content().showChatState(false);
        idle();
        assertEquals("Chat", text(HEADER));
        assertEquals("How can we help?", text(CHAT));

        sessionManager.requestChatSession("session_9", "shop.example");
        idle();
        sessionManager.requestHelpdesk();
        idle();
        // With no session loaded the first call gave chat mode; now the session requested above
        // comes back, even after the helpdesk was shown.
        content().showChatState(false);
        idle();
        assertEquals("shop.example", text(CHAT));
        assertEquals("session_9", text(HEADER));
    }
}
