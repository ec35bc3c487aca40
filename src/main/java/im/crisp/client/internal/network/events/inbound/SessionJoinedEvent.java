/*
 * Carries the session id and options parsed from a session:joined message; the session manager
 * stores the last one so that dialogs can read the id later.
 */
package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;

/**
 * Sent by the chat server once the session is joined
 */
public final class SessionJoinedEvent {

    @NonNull
    private final String sessionId;

    @NonNull
    private final Options options;

    public SessionJoinedEvent(@NonNull String sessionId, @NonNull Options options) {
        this.sessionId = sessionId;
        this.options = options;
    }

    @NonNull
    public String getSessionId() {
        return sessionId;
    }

    @NonNull
    public Options getOptions() {
        return options;
    }

    /**
     * Session options
     */
    public static final class Options {

        /**
         * Parsed from the feedback_disabled flag inside the message's options object.
         */
        private final boolean feedbackDisabled;

        public Options(boolean feedbackDisabled) {
            this.feedbackDisabled = feedbackDisabled;
        }

        public boolean isFeedbackDisabled() {
            return feedbackDisabled;
        }
    }
}
