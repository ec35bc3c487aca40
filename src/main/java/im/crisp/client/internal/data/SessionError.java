package im.crisp.client.internal.data;

/**
 * Session error, told with its reason.
 */
public final class SessionError {

    public enum Reason {
    }
}
