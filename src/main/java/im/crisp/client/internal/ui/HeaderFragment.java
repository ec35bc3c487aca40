/*
 * Shows one TextView whose text is the chat or helpdesk title chosen by setMode, or the session
 * string set last; showSession brings that string back after a mode change replaced it.
 */
package im.crisp.client.internal.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import im.crisp.client.R;

/**
 * Header of the content screen: the current mode's title, or a chat session
 */
public final class HeaderFragment extends Fragment {

    public enum HeaderMode {
        CHAT,
        HELPDESK
    }

    /**
     * Kept only in this instance; showSession before any setSession passes null, which TextView
     * shows as empty text.
     */
    @Nullable
    private String session;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView title = new TextView(requireContext());
        title.setText(R.string.crisp_header_chat);
        return title;
    }

    /**
     * CHAT gets the chat title; every other mode gets the helpdesk title.
     */
    void setMode(@NonNull HeaderMode mode) {
        ((TextView) requireView()).setText(
            mode == HeaderMode.CHAT ? R.string.crisp_header_chat : R.string.crisp_header_helpdesk);
    }

    void setSession(@NonNull String session) {
        this.session = session;
        showSession();
    }

    /**
     * Shows the session set last.
     */
    void showSession() {
        ((TextView) requireView()).setText(session);
    }
}
