/*
 * Builds one tappable text row per channel from the arguments bundle; a tap starts a view intent
 * for that channel's link and then asks the session manager to dismiss the channels card, which
 * back also does. The list travels only in the arguments, so a recreated card rebuilds the same
 * rows.
 */
package im.crisp.client.internal.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import im.crisp.client.R;
import im.crisp.client.internal.channel.ChannelSettings;
import im.crisp.client.internal.session.SessionManager;

/**
 * Card listing the channels: a tap opens the channel's link
 */
public final class ChannelsFragment extends ElevatedCardFragment {

    private static final String ARG_CHANNELS = "channels";

    /**
     * Used by the fragment manager on recreation; the channels then come back from the saved
     * arguments.
     */
    public ChannelsFragment() {
    }

    ChannelsFragment(@NonNull List<ChannelSettings.Channel> channels) {
        Bundle arguments = new Bundle();
        // Copied into an ArrayList because List is not itself Serializable; each Channel is
        // Serializable, so the elements can be written too.
        arguments.putSerializable(ARG_CHANNELS, new ArrayList<>(channels));
        setArguments(arguments);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        LinearLayout list = view.findViewById(R.id.crisp_channels_list);
        for (ChannelSettings.Channel channel
            : (List<ChannelSettings.Channel>) requireArguments().getSerializable(ARG_CHANNELS)) {
            TextView row = new TextView(requireContext());
            row.setText(channel.getName());
            row.setOnClickListener(v -> {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(channel.getLink())));
                SessionManager.getInstance().dismissChannels();
            });
            list.addView(row);
        }
        setupOverlayClick();
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.crisp_content_channels;
    }

    @Override
    protected void onBack() {
        SessionManager.getInstance().dismissChannels();
    }
}
