/*
 * Opens the system content picker for any file type when the pick button is tapped, and reports a
 * chosen file to the session manager as a MediaFile; back closes the card through
 * toggleMedia(false).
 */
package im.crisp.client.internal.ui;

import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.R;
import im.crisp.client.internal.media.MediaFile;
import im.crisp.client.internal.session.SessionManager;

/**
 * Card picking a media file to send
 */
public final class MediaFragment extends ElevatedCardFragment {

    /**
     * Registered as a field initializer, because AndroidX requires result launchers to be
     * registered before the fragment is created.
     */
    private final ActivityResultLauncher<String> picker = registerForActivityResult(
        new ActivityResultContracts.GetContent(),
        uri -> {
            // A null URI means the picker was cancelled, and nothing is sent.
            if (uri != null) SessionManager.getInstance().selectMedia(new MediaFile(uri));
        }
    );

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.crisp_media_pick).setOnClickListener(v -> picker.launch("*/*"));
        setupOverlayClick();
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.crisp_content_media;
    }

    @Override
    protected void onBack() {
        SessionManager.getInstance().toggleMedia(false);
    }
}
