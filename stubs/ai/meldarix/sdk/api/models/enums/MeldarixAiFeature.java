// Stand-in for the core SDK (not served by any registry): only what the module calls.
package ai.meldarix.sdk.api.models.enums;

/** Features the SDK keeps about the user; each is stored under its name. */
public enum MeldarixAiFeature {
    DEVICE,
    REFERRER,
    PAGE_COUNT
}
