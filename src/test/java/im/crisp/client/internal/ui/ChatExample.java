/*
 * Drives ChatActivity through Robolectric's full setup with the real SessionManager singleton. It
 * then waits until either the settings are applied and the content is shown, or a
 * ConfirmationDialog has appeared. After that it prints every visible non-empty text, first from
 * the activity's window and then from each dialog's own window. It uses ChatTest.waitFor, so it
 * fails after about five seconds if neither outcome arrives.
 */
package im.crisp.client.internal.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import im.crisp.client.ChatActivity;
import im.crisp.client.internal.dialog.ConfirmationDialog;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.session.SessionManager;

/**
 * The host app's part: starts the chat, waits for the session (or the retry dialog when no chat
 * server answers), and prints the texts on screen. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {

    @Test
    public void run() throws Exception {
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)).setup();
        // Joined with the settings applied, or asked to retry:
        ChatTest.waitFor(() -> {
            SettingsEvent settings = SessionManager.getInstance().getSettings();
            FragmentManager fragments = chat.get().getSupportFragmentManager();
            // && binds tighter than ||, so this reads as (settings loaded, title equal to the
            // website name and content shown) or a ConfirmationDialog present; the null check
            // keeps getWebsiteName from running before the first settings arrive.
            return settings != null && settings.getWebsiteName().contentEquals(chat.get().getTitle())
                && fragments.findFragmentById(android.R.id.content).requireView().isShown()
                || fragments.getFragments().stream().anyMatch(fragment -> fragment instanceof ConfirmationDialog);
        });
        print(chat.get().getWindow().getDecorView());
        for (Fragment fragment : chat.get().getSupportFragmentManager().getFragments()) {
            // A dialog draws in its own window, outside the activity's decor view, so each dialog
            // is walked separately.
            if (fragment instanceof DialogFragment) print(((DialogFragment) fragment).requireDialog().getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // Pre-order walk: isShown is false when the view or any ancestor is not visible, so a
        // hidden subtree is skipped whole; only non-empty TextViews, buttons included, are
        // printed.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) System.out.println(((TextView) view).getText());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
