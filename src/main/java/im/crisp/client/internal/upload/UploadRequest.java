package im.crisp.client.internal.upload;

/**
 * Content carried by an SDK event that the UI does not handle.
 */
public final class UploadRequest {
}
