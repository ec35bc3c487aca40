/*
 * Builds a plain alert holding only a fixed options message; it has no buttons and no listener, so
 * nothing is reported back when it closes.
 */
package im.crisp.client.internal.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.R;

/**
 * Shown while the session is being joined
 */
public final class OptionsDialog extends DialogFragment {

    @NonNull
    public static OptionsDialog newInstance() {
        return new OptionsDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
            .setMessage(R.string.crisp_options_message)
            .create();
    }
}
