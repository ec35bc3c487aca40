/*
 * Wraps one URI as a fixed media reference, used when media is selected and when a gallery lists
 * its files.
 */
package im.crisp.client.internal.media;

import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * A media file, by its uri
 */
public final class MediaFile {

    @NonNull
    private final Uri uri;

    public MediaFile(@NonNull Uri uri) {
        this.uri = uri;
    }

    @NonNull
    public Uri getUri() {
        return uri;
    }
}
