// Stand-in for the core SDK (not served by any registry): only what the module calls.
package ai.meldarix.sdk.internal.models.enums;

/** Kinds of item that live QA can be switched on for. */
public enum LiveQAType {
    INTERACTION
}
