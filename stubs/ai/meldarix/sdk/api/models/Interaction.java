// Stand-in for the core SDK (not served by any registry): only what the module calls.
package ai.meldarix.sdk.api.models;

import java.util.List;

/** A configured interaction, as the configuration JSON gives it (read with Gson). */
public class Interaction {
    private String guid;
    private String backGroundOverlayColor;
    private boolean isTest;
    private Boolean isIndependentElection;
    private Targets targets;
    private ConversionTarget conversionTarget;
    private DisplayTriggers displayTriggers;
    private Integer animationDuration;
    private String position;
    private Boolean bounce;

    public String getGuid() {
        return guid;
    }

    public String getBackGroundOverlayColor() {
        return backGroundOverlayColor;
    }

    public boolean getIsTest() {
        return isTest;
    }

    public Boolean getIsIndependentElection() {
        return isIndependentElection;
    }

    public Targets getTargets() {
        return targets;
    }

    public ConversionTarget getConversionTarget() {
        return conversionTarget;
    }

    public DisplayTriggers getDisplayTriggers() {
        return displayTriggers;
    }

    public Integer getAnimationDuration() {
        return animationDuration;
    }

    public String getPosition() {
        return position;
    }

    public Boolean getBounce() {
        return bounce;
    }

    /** Who the interaction is for; a null or empty list matches everyone. */
    public static class Targets {
        private List<String> audiences;
        private List<String> channels;
        private List<String> devices;

        public List<String> getAudiences() {
            return audiences;
        }

        public List<String> getChannels() {
            return channels;
        }

        public List<String> getDevices() {
            return devices;
        }
    }

    public static class ConversionTarget {
        private Integer testGroupSize;

        public Integer getTestGroupSize() {
            return testGroupSize;
        }
    }

    /** When the interaction is shown. */
    public static class DisplayTriggers {
        private Integer inactivitySeconds;
        private Integer pageCount;
        private TimeDelay timeDelay;
        private Integer pageScroll;

        public Integer getInactivitySeconds() {
            return inactivitySeconds;
        }

        public Integer getPageCount() {
            return pageCount;
        }

        public TimeDelay getTimeDelay() {
            return timeDelay;
        }

        public Integer getPageScroll() {
            return pageScroll;
        }
    }

    public static class TimeDelay {
        private String scope;
        private Integer value;

        public String getScope() {
            return scope;
        }

        public Integer getValue() {
            return value;
        }
    }
}
