/*
 * Gives each test a fresh Robolectric app, served by StubHost from a temp copy of the
 * StubServer.ROOT files that a test may rewrite before launching. launch follows WelcomeActivity's
 * intent into MainActivity. The other helpers read the list, menus, toasts and dialogs, poll with
 * waitFor, and drain the main looper with idle. Services run only when runServices delivers the
 * queued starts and stops to controllers kept per class, so tests call it after each step that
 * starts or stops one.
 */
package com.telnoria;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telnoria.radio.R;
import com.telnoria.stubs.StubHost;
import com.telnoria.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import unnamed.RadioStation;

/** Starts the app as a user does, on the host of stubs/, and runs the services it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
    protected Application app;
    protected Path served;
    /**
     * Holds live services by class name, so a repeated start reaches the same instance, as it
     * would on a device.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A copy per test lets serve and settings change files without touching the fixtures in
        // StubServer.ROOT.
        served = Files.createTempDirectory("served");
        try (Stream<Path> files = Files.walk(StubServer.ROOT)) {
            // Files.walk yields parents before children, so each directory exists before its files
            // are copied. The root maps to the temp dir itself, which REPLACE_EXISTING lets the
            // copy overwrite while it is still empty.
            for (Path f : (Iterable<Path>) files::iterator)
                Files.copy(f, served.resolve(StubServer.ROOT.relativize(f).toString()),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        StubHost.start(served);
    }

    @After
    public void stopHost() {
        // The player and sleep timer are reset through static calls so they cannot leak into the
        // next test.
        MainActivity.releasePlayer();
        MainActivity.setSleepTimerActive(false);
        StubHost.stop();
    }

    /** Replaces a served file; null removes it. */
    protected void serve(String path, String text) throws Exception {
        // Files.delete throws if the file is already gone.
        if (text == null)
            Files.delete(served.resolve(path));
        else
            Files.write(served.resolve(path), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The served settings with some keys changed, e.g. "\"ad_type\": 1". */
    protected void settings(String entries) throws Exception {
        String json = new String(Files.readAllBytes(served.resolve("config/Ku_logo.json")), StandardCharsets.UTF_8);
        // Inserts the entries before the last closing brace; for example, {"a": 0} with "\"b\": 1"
        // becomes {"a": 0,"b": 1}. The file needs at least one member or the comma breaks it, and
        // a repeated key appears twice.
        serve("config/Ku_logo.json", json.substring(0, json.lastIndexOf('}')) + "," + entries + "}");
    }

    protected static boolean waitFor(BooleanSupplier cond) {
        // Polls through StubHost for up to 20000 ms; callers that do not assert on the result
        // simply carry on after a timeout.
        return StubHost.runUntil(cond, 20000);
    }

    /** Starts the launcher activity and follows it to MainActivity with its list loaded. */
    protected MainActivity launch() {
        // setup runs create, start and resume; the welcome screen must finish by itself, and the
        // intent it started builds MainActivity.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(waitFor(welcome::isFinishing));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertNotNull(next);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Loaded means the progress view is gone and the list has an adapter.
        assertTrue(waitFor(() -> main.findViewById(R.id.prg_loading).getVisibility() == View.GONE
                && list(main).getAdapter() != null));
        return main;
    }

    protected static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.recycler_view);
    }

    /** The names the list shows, "[ad]" for an ad. */
    protected static List<String> shown(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (Object item : ((StationAdapter) list(main).getAdapter()).getItems())
            names.add(item instanceof RadioStation ? ((RadioStation) item).name : "[ad]");
        return names;
    }

    /** The list's cell of the named station, laid out. */
    protected static View cell(MainActivity main, String name) {
        // Waits for the row to be in the list and laid out; after a timeout the next line throws
        // NullPointerException.
        waitFor(() -> shown(main).contains(name)
                && list(main).findViewHolderForAdapterPosition(shown(main).indexOf(name)) != null);
        return list(main).findViewHolderForAdapterPosition(shown(main).indexOf(name)).itemView;
    }

    protected static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        idle();
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The stations the list shows, ads left out. */
    protected static List<String> stations(MainActivity main) {
        List<String> names = shown(main);
        names.removeIf("[ad]"::equals);
        return names;
    }

    /** Opens a popup menu of the screen and picks the entry of that title. */
    protected static void pick(MainActivity main, int id, String title) {
        click(main, id);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Every entry with that exact title is clicked; a title not in the menu clicks nothing.
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
        settle(main);
    }

    /** Lets posted work and the task it starts finish (an interstitial shows first on some taps). */
    protected static void settle(MainActivity main) {
        idle();
        // The result is ignored, so a load that never finishes shows up in the caller's later
        // assertions.
        waitFor(() -> main.findViewById(R.id.prg_loading).getVisibility() == View.GONE);
    }

    protected static List<String> menu(MainActivity main, int id) {
        click(main, id);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ShadowPopupMenu.getLatestPopupMenu().getMenu().size(); i++)
            titles.add(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(i).getTitle().toString());
        return titles;
    }

    /** Taps a station and waits until it plays. */
    protected static void play(MainActivity main, String name) {
        cell(main, name).performClick();
        // Playing is judged by the play/pause button's background becoming ic_pause.
        assertTrue(waitFor(() -> art(main.findViewById(R.id.btn_play_pause)) == R.drawable.ic_pause));
    }

    /** The last activity the app started; the earlier ones are dropped. */
    protected static Intent lastStarted(Activity activity) {
        // getNextStartedActivity consumes the most recent start; the loop drains the older ones so
        // the next call sees only new starts.
        Intent last = shadowOf(activity).getNextStartedActivity();
        while (shadowOf(activity).getNextStartedActivity() != null)
            continue;
        return last;
    }

    protected static int art(View view) {
        // Returns the drawable resource id the background was created from, comparable with
        // R.drawable ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    protected static String lastToast() {
        // Null when no toast has shown; otherwise reads txt_message in the toast's own view, so it
        // needs toasts built with that layout.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txt_message)).getText().toString();
    }

    /** Delivers the service starts and stops the app asked for, as the system does. */
    @SuppressWarnings("unchecked")
    protected void runServices() throws Exception {
        Intent intent;
        // Starts are delivered before stops. The first start of a class creates its service and
        // later ones reuse it, each with flags 0 and start id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
            // A service that stopped itself during the command is destroyed and forgotten, as the
            // system would do.
            if (shadowOf(controller.get()).isStoppedBySelf())
                services.remove(name).destroy();
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            // A stop for a service that is not running here is ignored.
            if (controller != null)
                controller.destroy();
        }
    }

    protected Service service(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : controller.get();
    }
}
