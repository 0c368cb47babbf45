/*
 * Checks the station list that MainActivity builds from the served stations.json. It covers seven
 * stations in a fixed order in a four-column grid, a favourite offered for removal on long press,
 * and the messages shown when the download fails or no network is active. It also covers the
 * volume bar, trimmed case-insensitive search, the category menu with its filters and how the menu
 * changes with the data, and the list-mode and day-night toggles.
 */
package com.telnoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.telnoria.radio.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import unnamed.DatabaseHelper;

public class StationListTest extends AppTestBase {
    /**
     * The order the list shows after launch with the default data; tests that filter the list and
     * then restore it compare against this.
     */
    static final List<String> ALL = Arrays.asList("Radio Zagros", "Newroz FM", "Stran Live", "Smooth Jazz FM",
            "dilan radio", "City Talk", "Radio Player App");

    @Test
    public void stationsShowInAFourColumnGridWithFavouritesMarked() {
        DatabaseHelper helper = DatabaseHelper.getInstance(app);
        helper.open();
        // The favourite is stored by stream URL before launch; the long press below expects Smooth
        // Jazz FM to be the favourite, so this URL must stay that station's in the served data.
        helper.addFavourite("https://radio-data.example/media/tone.aac");
        helper.close();
        MainActivity main = launch();
        assertEquals(ALL, stations(main));
        assertEquals(4, ((GridLayoutManager) list(main).getLayoutManager()).getSpanCount());
        cell(main, "Smooth Jazz FM").performLongClick();
        idle();
        assertEquals(app.getString(R.string.remove_from_favourite), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void failedDownloadShowsServerErrorOrNoNetwork() throws Exception {
        // Serving null for the station file makes the download fail, which shows the server error
        // text.
        serve("server/stations.json", null);
        MainActivity main = launch();
        TextView message = main.findViewById(R.id.txt_message);
        assertEquals(app.getString(R.string.server_error), message.getText().toString());

        // With no active network, the next launch shows the no-network message and toast instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main = launch();
        assertEquals(app.getString(R.string.no_network_connection_message),
                ((TextView) main.findViewById(R.id.txt_message)).getText().toString());
        assertEquals(app.getString(R.string.no_network_connection_toast), lastToast());
    }

    @Test
    public void volumeBarSetsTheMusicVolume() {
        MainActivity main = launch();
        ((SeekBar) main.findViewById(R.id.sb_volume)).setProgress(4);
        assertEquals(4, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void searchMatchesTrimmedCaseInsensitiveNamesAndCloseRestoresAll() {
        MainActivity main = launch();
        click(main, R.id.img_search);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_search).getVisibility());
        ((EditText) main.findViewById(R.id.edt_search)).setText("  RADIO ");
        assertEquals(Arrays.asList("Radio Zagros", "dilan radio", "Radio Player App"), stations(main));
        // Closing search brings back all seven stations and the title bar.
        click(main, R.id.img_close);
        assertEquals(ALL, stations(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_title).getVisibility());
    }

    @Test
    public void categoryMenuOffersEachCategoryAndTheFilters() {
        MainActivity main = launch();
        // The menu starts with the station count, then the categories, then three fixed filter
        // entries.
        assertEquals(Arrays.asList("( 7 ) All Radio Stations", "Other", "News", "Music", "- Has logo",
                "- Sort Radio Stations by A-Z", "- Records"), menu(main, R.id.img_category));
        pick(main, R.id.img_category, "Music");
        // A category keeps the list order and becomes the title.
        assertEquals(Arrays.asList("Stran Live", "Smooth Jazz FM", "dilan radio"), stations(main));
        assertEquals("Music", ((TextView) main.findViewById(R.id.txt_title)).getText().toString());
        pick(main, R.id.img_category, "Other");
        assertEquals(Arrays.asList("City Talk", "Radio Player App"), stations(main));
        pick(main, R.id.img_category, "- Has logo");
        // Only dilan radio drops out under the logo filter, leaving 6 of 7.
        assertFalse(stations(main).contains("dilan radio"));
        assertEquals(6, stations(main).size());
        pick(main, R.id.img_category, "- Sort Radio Stations by A-Z");
        // The sort is case-sensitive: dilan radio comes after every capitalised name, as lowercase
        // sorts after uppercase in plain string order.
        assertEquals(Arrays.asList("City Talk", "Newroz FM", "Radio Player App", "Radio Zagros", "Smooth Jazz FM",
                "Stran Live", "dilan radio"), stations(main));
        pick(main, R.id.img_category, "( 7 ) All Radio Stations");
        assertEquals(ALL, stations(main));
    }

    @Test
    public void otherComesFirstOnlyWhenSomeButNotAllStationsAreOther() throws Exception {
        // When every station is in Other, no category entries appear at all; a single different
        // category, such as Jazz, is listed.
        serve("server/stations.json", "[{\"name\":\"A\",\"url\":\"u1\",\"logo\":\"\",\"category\":\"Other\"},"
                + "{\"name\":\"B\",\"url\":\"u2\",\"logo\":\"\",\"category\":\"Other\"}]");
        assertEquals(Arrays.asList("( 2 ) All Radio Stations", "- Has logo", "- Sort Radio Stations by A-Z", "- Records"),
                menu(launch(), R.id.img_category));
        serve("server/stations.json", "[{\"name\":\"A\",\"url\":\"u1\",\"logo\":\"\",\"category\":\"Jazz\"}]");
        assertEquals(Arrays.asList("( 1 ) All Radio Stations", "Jazz", "- Has logo", "- Sort Radio Stations by A-Z", "- Records"),
                menu(launch(), R.id.img_category));
    }

    @Test
    public void modeAndThemeTogglesSwitchListAndColours() {
        MainActivity main = launch();
        click(main, R.id.layout_mode);
        // An exact class check is needed here, because GridLayoutManager extends
        // LinearLayoutManager and instanceof would also pass for the grid.
        assertTrue(list(main).getLayoutManager().getClass() == LinearLayoutManager.class);
        // The mode icon shows the layout a click would switch to: ic_grid while the list is
        // linear, ic_list while it is a grid.
        assertEquals(R.drawable.ic_grid, art(main.findViewById(R.id.img_mode)));
        click(main, R.id.layout_privacy);
        assertEquals(R.drawable.ic_night, art(main.findViewById(R.id.img_privacy)));
        // The theme toggle switches the icon to night and cell backgrounds to item_night; a second
        // click returns them to item_day.
        assertEquals(app.getColor(R.color.item_night), ((ColorDrawable) cell(main, "City Talk").getBackground()).getColor());
        click(main, R.id.layout_mode);
        assertTrue(list(main).getLayoutManager() instanceof GridLayoutManager);
        assertEquals(R.drawable.ic_list, art(main.findViewById(R.id.img_mode)));
        click(main, R.id.layout_privacy);
        assertEquals(app.getColor(R.color.item_day), ((ColorDrawable) cell(main, "City Talk").getBackground()).getColor());
    }
}
