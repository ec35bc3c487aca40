package im.crisp.client;

import android.content.Context;

import androidx.annotation.NonNull;

import im.crisp.client.internal.session.SessionManager;

/**
 * Entry point of the chat SDK
 */
public final class Crisp {

    /**
     * Closes the session connection.
     */
    public static void closeChat(@NonNull Context context) {
        SessionManager.getInstance().disconnect();
    }
}
