// Stand-in for the core SDK (not served by any registry): only what the module calls.
package ai.meldarix.sdk.api.models;

import ai.meldarix.sdk.api.interfaces.base.IBaseMeldarixListener;

/** Told by MeldarixClient of each feature that is set. */
public class MeldarixListener implements IBaseMeldarixListener {
    public void featureUpdated(String featureKey, Object featureValue) {
    }
}
