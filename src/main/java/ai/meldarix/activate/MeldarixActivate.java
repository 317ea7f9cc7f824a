package ai.meldarix.activate;

import ai.meldarix.activate.listeners.IMeldarixInteractionsListener;
import ai.meldarix.sdk.api.MeldarixClient;
import ai.meldarix.sdk.api.models.Interaction;
import ai.meldarix.sdk.api.models.MeldarixListener;
import ai.meldarix.sdk.api.models.enums.MeldarixAiFeature;
import ai.meldarix.sdk.internal.LMeldarixClientInternal;
import ai.meldarix.sdk.internal.LMeldarixIntegration;
import ai.meldarix.sdk.internal.general.LibrarySafeExecutorMeldarix;
import ai.meldarix.sdk.internal.models.enums.LiveQAType;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Static entry point for interactions: it selects a configured interaction, waits for its display
 * triggers, and shows it. Most state is static and unsynchronized and is touched from several
 * background threads. Only the listener goes through syncObject.
 */
public class MeldarixActivate {
    private static final Object syncObject = new Object();
    private static final String CONFIG_ACTION = "_meldarix_config_action";
    private static ArrayList<Interaction> configuredInteractions = new ArrayList<>();
    /**
     * Non-null initial values mean the null checks in configReceiver never fill these in.
     */
    private static String userChannel = "";
    private static String userDevice = "";
    private static boolean startedTriggerChecks = false;
    private static Handler triggerChecksHandler = null;
    private static boolean isInteractionsAllowed = true;
    private static IMeldarixInteractionsListener meldarixInteractionsListener = null;
    /**
     * Only ever appended to, so the same interaction's guid blocks it from being shown twice
     * during the process lifetime.
     */
    private static final ArrayList<Interaction> interactionsDisplayed = new ArrayList<>();
    private static boolean hasMultiInteractions = false;
    private static boolean pageChecksRunning = false;
    private static boolean receiverRegistered = false;


    /**
     * Starts the MeldarixActivate functionality by registering a broadcast receiver for configuration actions
     * and initiating a check for configured interactions.
     *
     * @param context The current context (e.g., an Activity or Application context).
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        // configReceiver is registered once, on the application context, so no activity is held.
        if (!receiverRegistered) {
            Context appContext = context.getApplicationContext();
            // From API 33 on, dynamically registered receivers must declare whether they are exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(configReceiver, new IntentFilter(CONFIG_ACTION), Context.RECEIVER_EXPORTED);
            } else {

                appContext.registerReceiver(configReceiver, new IntentFilter(CONFIG_ACTION));

            }
            receiverRegistered = true;
        }
        configuredInteractions = LMeldarixIntegration.getConfiguredInteractions();
        if (configuredInteractions == null || configuredInteractions.isEmpty()) {
            Log.d("Meldarix Interactions", "no configuredInteractions found");
        } else {
            recheckInteractions();
        }
    }


    /**
     * Allows or disallows interactions based on the given boolean value.
     *
     * @param allow A boolean indicating whether interactions should be allowed. If true, interactions will be allowed.
     *              If false, interactions will be disallowed.
     */
    public static void allowInteractions(boolean allow) {
        isInteractionsAllowed = allow;
    }


    /**
     * Sets a listener for Meldarix interactions.
     *
     * @param listener The {@link IMeldarixInteractionsListener} instance to be set as the listener.
     *                 If null, the existing listener will be removed.
     */
    public static void setMeldarixInteractionsListener(IMeldarixInteractionsListener listener) {
        synchronized (syncObject) {
            meldarixInteractionsListener = listener;
        }
    }

    /**
     * Displays an interaction to the user once its URL has been validated as reachable.
     *
     * @param interactionToDisplay The interaction to be displayed. If null, the method returns false.
     * @return true if the URL validation (and thus the display) was started, false otherwise.
     */
    public static boolean showInteraction(Interaction interactionToDisplay) {
        // Both tracking calls below run even when this returns false, for example when no activity
        // is visible or interactions are disallowed.
        if (interactionToDisplay == null) {
            return false;
        }

        // Mark the interaction as displayed and target reached
        LMeldarixIntegration.addDisplayingInteraction(interactionToDisplay, true);
        LMeldarixIntegration.setTargetReachedInteraction(interactionToDisplay.getGuid());

        if (LMeldarixIntegration.getCurrentVisibleActivity() != null && isInteractionsAllowed) {
            // Retrieve the interaction path
            String interactionPath = LMeldarixIntegration.getInteractionPath(interactionToDisplay.getGuid());

            // Initialize the UrlValidator and start the validation process asynchronously
            UrlValidator urlValidator = new UrlValidator();
            // Runs when validation finishes. The activity is fetched again at that point because
            // it may have changed while the URL was being checked.
            UrlValidator.ValidationCallback callback = isReachable -> {
                if (isReachable) {
                    // Set the interaction as displaying
                    LMeldarixIntegration.setDisplayingInteraction(interactionToDisplay.getGuid());

                    // Get the background color for the interaction, or use a default value
                    String interactionBackgroundColor = (interactionToDisplay.getBackGroundOverlayColor() == null)
                            ? "#CC000000" // default to a semi-transparent black color
                            : interactionToDisplay.getBackGroundOverlayColor();

                    // Display the interaction
                    InteractionDisplay interactionDisplay = new InteractionDisplay(LMeldarixIntegration.getCurrentVisibleActivity());
                    // InteractionDisplay's constructor may already show a dialog restored from
                    // view model state. display() then finds WebViewDialogFragment showing and
                    // skips.
                    interactionDisplay.display(
                            LMeldarixIntegration.getCurrentVisibleActivity(),
                            interactionToDisplay,
                            interactionPath,
                            interactionBackgroundColor
                    );

                    // Add the displayed interaction to the list
                    interactionsDisplayed.add(interactionToDisplay);
                } else {
                    // Log if the URL is not reachable
                    Log.d("ai.meldarix.interactions", "onValidationComplete: Interaction URL is not reachable - " + interactionPath);
                }
            };

            // Start the asynchronous validation
            urlValidator.validate(interactionPath, callback);

            // True means validation started, not that anything was displayed. An unreachable URL
            // still returns true, and trigger checks then stop.
            return true; // Indicate that the validation process has started
        } else {
            return false; // If the conditions for displaying are not met
        }
    }


    /**
     * Retrieves the last interaction that was displayed.
     *
     * @return The last {@link Interaction} that was displayed. Returns null if no interactions have been displayed yet.
     */
    public static Interaction getLastInteractionDisplayed() {
        if (interactionsDisplayed.isEmpty()) {
            return null;
        }
        // The most recently added entry is last, since the list is only ever appended to.
        return interactionsDisplayed.get(interactionsDisplayed.size() - 1);
    }

    /**
     * Retrieves the current Meldarix interactions listener.
     *
     * @return The current {@link IMeldarixInteractionsListener} instance, or null if no listener is set.
     */
    static IMeldarixInteractionsListener getMeldarixInteractionsListener() {
        synchronized (syncObject) {
            return meldarixInteractionsListener;
        }
    }


    /**
     * a broadcast receiver that listens for a specific configuration action (defined by CONFIG_ACTION).
     * On receiving the broadcast, it starts a new thread to perform several checks related to user interactions.
     */
    private static final BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast starts a new HandlerThread, whose looper quits once the loop ends.
            HandlerThread handlerThread = new HandlerThread("MeldarixInteractionsThread");
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());
            handler.post(() -> {
                boolean foundInteractionToCheck = false;
                // Polls every 800 ms until an interaction is selected or trigger checks are
                // running. If neither happens, the loop never ends.
                while (true) {
                    try {
                        Thread.sleep(800);
                        if (userDevice == null && MeldarixClient.isAiFeatureExist(MeldarixAiFeature.DEVICE)) {
                            userDevice = (String) MeldarixClient.getAiFeatureValue(MeldarixAiFeature.DEVICE, String.class);
                        }
                        if (userChannel == null && MeldarixClient.isAiFeatureExist(MeldarixAiFeature.REFERRER)) {
                            userChannel = (String) MeldarixClient.getAiFeatureValue(MeldarixAiFeature.REFERRER, String.class);
                        }

                        configuredInteractions = LMeldarixIntegration.getConfiguredInteractions();
                        if (configuredInteractions == null || configuredInteractions.isEmpty()) {
                            Log.d("Meldarix Interactions", "no configuredInteractions found");
                        } else {
                            foundInteractionToCheck = recheckInteractions();
                        }
                    } catch (InterruptedException ie) {
                        break;
                    } catch (Exception e) {
                        Log.e("Meldarix Interactions", "Error in onReceive: " + e.getMessage(), e);
                    }
                    if (startedTriggerChecks || foundInteractionToCheck) {
                        break;
                    }
                }
                // Set inside recheckInteractions while the configured interactions are scanned, so
                // it reflects the last scan before the loop exited.
                if (hasMultiInteractions) {
                    checkEveryPageForMultiInteraction();
                }
                handlerThread.quitSafely();
            });
        }
    };

    /**
     * Checks every page for multi-interaction by initializing a MeldarixListener and running a separate thread
     * to recheck interactions.
     */
    private static synchronized void checkEveryPageForMultiInteraction() {
        // Synchronized, so concurrent first calls register one listener.
        if (pageChecksRunning) {
            return;
        }
        pageChecksRunning = true;
        MeldarixClient.registerMeldarixListener(new MeldarixListener() {
            @Override
            public void featureUpdated(String featureKey, Object featureValue) {

                if (featureKey.equals(MeldarixAiFeature.PAGE_COUNT.toString())) {
                    // Each page-count update starts a new thread. The 500 ms sleep delays the
                    // recheck until after the update.
                    Thread thread = new Thread(() -> {
                        try {
                            Thread.sleep(500);
                            recheckInteractions(true);
                        } catch (Exception e) {
                            Log.d("MeldarixAutoCapture", "Error in checkEveryPageForMultiInteraction: " + e.getMessage(), e);
                        }
                    });
                    thread.start();
                }
                super.featureUpdated(featureKey, featureValue);
            }
        });
    }

    /**
     * Rechecks the interactions by calling the recheckInteractions method with the 'multiOnly' parameter set to false.
     *
     * @return A boolean indicating whether an interaction was selected.
     *
     */
    private static boolean recheckInteractions() {
        // A null result or a failure from the executor counts as false.
        return Boolean.TRUE.equals(LibrarySafeExecutorMeldarix.execute(() -> recheckInteractions(false)));
    }

    /**
     * Rechecks and processes the configured interactions based on the given parameter.
     *
     * @param multiOnly A boolean indicating whether to only check for multi-interactions.
     * @return A boolean indicating whether a valid interaction was found and processed.
     */
    private static boolean recheckInteractions(boolean multiOnly) {
        ArrayList<Interaction> availableInteractions = new ArrayList<>();
        for (int i = 0; i < configuredInteractions.size(); i++) {
            Interaction interaction = configuredInteractions.get(i);

            // Test interactions are considered only on devices where live QA is enabled for that
            // guid.
            if (interaction.getIsTest()) {
                boolean isDeviceInLiveQAMode = LMeldarixClientInternal.getInstance().isLiveQAIdEnabledOnDevice(LiveQAType.INTERACTION, interaction.getGuid());
                if (!isDeviceInLiveQAMode) {
                    continue;
                }
            }

            // With multiOnly set, only independently elected interactions are considered.
            // hasMultiInteractions is also set by scans without multiOnly.
            if (multiOnly && (interaction.getIsIndependentElection() == null || !interaction.getIsIndependentElection())) {
                continue;
            }

            if (interaction.getIsIndependentElection() != null && interaction.getIsIndependentElection()) {
                hasMultiInteractions = true;
            }

            // The interaction must match all three target lists, and getTargets() must not be
            // null.
            if (LMeldarixIntegration.isInAudiences(interaction.getTargets().getAudiences())
                    && LMeldarixIntegration.isInChannels(interaction.getTargets().getChannels())
                    && LMeldarixIntegration.isInDevices(interaction.getTargets().getDevices())) {
                availableInteractions.add(interaction);
            }
        }
        Interaction selectedInteraction = null;
        if (!availableInteractions.isEmpty()) {
            if (availableInteractions.size() == 1) {
                selectedInteraction = availableInteractions.get(0);
            } else {
                // Math.random() is in [0,1), so the index is in [0, size). With 3 candidates, 0.7
                // gives index 2.
                int randomIndex = (int) (Math.random() * availableInteractions.size());
                selectedInteraction = availableInteractions.get(randomIndex);
            }
            // The selected interaction is registered as displaying even if it is never shown.
            LMeldarixIntegration.addDisplayingInteraction(selectedInteraction, isInTestGroup(selectedInteraction));
            startTriggerChecksIfNeeded(selectedInteraction);
        }
        return selectedInteraction != null;
    }


    /**
     * Checks if the given interaction is within the test group.
     *
     * @param interaction The interaction to be checked.
     * @return A boolean indicating whether the interaction is within the test group.
     */
    private static boolean isInTestGroup(Interaction interaction) {
        if (interaction.getConversionTarget() != null && interaction.getConversionTarget().getTestGroupSize() != null) {
            int testGroupSizeThreshold = interaction.getConversionTarget().getTestGroupSize();
            // The threshold works as a percentage: 100 always puts the user in the group and 0
            // never does. Otherwise a user value of 37 is in the group when the threshold is 40
            // and out when it is 30.
            if (testGroupSizeThreshold == 100)
                return true;
            if (testGroupSizeThreshold == 0)
                return false;

            int userValue = LMeldarixIntegration.getInteractionTestGroupUserValue(interaction.getGuid());
            return userValue <= testGroupSizeThreshold;
        } else {
            // Without a conversion target or group size, every user is in the test group.
            return true;
        }
    }

    /**
     * Initiates trigger checks if necessary for a given interaction.
     *
     * @param interactionToDisplay The interaction to be displayed, containing any display triggers.
     */
    private static void startTriggerChecksIfNeeded(Interaction interactionToDisplay) {
        if (
                interactionToDisplay == null
                        || interactionToDisplay.getDisplayTriggers() == null
        ) {
            return;
        }

        // A time delay without a scope does not start checks by itself, so the interaction is
        // shown immediately.
        boolean shouldStartTriggerChecks = interactionToDisplay.getDisplayTriggers().getInactivitySeconds() != null;
        if (!shouldStartTriggerChecks) {
            shouldStartTriggerChecks = interactionToDisplay.getDisplayTriggers().getPageCount() != null;
        }
        if (!shouldStartTriggerChecks) {
            shouldStartTriggerChecks = interactionToDisplay.getDisplayTriggers().getTimeDelay() != null
                    && interactionToDisplay.getDisplayTriggers().getTimeDelay().getScope() != null;
        }

        if (shouldStartTriggerChecks) {
            startTriggerChecks(interactionToDisplay);
        } else {
            // check if interaction already displayed
            if (interactionAlreadyDisplayed(interactionToDisplay)) {
                return;
            }
            // If it cannot be shown now, for example because no activity is visible, polling
            // retries it.
            boolean canShowNow = showInteraction(interactionToDisplay);
            if (!canShowNow) {
                // start the trigger checks
                startTriggerChecks(interactionToDisplay);
            }
        }
    }

    /**
     * Initiates trigger checks for a specified interaction.
     *
     * @param interactionToCheck The interaction to be checked and potentially displayed.
     */
    private static synchronized void startTriggerChecks(Interaction interactionToCheck) {
        // Only one trigger check loop runs per process, so a later selected interaction is ignored
        // while one is running. The flag is never reset, including after the loop stops.
        if (startedTriggerChecks) {
            return;
        }
        startedTriggerChecks = true;
        HandlerThread handlerThread = new HandlerThread("MeldarixTriggerChecksThread");
        handlerThread.start();
        // initialize the default values for trigger variables
        AtomicLong lastActivityTime = new AtomicLong(System.currentTimeMillis());
        AtomicLong timeDelayStartTime = new AtomicLong(System.currentTimeMillis());
        AtomicReference<Integer> pageCount = new AtomicReference<>();
        AtomicReference<Integer> prevPageCount = new AtomicReference<>();

        triggerChecksHandler = new Handler(handlerThread.getLooper());
        boolean[] shouldShowInteraction = {false};
        boolean[] shouldStop = {false};

        // check the triggers every 1 second on the handler thread
        triggerChecksHandler.post(() -> {
            while (!shouldStop[0]) {
                try {
                    Integer lastPassPageCount = pageCount.getAndSet((Integer) MeldarixClient.getAiFeatureValue(MeldarixAiFeature.PAGE_COUNT, Integer.class));
                    if (interactionToCheck.getDisplayTriggers().getInactivitySeconds() != null) {
                        // check inactivity time, using the lastActivityTime, which a page change restarts
                        if (!Objects.equals(lastPassPageCount, pageCount.get())) {
                            lastActivityTime.set(System.currentTimeMillis());
                        }
                        int inactiveSeconds = Math.toIntExact((System.currentTimeMillis() - lastActivityTime.get()) / 1000);
                        if (inactiveSeconds >= interactionToCheck.getDisplayTriggers().getInactivitySeconds()) {
                            shouldShowInteraction[0] = true;
                        }
                    }

                    // check if page count is greater than or equal to the target page count
                    if (pageCount.get() != null) {
                        if (interactionToCheck.getDisplayTriggers().getPageCount() != null) {
                            if (pageCount.get() >= interactionToCheck.getDisplayTriggers().getPageCount()) {
                                shouldShowInteraction[0] = true;
                            }
                        }
                        // Scope "p" restarts the delay on each page change. For example, with a
                        // delay of 5 and pages changing every 3 s, the delay never elapses.
                        if (interactionToCheck.getDisplayTriggers().getTimeDelay() != null && interactionToCheck.getDisplayTriggers().getTimeDelay().getScope() != null && interactionToCheck.getDisplayTriggers().getTimeDelay().getScope().equals("p")) {
                            // The first non-null count also resets the start time.
                            if (prevPageCount.get() == null || !Objects.equals(prevPageCount.get(), pageCount.get())) {
                                timeDelayStartTime.set(System.currentTimeMillis());
                                prevPageCount.set(pageCount.get());
                            }
                        }
                    }

                    if (interactionToCheck.getDisplayTriggers().getTimeDelay() != null) {
                        int timeSinceStart = Math.toIntExact((System.currentTimeMillis() - timeDelayStartTime.get()) / 1000);
                        // Unboxes getValue(). A null value throws, and the catch below then logs
                        // on every pass.
                        if (timeSinceStart >= interactionToCheck.getDisplayTriggers().getTimeDelay().getValue()) {
                            shouldShowInteraction[0] = true;
                        }
                    }

                    // if all triggers are null, show the interaction
                    if (interactionToCheck.getDisplayTriggers().getInactivitySeconds() == null
                            && interactionToCheck.getDisplayTriggers().getPageCount() == null
                            && interactionToCheck.getDisplayTriggers().getTimeDelay() == null
                            && interactionToCheck.getDisplayTriggers().getPageScroll() == null) {
                        shouldShowInteraction[0] = true;
                    }

                    if (shouldShowInteraction[0]) {
                        // Cleared if already shown, so the same interaction is not shown twice.
                        shouldShowInteraction[0] = !interactionAlreadyDisplayed(interactionToCheck);
                    }

                    // show the interaction and stop checking once it could be shown
                    if (shouldShowInteraction[0]) {
                        boolean canShowInteraction = showInteraction(interactionToCheck);
                        if (canShowInteraction) {
                            shouldStop[0] = true;
                        }
                    }
                    if(shouldStop[0]){
                        // Quitting the looper does not end this loop. The continue re-tests
                        // shouldStop, which ends it.
                        stopThread(triggerChecksHandler, handlerThread);
                        continue;
                    }
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    // Interruption from stopThread or elsewhere ends the loop. Other exceptions
                    // are logged and the loop keeps polling.
                    shouldStop[0] = true;
                } catch (Exception e) {
                    Log.e("Meldarix Interactions", "Error in startTriggerChecks: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Stops the specified handler and handler thread, cleaning up any associated resources.
     *
     * @param handler The handler to be stopped.
     * @param handlerThread The handler thread associated with the handler.
     */
    private static void stopThread(Handler handler, HandlerThread handlerThread) {
        handler.removeCallbacksAndMessages(null);
        // quit() stops the looper after the current message. interrupt() cuts short a pending
        // sleep.
        handlerThread.quit();
        try {
            handlerThread.interrupt();
        } catch (Exception ignored) {
        }
    }

    /**
     * Checks if the specified interaction has already been displayed.
     *
     * @param interaction The interaction to check.
     * @return A boolean indicating whether the interaction has already been displayed.
     */
    private static boolean interactionAlreadyDisplayed(Interaction interaction) {
        for (Interaction displayedInteraction : interactionsDisplayed) {
            // Matches by guid, not object identity, so a reloaded copy of a shown interaction also
            // counts as displayed.
            if (displayedInteraction.getGuid().equals(interaction.getGuid())) {
                return true;
            }
        }
        return false;
    }

}
