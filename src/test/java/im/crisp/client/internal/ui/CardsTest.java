/*
 * Drives the chat screen through the session manager's broadcast calls and checks that the gallery
 * dialog and the media, feedback and channels cards open, respond to their controls and close.
 * Each card test opens a card by its placeholder, acts on it, then waits for the card fragment to
 * leave and advances the main looper by that card's delay before the container counts as hidden.
 * Helpers such as joined, child, waitFor, idle, content and printed are inherited from ChatTest.
 */
package im.crisp.client.internal.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;

import im.crisp.client.ChatActivity;
import im.crisp.client.R;
import im.crisp.client.internal.channel.ChannelSettings;
import im.crisp.client.internal.dialog.GalleryDialog;
import im.crisp.client.internal.media.MediaFile;
import im.crisp.client.internal.media.MediaGallery;

public class CardsTest extends ChatTest {

    /**
     * Two channels so row order can be checked: index 0 is Email, index 1 is Phone.
     */
    private final List<ChannelSettings.Channel> channels = List.of(
        new ChannelSettings.Channel("Email", "mailto:shop@example.com"),
        new ChannelSettings.Channel("Phone", "tel:123"));

    /**
     * A one-file gallery, used to open the gallery dialog.
     */
    private final MediaGallery gallery = new MediaGallery(List.of(new MediaFile(Uri.parse("file:///a.png"))));

    /**
     * Looks the placeholder up in the content fragment's view, so that fragment's view must
     * already exist.
     */
    private View container(int placeholder) {
        return content().requireView().findViewById(placeholder);
    }

    /** Waits for the card to leave, then for its container to hide after the theme's delay. */
    private void assertClosed(int placeholder, long delay) throws Exception {
        waitFor(() -> child(placeholder) == null);
        // Checked right after the fragment leaves, to show that hiding the container is delayed
        // rather than immediate.
        assertEquals(View.VISIBLE, container(placeholder).getVisibility());
        // idleFor advances Robolectric's main-looper clock by exactly the delay and runs the
        // posted hide; a shorter idle would leave the container VISIBLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
        assertEquals(View.GONE, container(placeholder).getVisibility());
    }

    /**
     * Returns only once the card fragment is attached and its container is visible, so callers can
     * use its view at once.
     */
    private Fragment opened(int placeholder, Runnable open) throws Exception {
        open.run();
        waitFor(() -> child(placeholder) != null && container(placeholder).getVisibility() == View.VISIBLE);
        return child(placeholder);
    }

    @Test
    public void galleryRequestedThenDismissed() throws Exception {
        joined();
        sessionManager.requestGallery(gallery);
        // The dialog is found by its fragment tag.
        waitFor(() -> child("im.crisp.client.gallery") instanceof GalleryDialog);
        Fragment shown = child("im.crisp.client.gallery");
        // A second request while the dialog is showing must not replace it: the same instance
        // stays under the tag, even though this gallery is empty.
        sessionManager.requestGallery(new MediaGallery(List.of()));
        idle();
        assertSame(shown, child("im.crisp.client.gallery"));
        sessionManager.dismissGallery();
        waitFor(() -> child("im.crisp.client.gallery") == null);
    }

    @Test
    public void pickedMediaClosesTheMediaCard() throws Exception {
        ChatActivity activity = joined();
        Fragment media = opened(R.id.crisp_fragment_media_placeholder, () -> sessionManager.toggleMedia(true));
        // The tap launches the GetContent contract, which Robolectric records as an activity
        // started for a result.
        media.requireView().findViewById(R.id.crisp_media_pick).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Returning a result with data delivers the URI to the picker callback; the test expects
        // the selection to close the card after 200 ms.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///b.png")));
        assertClosed(R.id.crisp_fragment_media_placeholder, 200);
    }

    @Test
    public void feedbackSentClosesTheFeedbackCard() throws Exception {
        joined();
        View card = opened(R.id.crisp_fragment_feedback_placeholder, () -> sessionManager.toggleFeedback(true)).requireView();
        ((EditText) card.findViewById(R.id.crisp_feedback_text)).setText("Great shop");
        card.findViewById(R.id.crisp_feedback_send).performClick();
        assertClosed(R.id.crisp_fragment_feedback_placeholder, 200);
        // sendFeedback writes on its own thread, so the printed output is polled rather than
        // checked at once.
        waitFor(() -> printed.contains("Feedback: Great shop"));
    }

    @Test
    public void channelsRequestedThenOneOpened() throws Exception {
        ChatActivity activity = joined();
        ViewGroup list = opened(R.id.crisp_fragment_channels_placeholder, () -> sessionManager.requestChannels(channels))
            .requireView().findViewById(R.id.crisp_channels_list);
        // Rows follow list order, so index 1 is Phone.
        assertEquals("Phone", ((TextView) list.getChildAt(1)).getText().toString());
        // Tapping Email should start a view intent for its mailto link and then dismiss the card.
        list.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("mailto:shop@example.com"), opened.getData());
        // The channels card hides after 150 ms, the media and feedback cards after 200.
        assertClosed(R.id.crisp_fragment_channels_placeholder, 150);
    }

    @Test
    public void cardsCloseOnBackAndOverlayTap() throws Exception {
        ChatActivity activity = joined();
        Runnable[] openers = {
            () -> sessionManager.requestChannels(channels),
            () -> sessionManager.toggleMedia(true),
            () -> sessionManager.toggleFeedback(true)};
        int[] placeholders = {R.id.crisp_fragment_channels_placeholder,
            R.id.crisp_fragment_media_placeholder, R.id.crisp_fragment_feedback_placeholder};
        // Delays line up by index with the placeholders: channels 150 ms, media and feedback 200
        // ms.
        long[] delays = {150, 200, 200};
        // Each card is closed twice: first with back, then, after reopening, with a tap on its
        // overlay.
        for (int i = 0; i < 3; i++) {
            opened(placeholders[i], openers[i]);
            // Back goes through the activity's dispatcher, as a real back press would.
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertClosed(placeholders[i], delays[i]);
            opened(placeholders[i], openers[i]).requireView().findViewById(R.id.crisp_card_overlay).performClick();
            assertClosed(placeholders[i], delays[i]);
        }
    }
}
