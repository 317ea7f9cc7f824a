// Stand-in for the core SDK (not served by any registry): only what the module calls.
package ai.meldarix.sdk.internal;

import ai.meldarix.sdk.internal.models.enums.LiveQAType;

import java.util.UUID;

/** The SDK's internal client: the session id and live QA switches. */
public class LMeldarixClientInternal {
    private static final LMeldarixClientInternal instance = new LMeldarixClientInternal();
    private final String sessionId = UUID.randomUUID().toString();

    public static LMeldarixClientInternal getInstance() {
        return instance;
    }

    public String getMeldarixSessionId() {
        return sessionId;
    }

    /** Live QA is on for a guid that the configuration lists under liveQA. */
    public boolean isLiveQAIdEnabledOnDevice(LiveQAType type, String id) {
        return type == LiveQAType.INTERACTION && LMeldarixIntegration.config.liveQA.contains(id);
    }
}
