/*
 * Checks the app's ads end to end through AppTestBase. It covers which banner shows for each
 * ad_type setting, when a layout-mode tap raises an interstitial and resets the tap counter, where
 * native ads land in the station list, and that disabling ads keeps them out. Each test edits the
 * served settings or station file before launch.
 */
package com.telnoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;

import com.telnoria.radio.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdsTest extends AppTestBase {

    /**
     * Returns the first child of the lower banner container with the given class, or null.
     */
    private static View banner(MainActivity main, Class<?> type) {
        ViewGroup container = main.findViewById(R.id.ad_view_container_upper_bottom);
        for (int i = 0; i < container.getChildCount(); i++)
            if (type.isInstance(container.getChildAt(i)))
                return container.getChildAt(i);
        return null;
    }

    /**
     * Indices of the ads in the full shown list, with stations and ads counted together.
     */
    private static List<Integer> adSlots(MainActivity main) {
        List<Integer> slots = new ArrayList<>();
        List<String> names = shown(main);
        for (int i = 0; i < names.size(); i++)
            if (names.get(i).equals("[ad]"))
                slots.add(i);
        return slots;
    }

    @Test
    public void bannerShowsFromTheChosenNetwork() throws Exception {
        MainActivity main = launch();
        View admob = banner(main, com.google.android.gms.ads.AdView.class);
        assertTrue(waitFor(() -> admob.getVisibility() == View.VISIBLE));

        // ad_type 1 expects the facebook banner shown and the gms one gone; ad_type 2 with an
        // empty fan_banner expects the gms banner back.
        settings("\"ad_type\": 1");
        main = launch();
        View fan = banner(main, com.facebook.ads.AdView.class);
        assertTrue(waitFor(() -> fan.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, banner(main, com.google.android.gms.ads.AdView.class).getVisibility());

        settings("\"ad_type\": 2, \"fan_banner\": \"\"");
        main = launch();
        View fallback = banner(main, com.google.android.gms.ads.AdView.class);
        assertTrue(waitFor(() -> fallback.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, banner(main, com.facebook.ads.AdView.class).getVisibility());
    }

    /**
     * Three taps raise number_click to 1, 2 and 3; the fourth must still switch the list to a
     * GridLayoutManager, with or without an interstitial.
     */
    private void tapModeFourTimes(MainActivity main) {
        for (int i = 1; i <= 3; i++) {
            click(main, R.id.layout_mode);
            assertEquals(i, Prefs.getInt(app, "number_click"));
        }
        click(main, R.id.layout_mode);
        idle();
        assertTrue(list(main).getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void everyFourthCountedTapShowsAnInterstitialAndStillActs() throws Exception {
        for (String adType : new String[]{"0", "1"}) {
            settings("\"ad_type\": " + adType);
            tapModeFourTimes(launch());
            assertEquals(0, Prefs.getInt(app, "number_click"));
        }
    }

    @Test
    public void withNoInterstitialLoadedTheCountStaysAndTheTapActs() throws Exception {
        // An empty interstitial id loads nothing, so the count is expected to stay at 3 instead of
        // resetting to 0.
        settings("\"admob_interstitial\": \"\"");
        tapModeFourTimes(launch());
        assertEquals(3, Prefs.getInt(app, "number_click"));
    }

    @Test
    public void nativeAdsGoAtSlot1UnderTenStations() {
        MainActivity main = launch();
        assertTrue(waitFor(() -> shown(main).contains("[ad]")));
        assertEquals(Arrays.asList(1), adSlots(main));
    }

    @Test
    public void nativeAdsGoAt5ThenEvery21Or23AndOnlyOnce() throws Exception {
        // Forty stations, S0 to S39: with ad_type 1 the ads sit at indices 5 and 26, twenty
        // stations apart, and no third ad follows the fifteen stations after index 26.
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < 40; i++)
            json.append(i == 0 ? "" : ",").append("{\"name\":\"S").append(i).append("\",\"url\":\"u").append(i)
                    .append("\",\"logo\":\"\",\"category\":\"Music\"}");
        serve("server/stations.json", json.append("]").toString());
        settings("\"ad_type\": 1");
        MainActivity main = launch();
        assertTrue(waitFor(() -> shown(main).contains("[ad]")));
        assertEquals(Arrays.asList(5, 26), adSlots(main));
        // Opening and closing search must bring back the same two slots, with no ads added again.
        click(main, R.id.img_search);
        click(main, R.id.img_close);
        assertEquals(Arrays.asList(5, 26), adSlots(main));
    }

    @Test
    public void adsDisabledKeepsTheListFree() {
        Prefs.putBoolean(app, "is_ads_disable", true);
        MainActivity main = launch();
        long loaded = SystemClock.uptimeMillis();
        // The condition turns true only after 11 seconds of uptime, so any ads arriving late would
        // already be in the list before the check.
        waitFor(() -> SystemClock.uptimeMillis() > loaded + 11000);
        assertFalse(shown(main).contains("[ad]"));
    }
}
