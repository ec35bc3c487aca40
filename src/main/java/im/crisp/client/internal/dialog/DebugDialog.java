/*
 * Builds an alert that names the session last joined, read from the session manager when the
 * dialog is created, or says that there is none.
 */
package im.crisp.client.internal.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.R;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.session.SessionManager;

/**
 * Shows the joined session, for debugging
 */
public final class DebugDialog extends DialogFragment {

    @NonNull
    public static DebugDialog newInstance() {
        return new DebugDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Read once at creation, so a session joined later does not change an open dialog; null
        // means no session:joined message has arrived and picks the no-session text.
        SessionJoinedEvent session = SessionManager.getInstance().getSession();
        return new AlertDialog.Builder(requireContext())
            .setMessage(session != null
                ? getString(R.string.crisp_debug_session, session.getSessionId())
                : getString(R.string.crisp_debug_no_session))
            .create();
    }
}
