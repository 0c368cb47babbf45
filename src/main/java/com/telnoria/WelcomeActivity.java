/*
 * Start screen that loads a JSON configuration in the background, saves its ad and feature
 * settings to Prefs, then decides where to go. A force_update value of 1004 shows a dialog that
 * cannot be dismissed and either sends the user to the app's store page or exits. Any other result
 * opens MainActivity and closes this screen. If the configuration cannot be read or parsed,
 * earlier stored values are kept and MainActivity opens.
 */
package com.telnoria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.telnoria.radio.R;

import org.json.JSONObject;

public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // AsyncTask runs doInBackground off the main thread and onPostExecute back on it; the task
        // holds a reference to this activity.
        new ConfigLoadTask().execute();
    }

    class ConfigLoadTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Stays "NO" when reading or parsing fails, which leads to MainActivity.
            String result = "NO";

            try {
                String json = Prefs.readUrl("https://radio-config.example/config/Ku_logo.json");
                // A null read stores nothing, so values saved on an earlier launch stay in place.
                if (json != null) {
                    // Malformed text throws here, before any value is stored. optInt and optString
                    // fall back to the given default for a missing key, so
                    // {"interstitial_count":5} stores 5 there, 3 for num_of_native_ad and 2 for
                    // banner_position. Ad unit ids fall back to the app's string resources, and
                    // the country list falls back to empty. optString also turns the number 1004
                    // into the text "1004".
                    JSONObject jsonObject = new JSONObject(json);
                    // Radio click setting
                    Prefs.putInt(MyApplication.getAppContext(), "radio_click_enable", jsonObject.optInt("radio_click_enable", 0));
                    // Interstitial count
                    Prefs.putInt(MyApplication.getAppContext(), "interstitial_count", jsonObject.optInt("interstitial_count", 3));
                    // Number of native ads
                    Prefs.putInt(MyApplication.getAppContext(), "num_of_native_ad", jsonObject.optInt("num_of_native_ad", 3));
                    // Force update version
                    result = jsonObject.optString("force_update", "NO");
                    // Banner Admob placement
                    Prefs.putInt(MyApplication.getAppContext(), "banner_position", jsonObject.optInt("banner_position", 2));
                    // Ad type
                    Prefs.putInt(MyApplication.getAppContext(), "ad_type", jsonObject.optInt("ad_type", 0));
                    // Admob Application
                    Prefs.putString(MyApplication.getAppContext(), "admob_app", jsonObject.optString("admob_app", getString(R.string.admob_app_id)));
                    // Admob Banner
                    Prefs.putString(MyApplication.getAppContext(), "admob_banner", jsonObject.optString("admob_banner", getString(R.string.admob_banner_id)));
                    // Admob Interstitial
                    Prefs.putString(MyApplication.getAppContext(), "admob_interstitial", jsonObject.optString("admob_interstitial", getString(R.string.admob_interstitial_id)));
                    // Admob Native
                    Prefs.putString(MyApplication.getAppContext(), "admob_native", jsonObject.optString("admob_native", getString(R.string.admob_native_id)));
                    // Fan Banner
                    Prefs.putString(MyApplication.getAppContext(), "fan_banner", jsonObject.optString("fan_banner", getString(R.string.fan_banner_id)));
                    // Fan Interstitial
                    Prefs.putString(MyApplication.getAppContext(), "fan_interstitial", jsonObject.optString("fan_interstitial", getString(R.string.fan_interstitial_id)));
                    // Fan Native
                    Prefs.putString(MyApplication.getAppContext(), "fan_native", jsonObject.optString("fan_native", getString(R.string.fan_native_id)));
                    // Countries with native ads enabled
                    Prefs.putString(MyApplication.getAppContext(), "native_ad_enable_country", jsonObject.optString("native_ad_enable_country", ""));
                }
            } catch (Exception ignored) {
                // Do nothing
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // A screen that was left or recreated meanwhile shows and starts nothing.
            if (isFinishing() || isDestroyed())
                return;
            // result is never null, since both of its sources fall back to "NO". Lower-casing
            // leaves digits unchanged, so only the exact text 1004 matches.
            if (result.toLowerCase().equals("1004")) {
                // With setCancelable(false) below, Back or an outside tap cannot dismiss the
                // dialog, so one of the two buttons must be chosen.
                new AlertDialog.Builder(WelcomeActivity.this)
                        .setTitle(WelcomeActivity.this.getString(R.string.welcome_force_update_title))
                        .setMessage(WelcomeActivity.this.getString(R.string.welcome_force_update_body))
                        .setPositiveButton(WelcomeActivity.this.getString(R.string.welcome_force_update_action),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            // The market: scheme opens a store app for this
                                            // package; if no app handles it,
                                            // ActivityNotFoundException leads to the web page for
                                            // the same id.
                                            Uri uri = Uri.parse("market://details?id=" + MyApplication.getAppContext().getPackageName());
                                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(goToMarket);
                                        } catch (ActivityNotFoundException e) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                                    "https://play.google.com/store/apps/details?id="
                                                            + MyApplication.getAppContext().getPackageName())));
                                        }
                                        // This screen closes whichever page was opened.
                                        WelcomeActivity.this.finish();
                                    }
                                })
                        .setNegativeButton(WelcomeActivity.this.getString(R.string.dialog_exit_action),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // Exit closes this screen without opening MainActivity.
                                        WelcomeActivity.this.finish();
                                    }
                                })
                        .setCancelable(false)
                        .show();
            } else {
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                WelcomeActivity.this.startActivity(intent);
                // Finishing keeps this screen off the back stack, so Back from MainActivity does
                // not return to it.
                WelcomeActivity.this.finish();
            }
        }
    }
}
