/*
 * Reads the text field when send is tapped, hands the text to the session manager, then closes the
 * card through the same toggleFeedback(false) call that back uses.
 */
package im.crisp.client.internal.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.R;
import im.crisp.client.internal.session.SessionManager;

/**
 * Card sending a feedback text
 */
public final class FeedbackFragment extends ElevatedCardFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        EditText text = view.findViewById(R.id.crisp_feedback_text);
        view.findViewById(R.id.crisp_feedback_send).setOnClickListener(v -> {
            // An empty text still reaches sendFeedback, which skips it, and the card closes
            // anyway.
            SessionManager.getInstance().sendFeedback(text.getText().toString());
            onBack();
        });
        setupOverlayClick();
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.crisp_content_feedback;
    }

    @Override
    protected void onBack() {
        SessionManager.getInstance().toggleFeedback(false);
    }
}
