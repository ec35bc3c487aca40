/*
 * Shows one TextView with the default helpdesk text until open replaces it with a note's text;
 * showDefault puts the default back. No note is remembered, so showing one again needs the note
 * again.
 */
package im.crisp.client.internal.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import im.crisp.client.R;
import im.crisp.client.internal.content.Note;

/**
 * Helpdesk screen: the default helpdesk text, or an opened one
 */
public final class HelpdeskFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView helpdesk = new TextView(requireContext());
        helpdesk.setText(R.string.crisp_helpdesk_default);
        return helpdesk;
    }

    void showDefault() {
        ((TextView) requireView()).setText(R.string.crisp_helpdesk_default);
    }

    /**
     * Only valid while the view exists, since requireView throws otherwise.
     */
    void open(@NonNull Note.Text text) {
        ((TextView) requireView()).setText(text.getText());
    }
}
