/*
 * Builds an alert with a retry message and two buttons, forwarding a tap on retry to the
 * listener's onConfirm and a tap on cancel to its onCancel.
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
 * Asks whether to retry a failed action
 */
public final class ConfirmationDialog extends DialogFragment {

    public interface Listener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Set only through newInstance and kept as a field rather than in the arguments bundle, so it
     * lives only as long as this dialog instance.
     */
    private Listener listener;

    @NonNull
    public static ConfirmationDialog newInstance(@NonNull Listener listener) {
        ConfirmationDialog dialog = new ConfirmationDialog();
        dialog.listener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
            .setMessage(R.string.crisp_confirmation_message)
            .setPositiveButton(R.string.crisp_confirmation_retry, (dialog, which) -> listener.onConfirm())
            .setNegativeButton(R.string.crisp_confirmation_cancel, (dialog, which) -> listener.onCancel())
            .create();
    }
}
