/*
 * Helpdesk note data; the nested Text holds one fixed string, which the helpdesk screen shows when
 * a note text is opened.
 */
package im.crisp.client.internal.content;

import androidx.annotation.NonNull;

/**
 * Helpdesk note
 */
public class Note {

    /**
     * A helpdesk text
     */
    public static final class Text {

        @NonNull
        private final String text;

        public Text(@NonNull String text) {
            this.text = text;
        }

        @NonNull
        public String getText() {
            return text;
        }
    }
}
