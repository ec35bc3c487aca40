/*
 * Picks the colour for themed views: the colour from the last settings message the session manager
 * stored, or the app's default colour resource while none has arrived.
 */
package im.crisp.client.internal.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import im.crisp.client.R;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.session.SessionManager;

public final class ThemeUtils {

    /**
     * The theme colour of the current settings, else the default one.
     */
    public static int getThemeState(@NonNull Context context) {
        // Read once into a local, so a settings update on the worker thread cannot change the
        // value between the null check and its use.
        SettingsEvent settings = SessionManager.getInstance().getSettings();
        return settings != null
            ? settings.getThemeColor()
            : ContextCompat.getColor(context, R.color.crisp_theme_default);
    }
}
