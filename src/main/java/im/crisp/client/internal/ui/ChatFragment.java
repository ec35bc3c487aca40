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
 * Chat screen: the default chat, or a loaded website's session
 */
public final class ChatFragment extends Fragment {

    /**
     * Kept only in this instance, not in saved state, so it is lost when the fragment is
     * recreated.
     */
    @Nullable
    private String website;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView chat = new TextView(requireContext());
        chat.setText(R.string.crisp_chat_default);
        return chat;
    }

    /**
     * Each of these methods goes through requireView, so it may only be called while the view
     * exists.
     */
    void showDefault() {
        ((TextView) requireView()).setText(R.string.crisp_chat_default);
    }

    void loadSession(@NonNull String website) {
        this.website = website;
        restoreSession();
    }

    /**
     * Shows the website loaded last; false when none was loaded.
     */
    boolean restoreSession() {
        if (website == null) return false;
        ((TextView) requireView()).setText(website);
        return true;
    }
}
