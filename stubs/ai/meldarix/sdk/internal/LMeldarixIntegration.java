// Stand-in for the core SDK (not served by any registry): only what the module calls, and init,
// which the host app calls in place of the SDK's start and the configuration its server sends.
package ai.meldarix.sdk.internal;

import ai.meldarix.sdk.api.MeldarixClient;
import ai.meldarix.sdk.api.models.Interaction;
import ai.meldarix.sdk.api.models.enums.MeldarixAiFeature;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/** What the SDK knows of the configuration, the user and the visible activity. */
public class LMeldarixIntegration {
    private static final String TAG = "Meldarix";

    /** The configuration JSON: interactions, each one's page URL by guid, audiences, live QA guids. */
    static class Config {
        ArrayList<Interaction> interactions = new ArrayList<>();
        Map<String, String> paths = new HashMap<>();
        List<String> audiences = new ArrayList<>();
        List<String> liveQA = new ArrayList<>();
    }

    static volatile Config config = new Config();
    private static Application application;
    private static volatile Activity visibleActivity;
    private static final Map<String, Integer> testGroupValues = new ConcurrentHashMap<>();
    private static final Random random = new Random();

    /**
     * Takes the configuration, follows the visible activity and counts pages, then sends the
     * broadcast that tells the module a configuration has arrived.
     */
    public static void init(Application app, String configJson) {
        Config parsed = new Gson().fromJson(configJson, Config.class);
        config = parsed != null ? parsed : new Config();
        if (application != app) {
            application = app;
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    visibleActivity = activity;
                    Object pages = MeldarixClient.getAiFeatureValue(MeldarixAiFeature.PAGE_COUNT, Integer.class);
                    int pageCount = pages == null ? 1 : (Integer) pages + 1;
                    MeldarixClient.setCustomAiFeature(MeldarixAiFeature.PAGE_COUNT.toString(), pageCount);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    if (visibleActivity == activity) {
                        visibleActivity = null;
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
        app.sendBroadcast(new Intent("_meldarix_config_action"));
    }

    public static ArrayList<Interaction> getConfiguredInteractions() {
        return new ArrayList<>(config.interactions);
    }

    public static Interaction getConfiguredInteractionById(String guid) {
        for (Interaction interaction : config.interactions) {
            if (interaction.getGuid() != null && interaction.getGuid().equals(guid)) {
                return interaction;
            }
        }
        return null;
    }

    public static String getInteractionPath(String guid) {
        return config.paths.get(guid);
    }

    public static Activity getCurrentVisibleActivity() {
        return visibleActivity;
    }

    public static boolean isInAudiences(List<String> audiences) {
        return audiences == null || audiences.isEmpty()
                || audiences.stream().anyMatch(config.audiences::contains);
    }

    public static boolean isInChannels(List<String> channels) {
        return matchesFeature(channels, MeldarixAiFeature.REFERRER);
    }

    public static boolean isInDevices(List<String> devices) {
        return matchesFeature(devices, MeldarixAiFeature.DEVICE);
    }

    private static boolean matchesFeature(List<String> targets, MeldarixAiFeature feature) {
        return targets == null || targets.isEmpty()
                || targets.contains(MeldarixClient.getAiFeatureValue(feature, String.class));
    }

    /** The user's place, 1 to 100, in an interaction's test group, drawn once per guid. */
    public static int getInteractionTestGroupUserValue(String guid) {
        return testGroupValues.computeIfAbsent(guid, key -> random.nextInt(100) + 1);
    }

    public static String getPackageId() {
        return application != null ? application.getPackageName() : "";
    }

    /** The calls below stand in for reports to the server: they log what would be sent. */
    public static void addDisplayingInteraction(Interaction interaction, boolean isInTestGroup) {
        Log.d(TAG, "displaying " + interaction.getGuid() + ", in test group: " + isInTestGroup);
    }

    public static void setDisplayingInteraction(String guid) {
        Log.d(TAG, "displayed " + guid);
    }

    public static void setTargetReachedInteraction(String guid) {
        Log.d(TAG, "target reached " + guid);
    }

    public static void clickedDisplayedInteraction(String guid) {
        Log.d(TAG, "clicked " + guid);
    }
}
