/*
 * Starts the app as the launcher would, under Robolectric: WelcomeActivity with the stand-in
 * server running, on to MainActivity with the station list; prints what the screen shows and
 * writes target/screenshot.png. Run it with the README's start command.
 */
package com.telnoria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telnoria.MainActivity;
import com.telnoria.StationAdapter;
import com.telnoria.WelcomeActivity;
import com.telnoria.radio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import unnamed.RadioStation;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Before
    public void startHost() throws Exception {
        StubHost.start();
    }

    @After
    public void stopHost() {
        MainActivity.releasePlayer();
        StubHost.stop();
    }

    @Test
    public void start() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        StubHost.runUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null, 30000);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("WelcomeActivity did not open MainActivity: " + next);
        // Robolectric only records the intent that WelcomeActivity starts and launches nothing
        // itself, so the test builds MainActivity from that same intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        StubHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 30000);
        // the banner and the logos arrive a moment later
        StubHost.runUntil(() -> false, 3000);

        View root = main.getWindow().getDecorView();
        // 720 by 1280 pixels is the 360 by 640 dp of the config qualifiers at xhdpi's density of
        // 2, so the layout and the screenshot match that screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        System.out.println("Title: " + ((TextView) main.findViewById(R.id.txt_title)).getText());
        StationAdapter adapter = (StationAdapter) list.getAdapter();
        System.out.println("Stations listed (" + (adapter == null ? 0 : adapter.getItemCount()) + "):");
        if (adapter != null)
            for (Object item : adapter.getItems())
                System.out.println("  " + (item instanceof RadioStation ? ((RadioStation) item).name : "[ad]"));
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        if (adapter == null || adapter.getItemCount() == 0)
            throw new AssertionError("No stations listed");
    }
}
