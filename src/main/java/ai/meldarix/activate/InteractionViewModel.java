/*
 * Holds the pending interaction's GUID, URL path and background color plus a dialog-showing flag,
 * kept per activity so InteractionDisplay's constructor can reopen the dialog with the same
 * values; the flag starts false, so a fresh model lets the dialog be reopened.
 */
package ai.meldarix.activate;

import androidx.lifecycle.ViewModel;

public class InteractionViewModel extends ViewModel {
    private boolean isDialogShowing = false;
    private String interactionUrlPath;
    private String interactionBackgroundColor;
    /**
     * Resolved through LMeldarixIntegration into an Interaction; a null result makes the reopen a
     * no-op.
     */
    private String interactionGuid;

    public boolean isDialogShowing() {
        return isDialogShowing;
    }

    public void setDialogShowing(boolean dialogShowing) {
        isDialogShowing = dialogShowing;
    }

    public String getInteractionUrlPath() {
        return interactionUrlPath;
    }

    public void setInteractionUrlPath(String interactionUrlPath) {
        this.interactionUrlPath = interactionUrlPath;
    }

    public String getInteractionBackgroundColor() {
        return interactionBackgroundColor;
    }

    public void setInteractionBackgroundColor(String interactionBackgroundColor) {
        this.interactionBackgroundColor = interactionBackgroundColor;
    }


    public String getInteractionGuid() {
        return interactionGuid;
    }

    public void setInteractionGuid(String interactionGuid) {
        this.interactionGuid = interactionGuid;
    }




}
