/*
 * Shows an interaction's web content as a WebViewDialogFragment over the current activity. The
 * constructor reopens the dialog from the activity's InteractionViewModel when that model says no
 * dialog is showing. display() moves to the UI thread and shows a given interaction. Both paths
 * end in showWebViewDialog, which drops the request when the interaction or URL path is null or a
 * dialog is already up, then normalizes the background color and records the interaction as
 * displayed only after the fragment show call returns.
 */
package ai.meldarix.activate;

import ai.meldarix.sdk.api.MeldarixClient;
import ai.meldarix.sdk.api.models.Interaction;
import ai.meldarix.sdk.internal.LMeldarixIntegration;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

class InteractionDisplay {

    private Handler displayHandler;

    public InteractionDisplay(Activity currentVisibleActivity) {
        // The cast throws if the activity is not a ViewModelStoreOwner; the model is scoped to
        // this activity, so its values outlive a configuration change.
        InteractionViewModel viewModel = new ViewModelProvider((ViewModelStoreOwner) currentVisibleActivity).get(InteractionViewModel.class);

        if (!viewModel.isDialogShowing()) {
            Interaction interaction = LMeldarixIntegration.getConfiguredInteractionById(viewModel.getInteractionGuid());
            showWebViewDialog(currentVisibleActivity, interaction, viewModel.getInteractionUrlPath(), viewModel.getInteractionBackgroundColor());
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showWebViewDialog(Activity currentVisibleActivity, Interaction interaction, String interactionUrlPath, String interactionUrlBackgroundColor) {


        if (interaction == null) {
            return;
        }
        if (interactionUrlPath == null) {
            return;
        }
        if(WebViewDialogFragment.isShowing()){
            return;
        }
        if(interactionUrlBackgroundColor==null)
            interactionUrlBackgroundColor="#000000";
        // colors without an alpha channel get a default alpha
        if (interactionUrlBackgroundColor.length() < 9) {
            // A six-digit color gains alpha 99, e.g. "#000000" becomes "#99000000", while
            // "#CC000000" has nine characters and is kept as is.
            interactionUrlBackgroundColor = interactionUrlBackgroundColor.replace("#", "#99");
        }
        WebViewDialogFragment dialogFragment = WebViewDialogFragment.newInstance(interaction, interactionUrlPath, interactionUrlBackgroundColor);

        try {
            // Show WebViewDialogFragment
            dialogFragment.show(((FragmentActivity) currentVisibleActivity).getSupportFragmentManager(), "WebViewDialogFragment");
            // Reached only if show() did not throw, so a failed show, including a failed
            // FragmentActivity cast, records nothing.
            MeldarixClient.setCustomAiFeature("MELDARIX_INTERACTION_DISPLAYED", interaction.getGuid());

        } catch (Exception e) {
            Log.e("InteractionDisplay", "Error showing WebViewDialogFragment: " + e.getMessage(), e);
        }
    }


    /**
     * Displays the interaction based on the provided parameters.
     *
     * @param currentVisibleActivity         the current visible activity
     * @param interaction                    the interaction object
     * @param interactionUrlPath             the URL path of the interaction
     * @param interactionUrlBackgroundColor  the background color behind the interaction
     */
    public void display(Activity currentVisibleActivity, Interaction interaction, String interactionUrlPath, String interactionUrlBackgroundColor) {
        if (interactionUrlPath == null) {
            return;
        }

        // Runs before the activity null check, so pending callbacks are dropped even when nothing
        // is then shown.
        cancelDisplayTimer();

        if (currentVisibleActivity == null) {
            return;
        }

        // Fragment transactions must run on the main thread; errors inside the posted block are
        // logged, not passed back to the caller.
        currentVisibleActivity.runOnUiThread(() -> {
            try {
                showWebViewDialog(currentVisibleActivity, interaction, interactionUrlPath, interactionUrlBackgroundColor);
            } catch (Exception e) {
                Log.e("InteractionDisplay", "Error displaying interaction: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Cancels the display timer if it's running.
     */

    private void cancelDisplayTimer() {
        if (displayHandler != null) {
            displayHandler.removeCallbacksAndMessages(null);
            displayHandler = null;
        }
    }

}
