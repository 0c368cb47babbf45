/*
 * Checks favourites as a user meets them. A long press offers add or remove in the dialog title,
 * and the positive button applies the choice. The result lands in DatabaseHelper and survives a
 * new launch. The tests also cover the favourites view's buttons and the hint for an empty list.
 */
package com.telnoria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.telnoria.radio.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

import unnamed.DatabaseHelper;

public class FavouritesTest extends AppTestBase {

    /**
     * Returns the dialog title so the caller can check which action was offered before confirming
     * it.
     */
    private String toggle(MainActivity main, String name) {
        cell(main, name).performLongClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String title = shadowOf(dialog).getTitle().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(main);
        return title;
    }

    @Test
    public void longPressAddsAndRemovesFavouritesThatSurviveARestart() {
        MainActivity main = launch();
        assertEquals(app.getString(R.string.add_to_favourite), toggle(main, "Newroz FM"));
        assertEquals(app.getString(R.string.added_to_favourite_toast), lastToast());
        DatabaseHelper helper = DatabaseHelper.getInstance(app);
        // The helper is opened and closed here because its query methods need open first.
        helper.open();
        assertEquals(Collections.singletonList("https://radio-data.example/media/tone.mp3"), helper.getFavouriteUrls());
        helper.close();

        // A new launch must still find the favourite, read back from the database.
        main = launch();
        click(main, R.id.img_favourite);
        settle(main);
        assertEquals(Collections.singletonList("Newroz FM"), stations(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_back).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.img_category).getVisibility());

        assertEquals(app.getString(R.string.remove_from_favourite), toggle(main, "Newroz FM"));
        assertEquals(app.getString(R.string.removed_from_favourite_toast), lastToast());
        // Removing inside the favourites view empties it at once; back restores the full list and
        // the category button.
        assertEquals(Collections.emptyList(), stations(main));
        click(main, R.id.img_back);
        assertEquals(StationListTest.ALL, stations(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_category).getVisibility());
    }

    @Test
    public void noFavouritesShowsAHint() {
        MainActivity main = launch();
        click(main, R.id.img_favourite);
        settle(main);
        assertEquals(app.getString(R.string.favourite_hint), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The hint shows and the full list stays, starting with its first two stations.
        assertEquals(Arrays.asList("Radio Zagros", "Newroz FM"), stations(main).subList(0, 2));
    }
}
