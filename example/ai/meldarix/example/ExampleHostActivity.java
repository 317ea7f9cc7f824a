/*
 * Starts the SDK from a host activity: it builds a one-interaction configuration whose page
 * address comes from the launching intent, registers a listener that logs each interaction record,
 * then starts the module on this activity.
 */
package ai.meldarix.example;

import ai.meldarix.activate.MeldarixActivate;
import ai.meldarix.sdk.internal.LMeldarixIntegration;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

/** A host app's activity: configures the SDK (the stand-in's init), sets a listener, starts the module. */
public class ExampleHostActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no pageUrl extra this is null, and the path in the JSON becomes the text null.
        String pageUrl = getIntent().getStringExtra("pageUrl");
        LMeldarixIntegration.init(getApplication(), "{\"interactions\":[{\"guid\":\"welcome\",\"targets\":{},"
                + "\"displayTriggers\":{}}],\"paths\":{\"welcome\":\"" + pageUrl + "\"}}");
        MeldarixActivate.setMeldarixInteractionsListener((interaction, record) ->
                Log.i("ExampleHost", interaction.getGuid() + ": " + record.getType() + " " + record.getValues()));
        MeldarixActivate.start(this);
    }
}
