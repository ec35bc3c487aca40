/*
 * Base for card-style fragments: it inflates a shared card frame, loads the subclass's layout into
 * the frame's ViewStub, and routes the back button to the subclass's onBack. A subclass can also
 * send overlay taps to onBack by calling setupOverlayClick. Enter and exit transitions come from
 * two transition resources set in onCreate.
 */
package im.crisp.client.internal.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.transition.TransitionInflater;

import im.crisp.client.R;

/**
 * Abstract fragment for elevated card style fragments
 */
abstract class ElevatedCardFragment extends Fragment {

    /**
     * Enabled from the start. Because it is registered with this fragment as lifecycle owner, it
     * is invoked only while the fragment is at least started.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            onBack();
        }
    };

    private ViewGroup overlayContainer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = requireContext();
        TransitionInflater transitions = TransitionInflater.from(context);

        setEnterTransition(transitions.inflateTransition(R.transition.crisp_elevated_card_enter));
        setExitTransition(transitions.inflateTransition(R.transition.crisp_elevated_card_exit));

        FragmentActivity parentActivity = requireActivity();
        OnBackPressedDispatcher dispatcher = parentActivity.getOnBackPressedDispatcher();
        // Registration happens in onCreate, so back presses reach onBack for the fragment's whole
        // visible life.
        dispatcher.addCallback(this, backCallback);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.crisp_fragment_card_elevated, container, false);

        // Setup container:
        overlayContainer = root.findViewById(R.id.crisp_card_overlay);

        // Inflate content into the placeholder:
        contentStub = root.findViewById(R.id.crisp_card_content);
        // The layout must be set before inflate. After inflation the stub is no longer in the
        // hierarchy, so contentStub cannot be inflated again.
        contentStub.setLayoutResource(getContentLayoutRes());
        contentStub.inflate();

        return root;
    }

    @Override
    public void onDestroy() {
        // Removes the callback so the dispatcher does not keep calling onBack after destruction.
        backCallback.remove();
        super.onDestroy();
    }

    private void onOverlayClick(View view) {
        onBack();
    }

    protected ViewStub contentStub;

    /**
     * Must be called after onCreateView, because overlayContainer is assigned there and is null
     * before.
     */
    protected void setupOverlayClick() {
        overlayContainer.setOnClickListener(this::onOverlayClick);
    }

    protected abstract int getContentLayoutRes();

    protected abstract void onBack();
}
