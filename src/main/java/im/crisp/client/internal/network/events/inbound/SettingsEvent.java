/*
 * Holds the website name and theme colour parsed from a settings message; the chat screen uses
 * them for its title and action bar, and the theme helper falls back to a default colour until one
 * arrives.
 */
package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

/**
 * Website settings sent by the chat server
 */
public final class SettingsEvent {

    @NonNull
    private final String websiteName;

    /**
     * A packed ARGB int as returned by Color.parseColor, for example "#FF0000" becomes 0xFFFF0000.
     */
    @ColorInt
    private final int themeColor;

    public SettingsEvent(@NonNull String websiteName, @ColorInt int themeColor) {
        this.websiteName = websiteName;
        this.themeColor = themeColor;
    }

    @NonNull
    public String getWebsiteName() {
        return websiteName;
    }

    @ColorInt
    public int getThemeColor() {
        return themeColor;
    }
}
