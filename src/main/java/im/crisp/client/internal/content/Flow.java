package im.crisp.client.internal.content;

/**
 * Content carried by an SDK event that the UI does not handle.
 */
public final class Flow {
}
