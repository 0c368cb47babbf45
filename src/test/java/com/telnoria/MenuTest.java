/*
 * Exercises the rate menu's entries and MainActivity's start and back behaviour. Entries are
 * chosen by exact title through pick, and lastStarted reads what they launched. Fake mail or
 * browser activities are registered first wherever an entry needs one to resolve.
 */
package com.telnoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;

import com.telnoria.radio.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class MenuTest extends AppTestBase {

    @Test
    public void rateContactAndShare() {
        MainActivity main = launch();
        pick(main, R.id.layout_rate, "★   Rate & Review");
        assertEquals("market://details?id=com.telnoria.radio", lastStarted(main).getDataString());

        pick(main, R.id.layout_rate, "☎   Contact Us");
        // With no mail app the contact entry only toasts; once a fake activity with a mailto
        // SENDTO filter exists, it sends a mailto intent carrying one address.
        assertEquals(app.getString(R.string.no_email_toast), lastToast());
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("mail.app", "Mail"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("mail.app", "Mail"), mail);
        pick(main, R.id.layout_rate, "☎   Contact Us");
        Intent sent = lastStarted(main);
        assertEquals(Uri.parse("mailto:"), sent.getData());
        assertEquals("feedback@radio.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        pick(main, R.id.layout_rate, "🔗   Share With Friends");
        Intent chooser = lastStarted(main);
        // Sharing goes through a chooser whose EXTRA_INTENT holds the web store link as text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.telnoria.radio", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void storeLinksFallBackToTheWebListing() {
        MainActivity main = launch();
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
        // market link fails and the https listing, resolved by the fake browser, is expected
        // instead.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("web.browser", "Browser"));
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("web.browser", "Browser"), web);
        pick(main, R.id.layout_rate, "★   Rate & Review");
        assertEquals("https://play.google.com/store/apps/details?id=com.telnoria.radio", lastStarted(main).getDataString());
    }

    @Test
    public void startAsksForTheBatteryExemptionAndBackTwiceExits() {
        MainActivity main = launch();
        // Launch must ask to exempt the app's own package from battery optimisation.
        Intent battery = lastStarted(main);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.telnoria.radio", battery.getDataString());

        main.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // After 2100 ms the first press has expired, so the next back only warns again, and a
        // prompt third press finishes.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
