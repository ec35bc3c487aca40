/*
 * Hosts the SDK's main screen: a header, plus helpdesk and chat child fragments that share one
 * content slot, and channels, media and feedback overlays in their own containers. SessionManager
 * events arrive through eventListener, which is registered only between onStart and onStop. Most
 * handlers return early when the fragment is unavailable, then move to the main thread before
 * touching fragments. Switching screens hides one tagged fragment and shows the other in a single
 * transaction, then updates the header once that commits. Overlay containers are shown on commit
 * and hidden after a delay read from the theme, and confirmation and options dialogs share one tag
 * so each new dialog replaces the previous one.
 */
package im.crisp.client.internal.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import im.crisp.client.ChatActivity;
import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.channel.ChannelSettings;
import im.crisp.client.internal.content.AutoMessage;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.content.Flow;
import im.crisp.client.internal.content.Note;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.SessionError;
import im.crisp.client.internal.dialog.ConfirmationDialog;
import im.crisp.client.internal.dialog.DebugDialog;
import im.crisp.client.internal.dialog.GalleryDialog;
import im.crisp.client.internal.dialog.OptionsDialog;
import im.crisp.client.internal.exception.RetryableException;
import im.crisp.client.internal.media.MediaFile;
import im.crisp.client.internal.media.MediaGallery;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.session.SessionManager;
import im.crisp.client.internal.upload.UploadRequest;
import im.crisp.client.internal.util.FragmentUtils;
import im.crisp.client.internal.util.ThemeUtils;
import im.crisp.client.internal.util.ThreadUtils;

import java.util.List;

/**
 * UI fragment displaying current SDK content: Helpdesk and Chat screens
 */
public final class ContentFragment extends Fragment {

    /**
     * TAG_DIALOG names a single slot in the parent fragment manager that is shared by the options
     * and confirmation dialogs. TAG_GALLERY is looked up in the child manager instead.
     */
    private static final String TAG_HEADER = "im.crisp.client.header",
        TAG_CHAT = "im.crisp.client.chat",
        TAG_HELPDESK = "im.crisp.client.helpdesk",
        TAG_GALLERY = "im.crisp.client.gallery",
        TAG_DIALOG = "im.crisp.client.dialog";

    /**
     * Container visibility is managed apart from the child fragment inside it, so after a removal
     * the container stays visible until its delayed hide runs.
     */
    private FrameLayout channelsContainer;

    private FrameLayout mediaContainer;

    private FrameLayout feedbackContainer;

    /**
     * Theme state captured on first view creation, used to detect theme changes.
     */
    private int themeState = 0;

    /**
     * Event listeners for the current fragment.
     */
    private final SessionManager.Listener eventListener = new SessionManager.Listener() {
        @Override public void onConnected() {}

        // Runs once the session is joined: it dismisses the options dialog shown at view creation
        // and makes the root view visible.
        @Override public void onSessionJoined(@NonNull SessionJoinedEvent event) {
            if (!FragmentUtils.isAvailable(ContentFragment.this)) return;
            ThreadUtils.runOnMainThread(() -> {
                View view = getView();
                if (view != null) {
                    dismissDialog();
                    view.setVisibility(View.VISIBLE);
                }
                // Runs even when the view is null, so disabled feedback is still removed from the
                // child manager.
                if (event.getOptions().isFeedbackDisabled()) hideFeedback();
            });
        }

        @Override public void onMessageReceived(@NonNull ChatMessage chatMessage) {
            // Unhandled
        }

        @Override public void onMessageSent(@NonNull ChatMessage chatMessage) {
            // Unhandled
        }

        @Override public void onMessageUpdated(@NonNull ChatMessage chatMessage) {
            // Unhandled
        }

        @Override public void onMessageRemoved(@NonNull ChatMessage chatMessage) {
            // Unhandled
        }

        @Override public void onMessagePending(@NonNull ChatMessage chatMessage) {
            // Unhandled
        }

        @Override public void onMessageFailed(@NonNull ChatMessage chatMessage) {
            // Unhandled
        }

        @Override public void onMessageDelivered(@NonNull ChatMessage chatMessage) {
            // Unhandled
        }

        // A specific session is loaded without animation, which routes applyChatState into its
        // loadSession branch.
        @Override public void onChatSessionRequested(@NonNull String session, @NonNull String website) {
            if (!FragmentUtils.isAvailable(ContentFragment.this)) return;
            ThreadUtils.runOnMainThread(() -> showChatSession(session, website));
        }

        @Override public void onGalleryDismissRequested() {
            // No availability check is made here, because closeGallery performs its own.
            ThreadUtils.runOnMainThread(ContentFragment.this::closeGallery);
        }

        @Override public void onHelpdeskRequested() {
            if (!FragmentUtils.isAvailable(ContentFragment.this)) return;
            ThreadUtils.runOnMainThread(() -> showHelpdeskState(true));
        }

        @Override public void onChatRequested() {
            if (!FragmentUtils.isAvailable(ContentFragment.this)) return;
            ThreadUtils.runOnMainThread(() -> showChatState(true));
        }

        // Runs on the calling thread. It acts only when hosted in ChatActivity, where it closes
        // the chat through Crisp and then finishes the activity.
        @Override public void onChatClosed() {
            Activity parentActivity = getActivity();
            if (parentActivity instanceof ChatActivity) {
                Crisp.closeChat(parentActivity);
                parentActivity.finish();
            }
        }

        @Override public void onDisconnected() {}

        @Override public void onReconnecting() {}

        @Override public void onSessionLoaded() {}

        @Override public void onMessagesRead(@NonNull List<Long> messagesId) {
            // Unhandled
        }

        @Override public void onNoteTextOpened(@NonNull Note.Text text) {
            if (!FragmentUtils.isAvailable(ContentFragment.this)) return;
            ThreadUtils.runOnMainThread(() -> showHelpdeskMessage(text));
        }

        @Override public void onNote(@NonNull Note note) {
            // Unhandled
        }

        @Override public void onAutoMessage(@NonNull AutoMessage autoMessage) {
            // Unhandled
        }

        @Override public void onFileContent(@NonNull FileContent file) {
            // Unhandled
        }

        @Override public void onFlow(@NonNull Flow flow) {
            // Unhandled
        }

        @Override public void onChannelsDismissRequested() {
            if (!FragmentUtils.isAvailable(ContentFragment.this)) return;
            ThreadUtils.runOnMainThread(ContentFragment.this::hideChannels);
        }

        @Override
        public void onSessionError(@NonNull SessionError.Reason errorReason) {
            // Unhandled
        }

        @Override
        public void onGalleryRequested(@NonNull MediaGallery request) {
            // showGallery checks availability itself before touching the child manager.
            ThreadUtils.runOnMainThread(() -> showGallery(request));
        }

        @Override public void onMediaSelected(@NonNull MediaFile file) {
            if (!FragmentUtils.isAvailable(ContentFragment.this)) return;
            // Picking a media file closes the media overlay, and so does an upload request below.
            ThreadUtils.runOnMainThread(ContentFragment.this::hideMedia);
        }

        @Override
        public void onUploadRequested(@NonNull UploadRequest request) {
            if (!FragmentUtils.isAvailable(ContentFragment.this)) return;
            ThreadUtils.runOnMainThread(ContentFragment.this::hideMedia);
        }

        @Override
        public void onChannelsRequested(@NonNull List<ChannelSettings.Channel> channels) {
            if (!FragmentUtils.isAvailable(ContentFragment.this)) return;
            ThreadUtils.runOnMainThread(() -> showChannels(channels));
        }

        @Override
        public void onError(@NonNull Throwable error) {
            // Only retryable errors reach the UI. Their retry action becomes the confirm handler
            // of a confirmation dialog, and every other error is ignored here.
            if (error instanceof RetryableException)
                ThreadUtils.runOnMainThread(() -> showDialog(((RetryableException) error).getRetryAction()));
        }

        @Override
        public void onMediaToggleRequested(boolean ignored) {
            if (!FragmentUtils.isAvailable(ContentFragment.this)) return;
            // The boolean is ignored. The toggle is decided by whether a media fragment is
            // currently attached.
            ThreadUtils.runOnMainThread(ContentFragment.this::toggleMedia);
        }

        @Override public void onFeedbackToggleRequested(boolean ignored) {
            if (!FragmentUtils.isAvailable(ContentFragment.this)) return;
            ThreadUtils.runOnMainThread(ContentFragment.this::toggleFeedback);
        }

        @Override
        public void onSettingsUpdated(@NonNull SettingsEvent settings) {
            if (!FragmentUtils.isAvailable(ContentFragment.this)) return;
            // A settings update can change the theme, so handleThemeChange may refresh the content
            // or recreate the activity.
            ThreadUtils.runOnMainThread(ContentFragment.this::handleThemeChange);
        }
    };

    void showHelpdeskMessage(@NonNull Note.Text text) {
        // animate is false because applyHelpdeskState checks animate first and would skip
        // open(text) if it were true.
        showHelpdesk(false, text);
    }

    void showChatSession(@NonNull String session, @NonNull String website) {
        // animate is false for the same reason: with true, applyChatState would ignore the session
        // and website.
        showChat(false, session, website);
    }

    void showChatState(boolean animate) {
        // Passes null ids, so when animate is false applyChatState falls through to
        // restoreSession.
        showChat(animate, null, null);
    }

    void showHelpdeskState(boolean animate) {
        showHelpdesk(animate, null);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.crisp_fragment_content, container, false);

        // Initialize nested fragments containers:
        channelsContainer = root.findViewById(R.id.crisp_fragment_channels_placeholder);
        mediaContainer = root.findViewById(R.id.crisp_fragment_media_placeholder);
        feedbackContainer = root.findViewById(R.id.crisp_fragment_feedback_placeholder);

        // Initialize debug floating action button:
        FloatingActionButton debugFab = root.findViewById(R.id.crisp_fab_debug);
        // Starts hidden and no code in this class makes it visible. It is still wired to open the
        // debug dialog.
        debugFab.setVisibility(View.GONE);
        debugFab.setOnClickListener(this::onDebugClick);

        // Setup fragments only once:
        // On recreation the child manager restores header, helpdesk and chat from saved state.
        // Adding them again would create duplicates under the same tags.
        if (savedInstanceState == null) setupFragments();

        // On a fresh instance themeState is 0, so this only records the theme. If the view is
        // created again on the same instance, the saved state is compared and the activity may be
        // refreshed or recreated.
        handleThemeChange();
        // Replaces any dialog under TAG_DIALOG. onSessionJoined or a theme change dismisses it
        // later.
        showOptionsDialog();

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listen to SDK events:
        SessionManager.getInstance().addListener(eventListener);
    }

    @Override
    public void onStop() {
        // Remove SDK events listener:
        SessionManager.getInstance().removeListener(eventListener);
        super.onStop();
    }

    private void onDebugClick(View view) {
        if (!FragmentUtils.isAvailable(this)) return;
        // Shown with a null tag, so it never occupies the TAG_DIALOG slot and removeDialog or
        // dismissDialog never touch it.
        DebugDialog dialog = DebugDialog.newInstance();
        dialog.show(getParentFragmentManager(), null);
    }

    /**
     * The transaction is committed and put on the back stack even when no previous dialog exists.
     * Because it is committed before the next dialog's show, the old dialog is removed first.
     */
    private void removeDialog(@NonNull FragmentManager fragmentManager) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment prevFragment = fragmentManager.findFragmentByTag(TAG_DIALOG);
        if (prevFragment != null) fragmentTransaction.remove(prevFragment);
        fragmentTransaction.addToBackStack(null).commit();
    }

    /**
     * The gallery dialog lives in the child manager. A request that arrives while a gallery is
     * already present is dropped rather than replacing it.
     */
    private void showGallery(@NonNull MediaGallery gallery) {
        if (!FragmentUtils.isAvailable(this)) return;
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) return;

        Fragment galleryFragment = fragmentManager.findFragmentByTag(TAG_GALLERY);
        if (galleryFragment != null) return; // Fragment already initialized

        GalleryDialog dialog = GalleryDialog.newInstance(gallery);
        dialog.show(fragmentManager, TAG_GALLERY);
    }

    private void closeGallery() {
        if (!FragmentUtils.isAvailable(this)) return;
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) return;

        Fragment galleryFragment = fragmentManager.findFragmentByTag(TAG_GALLERY);

        // The instanceof check also covers a null lookup when no gallery is open.
        if (!(galleryFragment instanceof GalleryDialog)) return;

        ((GalleryDialog) galleryFragment).dismiss();
    }

    /**
     * Confirm runs the retry action. Cancel finishes the host activity, so dismissing the prompt
     * leaves the screen.
     */
    private void showDialog(@NonNull Runnable action) {
        if (!FragmentUtils.isAvailable(this)) return;
        FragmentManager fragmentManager = getParentFragmentManager();
        if (fragmentManager.isStateSaved()) return;

        removeDialog(fragmentManager);

        ConfirmationDialog dialog = ConfirmationDialog.newInstance(
            new ConfirmationDialog.Listener() {
                @Override
                public void onConfirm() {
                    action.run();
                }

                @Override
                public void onCancel() {
                    Activity parentActivity = getActivity();
                    if (parentActivity != null) parentActivity.finish();
                }
            }
        );
        dialog.show(fragmentManager, TAG_DIALOG);
    }

    /**
     * Unlike showDialog, there is no availability or saved-state check here. It is called from
     * onCreateView, where the parent manager is available.
     */
    private void showOptionsDialog() {
        FragmentManager fragmentManager = getParentFragmentManager();

        removeDialog(fragmentManager);

        OptionsDialog dialog = OptionsDialog.newInstance();
        dialog.show(fragmentManager, TAG_DIALOG);
    }

    /**
     * Shows or hides feedback depending on whether a fragment is currently attached to the
     * feedback placeholder.
     */
    private void toggleFeedback() {
        if (hasFeedback()) hideFeedback();
        else showFeedback();
    }

    /**
     * Each show or hide method below returns without effect once state is saved, because
     * committing then would throw.
     */
    private void showFeedback() {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) return;

        Fragment fragment = fragmentManager.findFragmentById(R.id.crisp_fragment_feedback_placeholder);
        if (fragment == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.crisp_fragment_feedback_placeholder, new FeedbackFragment());
            // The container is made visible only after the add commits, so it appears together
            // with the attached fragment.
            fragmentTransaction.runOnCommit(this::showFeedbackPlaceholder);
            fragmentTransaction.commit();
        } else {
            // The fragment is already attached, so only the container's visibility needs
            // restoring.
            feedbackContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideFeedback() {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) return;

        Fragment fragment = fragmentManager.findFragmentById(R.id.crisp_fragment_feedback_placeholder);
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            // The container stays visible for a duration taken from the theme before it goes GONE,
            // giving the removed fragment time to leave.
            fragmentTransaction.runOnCommit(this::animateFeedbackOut);
            fragmentTransaction.commit();
        } else {
            // With no fragment attached, the container is hidden at once without a delay.
            feedbackContainer.setVisibility(View.GONE);
        }
    }

    /**
     * findFragmentById reflects only executed transactions, so a just-committed add may not be
     * visible here yet.
     */
    private boolean hasFeedback() {
        FragmentManager fragmentManager = getChildFragmentManager();
        return fragmentManager.findFragmentById(R.id.crisp_fragment_feedback_placeholder) != null;
    }

    /**
     * Uses the same show/hide pattern as feedback, applied to the media placeholder.
     */
    private void toggleMedia() {
        if (hasMedia()) hideMedia();
        else showMedia();
    }

    private void showMedia() {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) return;

        Fragment fragment = fragmentManager.findFragmentById(R.id.crisp_fragment_media_placeholder);
        if (fragment == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.crisp_fragment_media_placeholder, new MediaFragment());
            // Reveals the media container only after the fragment has been added.
            fragmentTransaction.runOnCommit(this::showMediaPlaceholder);
            fragmentTransaction.commit();
        } else {
            mediaContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideMedia() {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) return;

        Fragment fragment = fragmentManager.findFragmentById(R.id.crisp_fragment_media_placeholder);
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            // animateMediaOut delays the hide using the same theme attribute and default as the
            // feedback overlay.
            fragmentTransaction.runOnCommit(this::animateMediaOut);
            fragmentTransaction.commit();
        } else {
            mediaContainer.setVisibility(View.GONE);
        }
    }

    private boolean hasMedia() {
        FragmentManager fragmentManager = getChildFragmentManager();
        return fragmentManager.findFragmentById(R.id.crisp_fragment_media_placeholder) != null;
    }

    /**
     * Uses the same pattern as the media overlay, except that the channel list is passed to the
     * new fragment.
     */
    private void showChannels(@NonNull List<ChannelSettings.Channel> channels) {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) return;

        Fragment fragment = fragmentManager.findFragmentById(R.id.crisp_fragment_channels_placeholder);
        // An existing channels fragment keeps the channel list it was created with. A new
        // channels list is used only when the fragment is created here.
        if (fragment == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.crisp_fragment_channels_placeholder, new ChannelsFragment(channels));
            // The channels container becomes visible once the add commits.
            fragmentTransaction.runOnCommit(this::showChannelsPlaceholder);
            fragmentTransaction.commit();
        } else {
            channelsContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideChannels() {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) return;

        Fragment fragment = fragmentManager.findFragmentById(R.id.crisp_fragment_channels_placeholder);
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            // The channels overlay uses its own theme duration, with a default of 150 ms.
            fragmentTransaction.runOnCommit(this::animateChannelsOut);
            fragmentTransaction.commit();
        } else {
            channelsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Hides chat and shows helpdesk in a single transaction. If no HelpdeskFragment is found, chat
     * is still hidden and the header is left unchanged.
     */
    private void showHelpdesk(boolean animate, @Nullable Note.Text text) {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) return;

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Hide current chat:
        Fragment chatFragment = fragmentManager.findFragmentByTag(TAG_CHAT);
        if (chatFragment != null && chatFragment.isVisible()) {
            fragmentTransaction.hide(chatFragment);
        }

        // Show helpdesk only if it is not visible yet:
        Fragment helpdeskFragment = fragmentManager.findFragmentByTag(TAG_HELPDESK);
        if (helpdeskFragment instanceof HelpdeskFragment) {
            if (!helpdeskFragment.isVisible()) {
                fragmentTransaction.show(helpdeskFragment);
            }

            // The header is looked up now and may be null. applyHelpdeskState checks its type
            // before using it.
            Fragment headerFragment = fragmentManager.findFragmentByTag(TAG_HEADER);
            fragmentTransaction.runOnCommit(() -> applyHelpdeskState(
                animate,
                helpdeskFragment,
                text,
                headerFragment
            ));
        }

        fragmentTransaction.commit();
    }

    /**
     * Static, so it acts only on the fragments captured when the transaction was built. animate
     * wins even if text is given; otherwise a non-null text is opened, and with neither only the
     * header changes. The header is set to HELPDESK whenever it is a HeaderFragment.
     */
    private static void applyHelpdeskState(
        boolean animate,
        @NonNull Fragment helpdeskFragment,
        @Nullable Note.Text text,
        Fragment headerFragment
    ) {
        // Example: onHelpdeskRequested passes true and null, so showDefault runs. onNoteTextOpened
        // passes false and a note, so open(text) runs.
        if (animate) {
            ((HelpdeskFragment) helpdeskFragment).showDefault();
        } else if (text != null) {
            ((HelpdeskFragment) helpdeskFragment).open(text);
        }

        if (headerFragment instanceof HeaderFragment) {
            ((HeaderFragment) headerFragment).setMode(HeaderFragment.HeaderMode.HELPDESK);
        }
    }

    /**
     * Mirrors showHelpdesk. The post-commit step is registered only when the header is a
     * HeaderFragment, because applyChatState casts it in every branch.
     */
    private void showChat(boolean animate, @Nullable String session, @Nullable String website) {
        if (!FragmentUtils.isAvailable(this)) return;
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) return;

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Hide current helpdesk:
        Fragment helpdeskFragment = fragmentManager.findFragmentByTag(TAG_HELPDESK);
        if (helpdeskFragment != null && helpdeskFragment.isVisible()) {
            fragmentTransaction.hide(helpdeskFragment);
        }

        // Show chat view only if it is not visible yet:
        Fragment chatFragment = fragmentManager.findFragmentByTag(TAG_CHAT);
        // If no ChatFragment exists, the helpdesk is still hidden but nothing is shown or updated.
        if (chatFragment instanceof ChatFragment) {
            if (!chatFragment.isVisible()) {
                fragmentTransaction.show(chatFragment);
            }

            Fragment headerFragment = fragmentManager.findFragmentByTag(TAG_HEADER);
            if (headerFragment instanceof HeaderFragment) {
                fragmentTransaction.runOnCommit(() -> applyChatState(
                    animate,
                    chatFragment,
                    headerFragment,
                    session,
                    website
                ));
            }
        }

        fragmentTransaction.commit();
    }

    /**
     * Cases are checked in order: animate, then both ids present, then restoreSession. If only one
     * of session and website is non-null, the restoreSession branch is used.
     */
    private static void applyChatState(
        boolean animate,
        @NonNull Fragment chatFragment,
        Fragment headerFragment,
        @Nullable String session,
        @Nullable String website
    ) {
        if (animate) {
            ((ChatFragment) chatFragment).showDefault();
            ((HeaderFragment) headerFragment).setMode(HeaderFragment.HeaderMode.CHAT);
        } else if (session != null && website != null) {
            ((ChatFragment) chatFragment).loadSession(website);
            ((HeaderFragment) headerFragment).setSession(session);
        } else if (((ChatFragment) chatFragment).restoreSession()) {
            ((HeaderFragment) headerFragment).showSession();
        } else {
            ((HeaderFragment) headerFragment).setMode(HeaderFragment.HeaderMode.CHAT);
        }
    }

    /**
     * A themeState of 0 means the theme has not been captured yet, so the first call stores it
     * and does nothing else. Later calls act only inside ChatActivity: an equal state refreshes
     * content in place, while a different one dismisses the options dialog and recreates the
     * activity.
     */
    private void handleThemeChange() {
        Activity parentActivity = getActivity();
        // Throws if the fragment is detached. Both callers run while it is attached: onCreateView,
        // and the settings handler after its availability check.
        Context context = requireContext();
        if (themeState == 0) {
            themeState = ThemeUtils.getThemeState(context);
        } else if (parentActivity instanceof ChatActivity) {
            // An unchanged theme state means the content can be refreshed in place. Recreating the
            // activity is reserved for a real theme change.
            boolean avoidRecreating = themeState == ThemeUtils.getThemeState(context);
            if (avoidRecreating) {
                ((ChatActivity) parentActivity).refreshContent();
            } else {
                // Only an OptionsDialog under TAG_DIALOG is dismissed. A confirmation dialog stays
                // in place across the recreation.
                dismissDialog();
                parentActivity.recreate();
            }
        }
    }

    private void dismissDialog() {
        // getParentFragmentManager throws when the fragment is not added, so this guard must come
        // first.
        if (!isAdded()) return;
        FragmentManager fragmentManager = getParentFragmentManager();
        if (fragmentManager.isStateSaved()) return;

        DialogFragment dialog = (DialogFragment)
            fragmentManager.findFragmentByTag(TAG_DIALOG);
        // Narrows the dismissal to the options dialog, so a pending confirmation prompt survives.
        if (dialog instanceof OptionsDialog) {
            dialog.dismiss();
        }
    }

    private void hideChannelsPlaceholder() {
        channelsContainer.setVisibility(View.GONE);
    }

    /**
     * Reads one integer from the container's theme as the delay in milliseconds before the
     * channels container is hidden.
     */
    private void animateChannelsOut() {
        Context context = channelsContainer.getContext();
        Resources.Theme contextTheme = context.getTheme();
        TypedArray ta = contextTheme.obtainStyledAttributes(new int[] {
            q4.c_2.M,
        });
        // Example: when the theme does not define the attribute, getInt returns 150, so the
        // container goes GONE 150 ms after the removal commits.
        int durationOut = ta.getInt(0, 150);
        // The TypedArray must be recycled once its value has been read.
        ta.recycle();

        channelsContainer.postDelayed(this::hideChannelsPlaceholder, durationOut);
    }

    private void hideFeedbackPlaceholder() {
        feedbackContainer.setVisibility(View.GONE);
    }

    /**
     * Feedback and media read the same theme attribute, with a default of 200 ms.
     */
    private void animateFeedbackOut() {
        Context context = feedbackContainer.getContext();
        Resources.Theme contextTheme = context.getTheme();
        TypedArray ta = contextTheme.obtainStyledAttributes(new int[] {
            q4.c_2.N,
        });
        int durationOut = ta.getInt(0, 200);
        ta.recycle();

        // postDelayed runs on the container's handler, so the hide happens on the main thread
        // after the delay.
        feedbackContainer.postDelayed(this::hideFeedbackPlaceholder, durationOut);
    }

    private void hideMediaPlaceholder() {
        mediaContainer.setVisibility(View.GONE);
    }

    private void animateMediaOut() {
        Context context = mediaContainer.getContext();
        Resources.Theme contextTheme = context.getTheme();
        TypedArray ta = contextTheme.obtainStyledAttributes(new int[] {
            q4.c_2.N,
        });
        int durationOut = ta.getInt(0, 200);
        ta.recycle();

        // The media container is hidden after the same theme-derived delay, 200 ms by default.
        mediaContainer.postDelayed(this::hideMediaPlaceholder, durationOut);
    }

    private void showChannelsPlaceholder() {
        channelsContainer.setVisibility(View.VISIBLE);
    }

    private void showFeedbackPlaceholder() {
        feedbackContainer.setVisibility(View.VISIBLE);
    }

    private void showMediaPlaceholder() {
        mediaContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Runs only when there is no saved state. The header, helpdesk and chat are added in one
     * transaction, so they are attached together.
     */
    private void setupFragments() {
        if (!FragmentUtils.isAvailable(this)) return;
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        fragmentTransaction.add(
            R.id.crisp_fragment_header_placeholder,
            new HeaderFragment(),
            TAG_HEADER
        );
        // Add helpdesk hidden:
        HelpdeskFragment helpdeskFragment = new HelpdeskFragment();
        // Helpdesk and chat share the content placeholder. Helpdesk is added hidden, so chat is
        // the first screen shown, and showHelpdesk and showChat later swap them by tag.
        fragmentTransaction.add(
            R.id.crisp_fragment_content_placeholder,
            helpdeskFragment,
            TAG_HELPDESK
        ).hide(helpdeskFragment);
        // Add chat:
        fragmentTransaction.add(
            R.id.crisp_fragment_content_placeholder,
            new ChatFragment(),
            TAG_CHAT
        );
        fragmentTransaction.commit();
    }
}
