package im.crisp.client;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.session.SessionManager;
import im.crisp.client.internal.ui.ContentFragment;

/**
 * Activity showing the chat: holds the content fragment and the session connection while started
 */
public final class ChatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new ContentFragment())
                .commit();
        }
        refreshContent();
    }

    @Override
    protected void onStart() {
        // Fragments start first, so the content fragment listens before the session joins.
        super.onStart();
        SessionManager.getInstance().connect(this);
    }

    @Override
    protected void onStop() {
        SessionManager.getInstance().disconnect();
        super.onStop();
    }

    /**
     * Applies the current settings in place: website name as title, theme colour on the action bar.
     */
    public void refreshContent() {
        SettingsEvent settings = SessionManager.getInstance().getSettings();
        ActionBar actionBar = getSupportActionBar();
        if (settings == null || actionBar == null) return;
        setTitle(settings.getWebsiteName());
        actionBar.setBackgroundDrawable(new ColorDrawable(settings.getThemeColor()));
    }
}
