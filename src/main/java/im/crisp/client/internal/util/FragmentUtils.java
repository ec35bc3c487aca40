package im.crisp.client.internal.util;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public final class FragmentUtils {

    /**
     * A fragment is available while it is added, not being removed, and has an activity.
     */
    public static boolean isAvailable(@NonNull Fragment fragment) {
        return fragment.isAdded() && !fragment.isRemoving() && fragment.getActivity() != null;
    }
}
