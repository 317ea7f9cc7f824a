/*
 * Callback contract through which listeners receive an Interaction together with its
 * ClientInteractionRecord, on top of the base listener type.
 */
package ai.meldarix.activate.listeners;

import ai.meldarix.activate.models.ClientInteractionRecord;
import ai.meldarix.sdk.api.interfaces.base.IBaseMeldarixListener;
import ai.meldarix.sdk.api.models.Interaction;

public interface IMeldarixInteractionsListener extends IBaseMeldarixListener {
  void interactionsCallback(Interaction interaction, ClientInteractionRecord interactionRecord);
}
