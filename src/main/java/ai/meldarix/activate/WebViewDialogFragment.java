/*
 * Shows an interaction page full-screen in a dialog with a WebView, then turns taps inside that
 * page into native actions. When the page finishes loading, injected script restyles it, stores
 * the session id, and rewires its coupon button, forms and links so that they navigate to a fixed
 * notification-host prefix. shouldOverrideUrlLoading catches those navigations, parses their query
 * strings, closes the dialog, and reports the event through tracking and an optional listener. The
 * interaction is kept in a static field that newInstance sets, so newInstance must run before the
 * dialog is built. A static flag and an activity-scoped ViewModel record whether a dialog is
 * showing.
 */
package ai.meldarix.activate;

import ai.meldarix.activate.models.ClientInteractionRecord;
import ai.meldarix.activate.utils.AnimationUtils;
import ai.meldarix.sdk.api.MeldarixClient;
import ai.meldarix.sdk.api.models.Interaction;
import ai.meldarix.sdk.internal.LMeldarixClientInternal;
import ai.meldarix.sdk.internal.LMeldarixIntegration;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import java.net.URLDecoder;
import java.util.HashMap;

public class WebViewDialogFragment extends DialogFragment {

    /**
     * Created in onCreateDialog and set to null by its dismiss listener, so closeDialog and the
     * delayed close-button task can see that it is gone.
     */
    private Dialog interactionDialog;
    private String interactionUrlPath;

    /**
     * Colour string that is parsed only after the page finishes loading; until then the window
     * background stays transparent.
     */
    private String interactionBackgroundColor;

    /**
     * Scoped to the activity, so the showing flag and the URL, colour and guid it records are
     * shared beyond this fragment.
     */
    private InteractionViewModel interactionViewModel;

    /**
     * Static, so one flag covers every instance: newInstance sets it to true and onDismiss sets it
     * back to false.
     */
    private static boolean isShowing = false;

    /**
     * Static rather than stored in the arguments bundle; the guid and the animation settings are
     * read from it later, so a second newInstance call replaces it for any fragment already open.
     */
    private static Interaction mInteraction = null;

    /**
     * URL and colour go into the arguments so that they survive fragment recreation; isShowing
     * becomes true here, before the fragment is actually shown.
     */
    public static WebViewDialogFragment newInstance(Interaction interaction, String interactionUrlPath, String interactionBackgroundColor) {
        mInteraction = interaction;
        WebViewDialogFragment fragment = new WebViewDialogFragment();
        Bundle args = new Bundle();
        args.putString("interactionUrlPath", interactionUrlPath);
        args.putString("interactionBackgroundColor", interactionBackgroundColor);
        fragment.setArguments(args);
        isShowing = true;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both fields stay null.
        if (getArguments() != null) {
            interactionUrlPath = getArguments().getString("interactionUrlPath");
            interactionBackgroundColor = getArguments().getString("interactionBackgroundColor");
        }

        /* Meldarix Interactions */
        interactionViewModel = new ViewModelProvider(requireActivity()).get(InteractionViewModel.class);
    }

    @SuppressLint({"SetJavaScriptEnabled", "DialogFragmentCallbacksDetector"})
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Title-less dialog that back or outside taps can cancel; the resize input mode lets the
        // page shrink when the keyboard opens in its forms.
        interactionDialog = new Dialog(requireContext());
        interactionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        interactionDialog.setCancelable(true);
        if (interactionDialog.getWindow() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                interactionDialog.getWindow().setDecorFitsSystemWindows(true);
            }
            interactionDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        interactionDialog.setContentView(R.layout.nmg_meldarix_webview_popup);
        View closeButton = interactionDialog.findViewById(R.id.nmg_meldarix_wv_close);
        closeButton.setOnClickListener(view -> closeDialog());
        // Reveal the close button after a short delay
        new Handler(requireActivity().getMainLooper()).postDelayed(() -> {
            try {
                interactionDialog.findViewById(R.id.nmg_meldarix_wv_close).setVisibility(View.VISIBLE);
            } catch (Exception ignored) {
            }
        }, 2000);


        WebView webView = interactionDialog.findViewById(R.id.nmg_meldarix_wv_popup);


        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A null result means the URL is not on the notification host, so WebView loads it
                // normally. Both true and false from the helper return true here, so host URLs are
                // consumed and never loaded.
                Boolean response = shouldOverrideUrlResponse(view, request.getUrl().toString());
                if (response == null)
                    return super.shouldOverrideUrlLoading(view, request);
                else
                    return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // Centres each popup container horizontally and narrows it to 90% width when the
                // screen is wider than it is tall.
                String jsFunc = "document.querySelectorAll('.bee-popup-container').forEach(element => {\n" + //
                        "  element.style.marginLeft = 'auto';\n" + //
                        "  element.style.marginRight = 'auto';\n" + //
                        "  if (window.screen.width > window.screen.height) \n" + //
                        "    element.style.width = '90%';\n" + //
                        "});";
                // Writes the SDK session id into the page's localStorage; DOM storage must be
                // enabled for this.
                jsFunc += "localStorage.setItem('meldarix-session-id', '" +
                        LMeldarixClientInternal.getInstance().getMeldarixSessionId() + "');";
                jsFunc += "document.body.style.justifyContent = 'center';\n" + //
                        "document.body.style.display = 'flex';\n" + //
                        "document.body.style.alignItems = 'center';\n";

                /* Tracking codes/forms/links/button */
                // Coupon code.
                jsFunc += "try {var couponTxt = document.getElementById('meldarix-coupon-code-text').innerText;" //
                        + " document.getElementById('meldarix-coupon-code-button').addEventListener('click', function() {\n"
                        + "  window.location.href = 'https://notify-mobile.sdk.example/coupon-code?couponCode='+couponTxt;\n"
                        + "});} catch (e) {}";
                // Form codes.
                jsFunc += "try {for (var i=0; i<document.forms.length; i++) {\n" +
                        "document.forms[i].method=\"GET\";\n" +
                        "document.forms[i].action=\"https://notify-mobile.sdk.example/form\"}} catch(e) {}";
                // Button codes.
                jsFunc += "try { var hrefs = document.getElementsByTagName(\"A\");\n" + //
                        "for (var i=0; i<hrefs.length; i++)\n" + //
                        "    {\n" + //
                        "        var href = hrefs[i];\n" + //
                        "        href.addEventListener(\"click\", function (event) {\n" + //
                        "            var targetElement = event.target;\n" +
                        "            var additionalParams = \"\";\n" +
                        "            var txt = \"\";\n" +
                        "            while (targetElement != null && targetElement.tagName != \"A\") {\n" +
                        "                if (targetElement.getAttribute(\"alt\")) { \n" +
                        "                    if (txt.length === 0) txt = targetElement.getAttribute(\"alt\");\n" +
                        "                    additionalParams += \"&alt=\"+targetElement.getAttribute(\"alt\");\n" +
                        "                }\n" +
                        "                if (targetElement.getAttribute(\"title\")) {\n" +
                        "                    txt = targetElement.getAttribute(\"title\");\n" +
                        "                    additionalParams += \"&title=\"+targetElement.getAttribute(\"title\");\n" +
                        "                }\n" +
                        "                targetElement = targetElement.parentElement;\n" +
                        "            }\n" +
                        "            txt = targetElement.innerText ? targetElement.innerText : txt;\n" +
                        "            var external = targetElement.target === \"_blank\" ? 1 : 0;\n" +
                        "            window.location.href = 'https://notify-mobile.sdk.example/button-click?text='+txt+'&external='+external+'&target='+encodeURIComponent(targetElement.href)+additionalParams;\n" +
                        "        });\n" +
                        "    }} catch(e) {}";

                // Runs the script as a javascript: URL wrapped in a function.
                webView.loadUrl("javascript:(function udiL(){ " + jsFunc + ";})()");

                // The colour appears together with the content.
                ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(interactionBackgroundColor));
                try {
                    if (interactionDialog.getWindow() != null) {
                        interactionDialog.getWindow().setBackgroundDrawable(colorDrawable);
                    }
                } catch (Exception ignored) {
                }
                webView.setVisibility(View.VISIBLE);
                // Falls back to 500 ms. The WebView's parent fades in from the interaction's
                // position, with its bounce setting.
                Integer animationDuration = (mInteraction.getAnimationDuration() != null ? mInteraction.getAnimationDuration() : 500);
                AnimationUtils.fadeInFrom((View) webView.getParent(), animationDuration, mInteraction.getPosition(), mInteraction.getBounce());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // On API 23 and above, a reported load error closes the dialog; below that, the
                // default handling applies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        WebViewDialogFragment.this.dismiss();
                    } catch (Exception e) {
                        Log.e("MeldarixInteractions", "Error dismissing dialog: " + e.getMessage(), e);
                    }
                } else {
                    super.onReceivedError(view, request, error);
                }
            }
        };

        // JavaScript is needed for the injected script. No-cache mode plus clearCache means each
        // show fetches the page again.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setWebViewClient(webViewClient);
        webView.clearCache(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadUrl(interactionUrlPath);
        // Hidden until onPageFinished or a pageLoaded message shows it, so the page is not seen
        // before it is styled.
        webView.setVisibility(View.GONE);

        // Clears the field and the ViewModel flag for dismissals that do not go through
        // closeDialog, such as a cancel by back press.
        interactionDialog.setOnDismissListener(dialogInterface -> {
            interactionDialog = null;
            interactionViewModel.setDialogShowing(false);
        });

        if (interactionDialog.getWindow() != null) {
            // No dimming and no window animation; AnimationUtils supplies the entry effect
            // instead.
            interactionDialog.getWindow().setDimAmount(0.0f);
            WindowManager.LayoutParams windowAttributes = interactionDialog.getWindow().getAttributes();
            windowAttributes.windowAnimations = 0;
        }
        interactionDialog.show();
        interactionDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        interactionDialog.getWindow().setBackgroundDrawable(colorDrawable);

        /* Meldarix Interactions */
        interactionViewModel.setDialogShowing(true);
        // Records the URL, colour and guid in the shared ViewModel alongside the showing flag.
        interactionViewModel.setInteractionUrlPath(interactionUrlPath);
        interactionViewModel.setInteractionBackgroundColor(interactionBackgroundColor);
        interactionViewModel.setInteractionGuid(mInteraction.getGuid());

        return interactionDialog;
    }

    /* Meldarix Interactions */
    // JS Callback Response
    private Boolean shouldOverrideUrlResponse(WebView view, String webURL) {
        // Case-insensitive prefix match. Any other URL returns null.
        if (webURL.toLowerCase().startsWith("https://notify-mobile.sdk.example/")) {
            // Every host URL, including closeWindow and pageLoaded, is reported as a click on the
            // interaction.
            LMeldarixIntegration.clickedDisplayedInteraction(mInteraction.getGuid());
            HashMap<String, String> values = getParamsFromUrl(webURL);
            RecordType recordType = null;
            // Substring checks run over the whole URL in this order, and the first match wins;
            // closeWindow and error only close the dialog and set no record type.
            if (webURL.contains("closeWindow") ||
                    webURL.contains("error")) {
                closeDialog();
            } else if (webURL.contains("pageLoaded")) {
                view.setVisibility(View.VISIBLE);
            } else if (webURL.contains("coupon-code")) {
                String couponCode = values.get("couponCode");
                copyToClipboard(couponCode);
                recordType = RecordType.COPY_TO_CLIPBOARD;
                closeDialog();
            } else if (webURL.contains("form")) {
                recordType = RecordType.FORM_SUBMIT;
                closeDialog();
            } else if (webURL.contains("button-click")) {
                recordType = RecordType.BUTTON_PRESS;
                closeDialog();
            }
            // Only events that have a record type and at least one parsed parameter reach the
            // callback, and these return true. Everything else returns false, which the caller
            // also treats as handled.
            if (recordType != null && !values.isEmpty()) {
                interactionsCallback(recordType, values);
                return true;
            }
            return false;
        }
        return null;
    }

    private void interactionsCallback(RecordType recordType, HashMap<String, String> values) {
        // Tracks an event named after the record type, e.g. MELDARIX_INTERACTION_BUTTON_PRESS.
        MeldarixClient.track("MELDARIX_INTERACTION_" + recordType.name());
        try {
            if (recordType.equals(RecordType.BUTTON_PRESS) && values.containsKey("target")) {
                // The link target is URL-decoded as UTF-8 before it is parsed into a Uri.
                String target = URLDecoder.decode(values.get("target"), "UTF-8");
                boolean external = false;
                if (values.containsKey("external")) {
                    String externalValue = values.get("external");
                    if (externalValue != null) {
                        external = externalValue.equals("1");
                    }
                }
                Uri uriData = Uri.parse(target);
                // http links, or targets containing the host app's package id, open in a VIEW
                // intent only when the link was _blank. mailto and sms open a SENDTO chooser, and
                // tel opens the dialer. Other targets start nothing but still reach the listener.
                boolean isHttpOrAppPackageId = target.indexOf("http") == 0 || target.contains(LMeldarixIntegration.getPackageId());
                if (isHttpOrAppPackageId && external) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uriData);
                    startActivity(browserIntent);
                } else if (target.indexOf("mailto:") == 0 || target.indexOf("sms:") == 0) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(uriData);
                    intent.putExtra(Intent.EXTRA_EMAIL, uriData);
                    startActivity(Intent.createChooser(intent, null));
                } else if (target.indexOf("tel:") == 0) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, uriData);
                    intent.setData(uriData);
                    startActivity(intent);
                }
            }

            // The listener is optional. Exceptions from starting intents or from the listener are
            // logged, not rethrown.
            if (MeldarixActivate.getMeldarixInteractionsListener() != null) {
                ClientInteractionRecord clientInteractionRecord = new ClientInteractionRecord(
                        recordType,
                        values
                );
                MeldarixActivate.getMeldarixInteractionsListener().interactionsCallback(mInteraction, clientInteractionRecord);
            }
        } catch (Exception e) {
            Log.e("MeldarixInteractions", "Error in interactionsCallback: " + e.getMessage(), e);
        }
    }

    private HashMap<String, String> getParamsFromUrl(String webURL) {
        HashMap<String, String> values = new HashMap<>();
        if (!webURL.contains("?")) {
            return values;
        }
        String webParams = webURL.split("\\?")[1];
        String[] params = webParams.split("&");
        for (String param : params) {
            String[] keyValue = param.split("=");
            if (keyValue.length == 2) {
                keyValue[0] = Uri.decode(keyValue[0]);
                keyValue[1] = Uri.decode(keyValue[1]);
                values.put(keyValue[0], keyValue[1]);
            }
        }
        return values;
    }

    /**
     * Needs an attached activity, since requireActivity throws otherwise.
     */
    private void copyToClipboard(String couponCode) {
        ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Coupon Code", couponCode);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Clears the ViewModel flag, dismisses the raw dialog if it still exists, and then dismisses
     * the fragment itself.
     */
    private void closeDialog() {
        if (interactionViewModel != null) {
            interactionViewModel.setDialogShowing(false);
        }
        if (interactionDialog != null) {
            interactionDialog.dismiss();
        }
        dismiss();
    }

    /**
     * Resets the static flag on every dismissal path, including cancel and errors.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        isShowing = false;
    }

    public static boolean isShowing() {
        return isShowing;
    }

}
