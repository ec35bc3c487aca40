/*
 * Turns a gallery's files into their URIs and stores them in the argument bundle, then on creation
 * lays out one ImageView per URI in a vertical list inside an alert dialog. Only the arguments
 * carry data, so a dialog recreated from saved state shows the same images.
 */
package im.crisp.client.internal.dialog;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import im.crisp.client.internal.media.MediaFile;
import im.crisp.client.internal.media.MediaGallery;

/**
 * Shows the images of a media gallery
 */
public final class GalleryDialog extends DialogFragment {

    /**
     * Bundle key under which newInstance stores the URI list and onCreateDialog reads it back.
     */
    private static final String ARG_FILES = "files";

    @NonNull
    public static GalleryDialog newInstance(@NonNull MediaGallery gallery) {
        // Only the URIs are kept, because Uri is Parcelable and fits in a Bundle while MediaFile
        // is not.
        ArrayList<Uri> files = new ArrayList<>();
        for (MediaFile file : gallery.getFiles()) files.add(file.getUri());
        Bundle arguments = new Bundle();
        arguments.putParcelableArrayList(ARG_FILES, files);
        GalleryDialog dialog = new GalleryDialog();
        dialog.setArguments(arguments);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LinearLayout images = new LinearLayout(requireContext());
        images.setOrientation(LinearLayout.VERTICAL);
        // Images appear in gallery order; an empty gallery gives an empty layout and a dialog with
        // no images.
        for (Uri file : requireArguments().<Uri>getParcelableArrayList(ARG_FILES)) {
            ImageView image = new ImageView(requireContext());
            image.setImageURI(file);
            images.addView(image);
        }
        return new AlertDialog.Builder(requireContext()).setView(images).create();
    }
}
