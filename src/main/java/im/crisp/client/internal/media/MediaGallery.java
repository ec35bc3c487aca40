/*
 * Holds the media files one gallery shows; the list is stored and returned as given, so every
 * holder shares that same list.
 */
package im.crisp.client.internal.media;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Media files shown together in a gallery
 */
public final class MediaGallery {

    @NonNull
    private final List<MediaFile> files;

    public MediaGallery(@NonNull List<MediaFile> files) {
        this.files = files;
    }

    @NonNull
    public List<MediaFile> getFiles() {
        return files;
    }
}
