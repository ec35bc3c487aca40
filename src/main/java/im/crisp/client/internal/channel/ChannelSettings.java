/*
 * Holds the ways a website can be reached; each Channel pairs a display name with a link string
 * and is Serializable, so a list of channels can be stored in fragment arguments.
 */
package im.crisp.client.internal.channel;

import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * Channels through which a website can be reached
 */
public final class ChannelSettings {

    public static final class Channel implements Serializable {

        @NonNull
        private final String name, link;

        public Channel(@NonNull String name, @NonNull String link) {
            this.name = name;
            this.link = link;
        }

        @NonNull
        public String getName() {
            return name;
        }

        @NonNull
        public String getLink() {
            return link;
        }
    }
}
