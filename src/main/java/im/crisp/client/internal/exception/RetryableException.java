package im.crisp.client.internal.exception;

import androidx.annotation.NonNull;

/**
 * A failure that the user may retry with the given action
 */
public final class RetryableException extends Exception {

    @NonNull
    private final Runnable retryAction;

    public RetryableException(@NonNull Throwable cause, @NonNull Runnable retryAction) {
        super(cause);
        this.retryAction = retryAction;
    }

    @NonNull
    public Runnable getRetryAction() {
        return retryAction;
    }
}
