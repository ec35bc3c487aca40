package im.crisp.client.internal.data;

/**
 * Content carried by an SDK event that the UI does not handle.
 */
public final class ChatMessage {
}
