/*
 * Drives the main screen of a radio streaming app. It downloads a station list and shows it as a
 * grid or a list with native ads mixed in, and it plays the chosen stream through one static
 * player that every instance shares. Stations, ad objects and category titles live in this
 * activity's lists. Background tasks filter or rebuild those lists, pass each result through
 * applyNativeAds, and hand it to showStations, which builds a new adapter every time. Mode, theme,
 * filter and play actions go through handleAction so that an interstitial can appear every few
 * taps. Sleep timer, recording and notification work is left to services, and two receivers,
 * registered in onResume and unregistered in onPause, send their progress back to the icons and
 * the timer text.
 */
package com.telnoria;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnoria.radio.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.material.snackbar.Snackbar;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import unnamed.DatabaseHelper;
import unnamed.GridSpacingItemDecoration;
import unnamed.RadioStation;
import unnamed.StorageUtils;

public class MainActivity extends Activity {

    /** Media player instances */
    private static ExoPlayer player;
    /** This screen's listener on the player; it is replaced on each play and removed at destroy */
    private Player.Listener playerListener;
    /**  Ad instances */
    private AdView facebookBannerAd;
    /**
     * Both banner views are added to the same container in onCreate and start hidden. Whichever
     * network's load callback fires first makes its own view visible and hides the other one.
     */
    private com.google.android.gms.ads.AdView admobBannerAd;
    private InterstitialAd facebookInterstitial;
    /**
     * Kept after the load so the native-ad callbacks and onResume can check nativeAdLoader.isLoading()
     * before splicing ads in or starting another load.
     */
    private AdLoader nativeAdLoader;
    private com.google.android.gms.ads.interstitial.InterstitialAd admobInterstitial;
    /**
     * True when the pending interstitial is the AdMob one held in admobInterstitial. handleAction
     * reads it to choose between the deferred AdMob show and the immediate Audience Network show.
     */
    private boolean useFallbackAd;
    /**
     * Set by the load callbacks of either network and cleared at the start of every load, so
     * handleAction only tries to show an ad after one has actually arrived.
     */
    boolean interstitialReady;
    /** Adapters */
    private StationAdapter stationAdapter;
    /** Views */
    private FastScrollRecyclerView recyclerView;
    TextView timerText;
    private RelativeLayout searchLayout, titleLayout;
    private ProgressBar progressBar;
    private EditText searchEdit;
    private TextView titleText, messageText;
    private ImageView searchIcon, categoryIcon, clockIcon, backIcon, favouriteIcon;
    private Button playPauseButton;
    private ImageView modeIcon, themeIcon, recordIcon;
    RadioButton radio10, radio20, radio30, radio60;
    Button okButton;
    CustomToggleButton timerToggle;
    EditText customMinutesEdit;
    /** Data */
    private int layoutMode = 0;
    /**
     * Toggled between 0 and 1 by performAction case 2 and passed to every new StationAdapter. The
     * layoutMode field just above follows the same pattern: 0 selects the four-column grid in
     * showStations and 1 selects the vertical list.
     */
    private int themeMode = 0;
    /**
     * Native ad objects waiting to be spliced into station lists. The list is cleared before each
     * new native-ad load, and its size is subtracted from the master list size wherever a station
     * count is shown.
     */
    private ArrayList<Object> adItems = new ArrayList<>();
    /**
     * The master list that LoadStationsTask fills. It can mix RadioStation entries with ad
     * objects, because applyNativeAds inserts into whatever list it is given, and some callers
     * pass this one.
     */
    private ArrayList<Object> stations = new ArrayList<>();
    /**
     * Menu titles for showCategoryMenu, built once by LoadStationsTask. The generated All entry
     * sits at index 0, followed by "Other" when that entry is added.
     */
    private ArrayList<String> categories = new ArrayList<>();

    /**
     * 1 while the favourites list is shown, else 0.
     */
    private int favouritesShown;


    @Override
    public void onBackPressed() {
        // A second press within 2000 ms of the first finishes the activity. The delayed runnable
        // clears the flag, so a single press made later starts the count over.
        if (doubleBackToExitPressedOnce)
            super.onBackPressed();
        else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Initializes the activity and its components.
     *
     * @param savedInstanceState The saved instance state, if any.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize the Audience Network SDK
        AudienceNetworkAds.initialize(this);
        // onAdsInitialized has an empty body, so the status passed back here has no effect.
        MobileAds.initialize(this, status -> onAdsInitialized(status));
        // Cleared so that the first onResume after creation skips the ad reload. For a new
        // activity, banner and native ads are requested from onStationsLoaded instead.
        resumedOnce = false;
        // Setup views
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        titleText = findViewById(R.id.txt_title);
        titleText.setSelected(true);
        // Restores the name that playStation last saved under station_name. When nothing has been
        // played yet, the key has no value and the app name is shown.
        String stationName = Prefs.getString(MyApplication.getAppContext(), "station_name");
        if (stationName != null)
            titleText.setText(stationName);
        else
            titleText.setText(getString(R.string.app_name));

        favouriteIcon = findViewById(R.id.img_favourite);
        favouriteIcon.setOnClickListener(view -> onFavouriteClick(view));

        progressBar = findViewById(R.id.prg_loading);
        messageText = findViewById(R.id.txt_message);

        searchLayout = findViewById(R.id.layout_search);
        titleLayout = findViewById(R.id.layout_title);
        searchEdit = findViewById(R.id.edt_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing does nothing until stations have loaded and an adapter exists.
                if (stationAdapter == null || stations.size() <= 0)
                    return;

                // Matching is a case-insensitive substring test on the trimmed query. For example,
                // " JAZZ" matches a station named "Smooth Jazz FM", and only RadioStation entries
                // are tested, so ad objects drop out.
                String searchKey = searchEdit.getText().toString().trim().toLowerCase();
                ArrayList<Object> stationList;
                if (!searchKey.equals("")) {
                    stationList = new ArrayList<>();
                    for (Object o : stations) {
                        if (o instanceof RadioStation)
                            if (((RadioStation) o).name.toLowerCase().contains(searchKey))
                                stationList.add(o);
                    }
                    // The filtered list is a new copy, so the ads spliced into it leave the master
                    // list untouched.
                    favouritesShown = 0;
                    applyNativeAds(stationList, false);
                } else {
                    // An emptied query returns to the master list. applyNativeAds returns early
                    // when an ad already sits at the list's first ad slot, so clearing the query
                    // again does not add more ads.
                    favouritesShown = 0;
                    applyNativeAds(stations, false);
                    stationList = stations;
                }
                showStations(stationList);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        //mode layout view
        final LinearLayout modeLayout = findViewById(R.id.layout_mode);
        modeIcon = findViewById(R.id.img_mode);
        modeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode and theme changes redraw from stationAdapter.getItems(), so both need a
                // loaded adapter.
                if (stationAdapter == null || stations.size() == 0)
                    return;

                // change list/grid mode
                handleAction(1, null);
            }
        });
        //theme layout view
        final LinearLayout themeLayout = findViewById(R.id.layout_privacy);
        themeIcon = findViewById(R.id.img_privacy);
        themeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stationAdapter == null || stations.size() == 0)
                    return;

                // change day/night theme
                handleAction(2, null);
            }
        });

        // Close search
        final ImageView closeIcon = findViewById(R.id.img_close);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the title bar and hides the keyboard, then shows the full list. The
                // title count subtracts adItems.size() because the master list also holds the
                // inserted ad entries.
                searchLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.VISIBLE);
                backIcon.setVisibility(View.GONE);
                clockIcon.setVisibility(View.VISIBLE);
                searchIcon.setVisibility(View.VISIBLE);
                favouriteIcon.setVisibility(View.VISIBLE);
                categoryIcon.setVisibility(View.VISIBLE);

                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                titleText.setText("All ("+(stations.size() - adItems.size())+" stations)");
                favouritesShown = 0;
                applyNativeAds(stations, false);
                showStations(stations);
            }
        });
        clockIcon = findViewById(R.id.img_clock);
        // Reads the static sleepTimerActive flag, so a timer started from an earlier instance of
        // the activity still shows the yellow clock.
        updateClockIcon();
        clockIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSleepTimerDialog();
            }
        });
        searchIcon = findViewById(R.id.img_search);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.GONE);

                searchEdit.requestFocus();
                // Setting empty text fires the TextWatcher, which resets the view to all stations
                // before the user types anything.
                searchEdit.setText("");

                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        categoryIcon = findViewById(R.id.img_category);
        categoryIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoryMenu(v);
            }
        });

        backIcon = findViewById(R.id.img_back);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /** View all stations */
                titleText.setText("All ("+(stations.size() - adItems.size())+" stations)");
                searchLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.VISIBLE);
                backIcon.setVisibility(View.GONE);
                clockIcon.setVisibility(View.VISIBLE);
                searchIcon.setVisibility(View.VISIBLE);
                favouriteIcon.setVisibility(View.VISIBLE);
                categoryIcon.setVisibility(View.VISIBLE);
                favouritesShown = 0;

                applyNativeAds(stations, false);
                showStations(stations);
            }
        });

        playPauseButton = findViewById(R.id.btn_play_pause);
        // getPlayer creates the static player only on first use. If a player from an earlier
        // activity is still alive, the button icon here reflects its current state.
        getPlayer();
        if (player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY)
            updatePlayButton(true);
        else
            updatePlayButton(false);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null)
                    return;

                // The tap toggles only between the two states where the player is ready. With getPlayWhenReady() true
                // it pauses and shows the play icon; otherwise it resumes and
                // shows the pause icon. Any other state ignores the tap.
                if (player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY) {
                    // While RecordService runs, the user must confirm first. The dialog's positive
                    // button makes the same pause and also stops the recording.
                    if (Prefs.getBoolean(MainActivity.this, "record_is_running")) {
                        /** Ask before stopping the running recording */
                        showStopRecordingDialog();
                        return;
                    } else {
                        player.setPlayWhenReady(false);
                        updatePlayButton(false);
                    }
                } else if (player.getPlaybackState() == Player.STATE_READY) {
                    player.setPlayWhenReady(true);
                    updatePlayButton(true);
                } else {
                    return;
                }
            }
        });
        /** Volume SeekBar */
        SeekBar volumeBar = findViewById(R.id.sb_volume);
        try {
            // The bar uses the music stream's own index range, so each progress step is one volume
            // step. If getting the audio service fails, the bar is left without a listener, and
            // failures inside the listener are swallowed.
            final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0 /* flags */);
                    } catch (Exception exception) {}
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        } catch (Exception e1) {}

        /** Record layout */
        LinearLayout recordLayout = findViewById(R.id.layout_record);
        recordIcon = findViewById(R.id.img_record);
        updateRecordIcon(Prefs.getBoolean(this, "record_is_running"));
        recordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon's tag holds the drawable id that updateRecordIcon just stored. That id
                // is how a click tells whether to start or stop.
                if (((Integer) recordIcon.getTag()) == R.drawable.ic_record_white) {
                    // Recording may only start under the same playing-and-ready test that shows the
                    // pause icon; otherwise a toast asks the user to start playback first.
                    if (player == null || !player.getPlayWhenReady() || player.getPlaybackState() != Player.STATE_READY) {
                        showToast(getString(R.string.main_activity_before_start_recording_toast), Toast.LENGTH_SHORT);
                        return;
                    }
                    // From API 23, storage and microphone permissions are checked at run time
                    // before the name dialog. Older versions open the dialog directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        checkRecordPermissions();
                    else
                        showRecordNameDialog();
                } else {
                    updateRecordIcon(false);
                    stopRecording();
                }
            }
        });

        /** Rate, contact and share menu */
        LinearLayout rateLayout = findViewById(R.id.layout_rate);
        rateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(MainActivity.this, v);
                popupMenu.getMenu().add("★   Rate & Review");
                popupMenu.getMenu().add("☎   Contact Us");
                popupMenu.getMenu().add("🔗   Share With Friends");
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String itemTitle = item.getTitle().toString();
                        // Items are matched by their exact titles, so renaming a menu entry
                        // requires changing the matching string here as well.
                        if (itemTitle.equals("★   Rate & Review")) {
                            try {
                                // The market scheme is tried first. If no app handles it,
                                // ActivityNotFoundException is thrown and the web listing for the
                                // same package id opens instead.
                                Uri uri = Uri.parse("market://details?id=" + MyApplication.getAppContext().getPackageName());
                                Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(rateAppIntent);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + MyApplication.getAppContext().getPackageName())));
                            }
                        } else if (itemTitle.equals("🔗   Share With Friends")) {
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "☛ Download 📻🎶 " +
                                    getString(R.string.app_name) + "♥💕❤😘");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" +
                                    MyApplication.getAppContext().getPackageName());
                            startActivity(Intent.createChooser(sharingIntent, "Share this App via"));
                        }
                        else if (itemTitle.equals("☎   Contact Us")) {
                            final String email = "feedback@radio.example";
                            // sendFeedbackEmail checks that a mail app exists before it starts the
                            // intent.
                            sendFeedbackEmail(email);
                        }
                        return true;
                    }
                });
                popupMenu.show();


            }
        });

        // Hint layout and its text view
        LinearLayout hintLayout = findViewById(R.id.layout_ad_hint);
        TextView hintText = findViewById(R.id.txt_5);
        // Interstitial ad
        facebookInterstitial = new InterstitialAd(this, Prefs.getString(this, "fan_interstitial"));
        loadInterstitial();

        // Create banner ads;
        int bannerPosition = Prefs.getInt(this, "banner_position");
        if (bannerPosition == 4)
            bannerPosition = new Random().nextInt(4);
        FrameLayout bannerContainer = bannerPosition == 0 ? findViewById(R.id.ad_view_container_top) :
                bannerPosition == 1 ? findViewById(R.id.ad_view_container_under_top) :
                        bannerPosition == 2 ? findViewById(R.id.ad_view_container_upper_bottom) :
                                findViewById(R.id.ad_view_container_bottom);
        // Both banners share the chosen container and start out GONE. loadAdmobBanner and
        // loadFacebookBanner reveal whichever one loads.
        admobBannerAd = new com.google.android.gms.ads.AdView(this);
        admobBannerAd.setAdUnitId(Prefs.getString(this, "admob_banner"));
        admobBannerAd.setVisibility(View.GONE);
        // The adaptive size is computed from the screen width in dp; see getBannerAdSize.
        com.google.android.gms.ads.AdSize adSize = getBannerAdSize();
        admobBannerAd.setAdSize(adSize);
        bannerContainer.addView(admobBannerAd);
        facebookBannerAd = new AdView(this, Prefs.getString(this, "fan_banner"), AdSize.BANNER_HEIGHT_50);
        bannerContainer.addView(facebookBannerAd);
        facebookBannerAd.setVisibility(View.GONE);

        // Load stations from the server
        new LoadStationsTask().execute();

        // Case 101 of onRequestPermissionsResult registers the call-state callback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 101);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // From API 23, if the app is not exempt from battery optimisation, the system dialog
        // asking for that exemption opens on every creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }

    /**
     * Telephony state listener
     */
    private CallStateCallback callStateCallback;
    private PhoneStateListener phoneStateListener;
    private boolean phoneListenerRegistered = false;
    boolean doubleBackToExitPressedOnce;
    /** Set when playback was paused by an incoming call */
    boolean pausedByCall = false;

    public MainActivity() {
        // Only one of the two call-state objects is built, chosen by SDK level. Level 31 and up
        // gets the TelephonyCallback subclass, older levels get the PhoneStateListener, and the
        // other field stays null.
        int sdkInt = Build.VERSION.SDK_INT;
        callStateCallback = sdkInt >= Build.VERSION_CODES.S ? new CallStateCallback() {
            @Override
            public void onCallStateChanged(int state) {
                try {
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        if (player != null && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY) {
                            player.setPlayWhenReady(false);
                            updatePlayButton(false);
                            pausedByCall = true;
                        }
                    } else if (state == TelephonyManager.CALL_STATE_IDLE && player != null && !player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY
                            && pausedByCall) {
                        player.setPlayWhenReady(true);
                        updatePlayButton(true);
                        pausedByCall = false;
                    }
                } catch (Exception e) {}
            }
        } : null;
        // Same logic as the callback above, for levels below 31. The phone number argument is not
        // used, and the superclass handler runs after the local handling.
        phoneStateListener = sdkInt < Build.VERSION_CODES.S ? new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                try {
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        if (player != null && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY) {
                            player.setPlayWhenReady(false);
                            updatePlayButton(false);
                            pausedByCall = true;
                        }
                    } else if (state == TelephonyManager.CALL_STATE_IDLE && player != null && !player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY
                            && pausedByCall) {
                        player.setPlayWhenReady(true);
                        updatePlayButton(true);
                        pausedByCall = false;
                    }
                } catch (Exception e) {}
                super.onCallStateChanged(state, phoneNumber);
            }
        } : null;
    }

    /**
     * Loads a new set of interstitialsAds
     */
    private void loadFacebookInterstitial() {
        // Cleared before the request so that handleAction never tries to show an Audience Network
        // ad that has not finished loading.
        interstitialReady = false;

        InterstitialAdListener listener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
                loadFacebookInterstitial();
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                if (Prefs.getInt(MainActivity.this, "ad_type") == 2) {
                    useFallbackAd = true;
                    loadAdmobInterstitial();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                interstitialReady = true;
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };

        InterstitialAd.InterstitialLoadAdConfig loadAdConfig = facebookInterstitial.buildLoadAdConfig()
                .withAdListener(listener)
                .build();
        facebookInterstitial.loadAd(loadAdConfig);
    }

    private void loadInterstitial() {
        // ad_type 0 means AdMob only. Every other value starts with Audience Network, and only 2
        // falls back to AdMob on an error.
        if (Prefs.getInt(MainActivity.this, "ad_type") == 0) {
            useFallbackAd = true;
            loadAdmobInterstitial();
        }
        else {
            useFallbackAd = false;
            loadFacebookInterstitial();
        }
    }

    private void sendFeedbackEmail(final String email) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String emailAddress[] = {email};
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_mail_title));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_mail_body) + " - " +
                getString(R.string.app_name));
        // resolveActivity returns null when no installed app handles the mailto intent. Without
        // this check, startActivity would throw ActivityNotFoundException.
        boolean emailAppExists = intent.resolveActivity(MyApplication.getAppContext().getPackageManager()) != null;
        if (emailAppExists) {
            startActivity(intent);
        } else {
            showToast(getString(R.string.no_email_toast), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Builds a new layout manager and a new StationAdapter over the given list on every call, so
     * mode, theme, search and filter changes all end here. Any exception leaves the previous
     * adapter in place.
     */
    private void showStations(final ArrayList<Object> stations) {
        try {
            // Removes every decoration first, so each call starts from none before the grid branch
            // adds a new GridSpacingItemDecoration.
            clearItemDecorations();

            if (layoutMode == 0) {
                GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    // In the four-column manager, the lookup returns 3 for native-ad entries from
                    // either network, and 1 for stations and for position -1.
                    @Override
                    public int getSpanSize(int position) {
                        if (position == RecyclerView.NO_POSITION)
                            return 1;
                        if (stations.get(position) instanceof com.google.android.gms.ads.nativead.NativeAd ||
                                    stations.get(position) instanceof NativeAd)
                            return 3;

                        return 1;
                    }
                });

                recyclerView.addItemDecoration(new GridSpacingItemDecoration(20, 4));
                recyclerView.setLayoutManager(layoutManager);

                stationAdapter = new StationAdapter(this, stations, layoutMode, themeMode);
            } else {
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(layoutManager);

                stationAdapter = new StationAdapter(this, stations, layoutMode, themeMode);
            }

            recyclerView.setAdapter(stationAdapter);

            // Both listeners capture the list passed to this call, so a tapped position indexes
            // into exactly what the current adapter shows.
            ItemClickSupport.get(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView recyclerView, int position, View view) {
                    // Ignore item with no position;
                    if (position == RecyclerView.NO_POSITION)
                        return;

                    try {
                        // Get clicked station item
                        Object item = stations.get(position);
                        if (item instanceof RadioStation) {
                            RadioStation s = (RadioStation) item;
                            // Type 1 entries point at another app. Their url holds a package id,
                            // so the store listing opens, falling back to the web listing when no
                            // store app handles the market scheme.
                            if (s.type == 1) {
                                try {
                                    Uri uri = Uri.parse("market://details?id=" + s.url);
                                    Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(appIntent);
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + s.url)));
                                }

                            } else {
                                // radio_click_enable, default 0, decides whether a station tap
                                // skips the interstitial counter. Any non-zero value sends the tap
                                // through handleAction with action 4.
                                if (Prefs.getIntOrDefault(MyApplication.getAppContext(), "radio_click_enable", 0) == 0)
                                    playStation(s);
                                else
                                    // play station
                                    handleAction(4, s);
                            }
                        }
                    } catch (Exception e) {}
                }
            });

            ItemClickSupport.get(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                    if (position == RecyclerView.NO_POSITION)
                        return false;

                    boolean handled = false;
                    try {
                        Object item = stations.get(position);
                        // Only type 0 stations get the favourite dialog. For ad rows and other
                        // types, handled is still set to true, so the long press is consumed
                        // without any dialog.
                        if (item instanceof RadioStation && ((RadioStation) item).type == 0)
                            confirmFavourite((RadioStation) item);
                        handled = true;
                    } catch (Exception e) {}
                    return handled;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Sets value of sleep countdown timer flag
     *
     * @param timerStatus the timer status
     */
    public static void setSleepTimerActive(boolean timerStatus) {
        // Public and static, so it can be changed without an activity instance. The clock icon
        // only shows the new value at the next updateClockIcon call.
        sleepTimerActive = timerStatus;
    }

    // Category menu;
    private void showCategoryMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        // One menu item per category title, in list order, so the All entry comes first.
        for (String s : categories)
            popupMenu.getMenu().add(s);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String itemTitle = item.getTitle().toString();
                titleText.setText(itemTitle);

                // Listing records reads external storage, so from API 23 the read permission is
                // checked first. Request code 102 starts the same filter once the permission is
                // granted.
                if (itemTitle.equals("- Records")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        checkStoragePermission();
                    else
                        new FilterStationsTask("- Records").execute();
                } else
                    // filter stations
                    handleAction(3, itemTitle);
                return true;
            }
        });
        popupMenu.show();
    }

    private void showStopRecordingDialog() {
        // Create an alert dialog;
        new AlertDialog.Builder(this).setTitle("Error..")
                .setMessage(getString(R.string.main_activity_confirm_pause_recording_body))
                .setPositiveButton(getString(R.string.main_activity_stop_action),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Same pause as the play button. The record icon is reset
                                // before stopRecording so the UI matches the record_is_running
                                // flag that stopRecording clears.
                                player.setPlayWhenReady(false);
                                updatePlayButton(false);
                                updateRecordIcon(false);
                                stopRecording();
                            }
                        }).setNegativeButton(getString(R.string.main_activity_no_action),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    private void showToast(String text, final int duration) {
        // Inflates the custom toast layout each time. The Toast itself is built on the application
        // context rather than on the activity.
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.view_custom_toast,
                findViewById(R.id.layout_root));

        TextView textView = layout.findViewById(R.id.txt_message);
        textView.setText(text);

        Toast toast = new Toast(MyApplication.getAppContext());
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

    // Shows an interstitial every few clicks, then performs the action;
    private void handleAction(final int action, final Object data) {
        // number_click holds the stored count of taps routed through here, and interstitial_count
        // (default 3) is the threshold. With the default, the first three taps raise the count to
        // 3 and run the action immediately. The fourth tap finds 3 >= 3 and shows an ad if one is
        // ready.
        int numberClick = Prefs.getInt(MyApplication.getAppContext(), "number_click");
        if (numberClick >= Prefs.getIntOrDefault(MyApplication.getAppContext(), "interstitial_count", 3)) {
            if (interstitialReady) {
                // The AdMob path defers the action to the dismissed callback and starts the next load
                // there. The Audience Network path runs the action first and then calls show().
                if (useFallbackAd) {
                    admobInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdClicked() {}
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            admobInterstitial = null;
                            performAction(action, data);
                            loadInterstitial();
                        }
                        @Override
                        public void onAdImpression() {}
                        @Override
                        public void onAdShowedFullScreenContent() { interstitialReady = true; }
                    });
                    if (admobInterstitial != null)
                        admobInterstitial.show(this);
                } else {
                    performAction(action, data);
                    facebookInterstitial.show();
                }
                // The counter resets only after an ad is shown. With no ad ready, the count stays
                // at the threshold and loadInterstitial runs again, so each later tap retries
                // until an ad has loaded.
                Prefs.putInt(MyApplication.getAppContext(), "number_click", 0);
                return;
            } else {
                loadInterstitial();
            }
        } else {
            Prefs.putInt(MyApplication.getAppContext(), "number_click", ++numberClick);
        }
        performAction(action, data);
    }

    private void showProgress() {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    private void showMessage(String message) {
        if (messageText != null) {
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(message);
        }
    }

    private void hideProgress() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    private void hideMessage() {
        if (messageText != null)
            messageText.setVisibility(View.GONE);
    }

    /**
     * Actions: 1 change mode, 2 change theme, 3 filter stations, 4 play station
     */
    private void performAction(int action, Object data) {
        switch (action) {
            case 4:
                playStation((RadioStation) data);
                break;
            case 1:
                if (layoutMode == 0) {
                    layoutMode = 1;
                    modeIcon.setBackgroundResource(R.drawable.ic_grid);
                } else {
                    layoutMode = 0;
                    modeIcon.setBackgroundResource(R.drawable.ic_list);
                }
                showStations(stationAdapter.getItems());
                break;

            case 2:
                if (themeMode == 0) {
                    themeMode = 1;
                    themeIcon.setBackgroundResource(R.drawable.ic_night);
                } else {
                    themeMode = 0;
                    themeIcon.setBackgroundResource(R.drawable.ic_day);
                }
                showStations(stationAdapter.getItems());
                break;

            case 3:
                String filterString = (String) data;
                new FilterStationsTask(filterString).execute();
                break;

            default:
                break;
        }
    }

    private void showRecordAlert() {
        // Once the user confirms with the positive button, the flag is stored and the alert is
        // never shown again. The negative button closes it without storing anything.
        final boolean flagDialog = Prefs.getBoolean(this, "flag_record_alert_dialog");
        if (flagDialog) {
            return;
        }
        // create an alert builder
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.main_activity_record_alert_title))
                .setMessage(getString(R.string.main_activity_record_alert_body))
                .setPositiveButton(getString(R.string.main_activity_record_alert_ok_action), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Prefs.putBoolean(MainActivity.this, "flag_record_alert_dialog", true);
                        dialog.dismiss();
                    }
                }).setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).show();
    }

    private void showRecordNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText nameEdit = new EditText(this);
        nameEdit.requestFocus();

        FrameLayout container = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        nameEdit.setLayoutParams(params);
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        container.addView(nameEdit);
        builder.setTitle(getString(R.string.main_activity_enter_record_name));
        builder.setView(container);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty name shows a toast and starts nothing. Otherwise the icon turns red,
                // RecordService starts with 60 as its countdown minutes and the typed name, and
                // the one-time alert follows.
                String name = nameEdit.getText().toString();
                if (name == null || name.equals("")) {
                    showToast(getString(R.string.main_activity_enter_record_name), Toast.LENGTH_SHORT);
                    return;
                }
                dialog.dismiss();
                updateRecordIcon(true);
                startRecording(60, name);
                showRecordAlert();
            }
        });
        builder.setNegativeButton(getString(R.string.main_activity_cancel_action), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Stops the player, if any.
     */
    public static void stopPlayback() {
        // Static so it can run without an activity instance. It only stops the shared player;
        // releasePlayer is the method that frees it.
        if (player != null)
            player.stop();
    }


    private void updateClockIcon() {
        if (clockIcon == null)
            return;

        // Reflects the static flag, so both the timer dialog and countdownReceiver call this after
        // changing it.
        clockIcon.setBackgroundResource(sleepTimerActive ? R.drawable.ic_clock_yellow : R.drawable.ic_clock);
    }

    private void updatePlayButton(boolean playing) {
        if (playPauseButton == null)
            return;

        playPauseButton.setBackgroundResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    private void updateRecordIcon(boolean recording) {
        if (recordIcon == null)
            return;

        // The drawable id is also stored as the view's tag, because the record click handler reads
        // the current state back from that tag.
        int signRes = recording ? R.drawable.ic_record_red : R.drawable.ic_record_white;
        recordIcon.setBackgroundResource(signRes);
        recordIcon.setTag(signRes);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    102);
        } else {
            new FilterStationsTask("- Records").execute();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkRecordPermissions() {
        // The two check results are summed and compared with PERMISSION_GRANTED. Granted is 0 and
        // denied is -1, so the sum equals PERMISSION_GRANTED only when both permissions are
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                + ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                    100);
        } else {
            showRecordNameDialog();
        }
    }

    private void confirmFavourite(final RadioStation station) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title and message depend on the current favourite flag: 0 offers to add and 1 offers
        // to remove. Only the yes button is set, and it starts FavouriteToggleTask.
        builder.setTitle(getString(station.favourite == 0 ? R.string.add_to_favourite
                : R.string.remove_from_favourite));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new FavouriteToggleTask(station).execute();
            }
        });
        builder.setMessage(getString(station.favourite == 0 ? R.string.confirm_add_to_favourite
                : R.string.confirm_remove_from_favourite));
        builder.show();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Snackbar snackbar;
        // The request codes match those sent by the check methods: 100 for recording (storage plus
        // microphone), 101 for phone state, and 102 for reading the records folder.
        switch (requestCode) {
            // record permissions
            case 100:
                if (grantResults.length > 0) {
                    // Indexes 0 and 1 follow the order of the request array, which is storage
                    // first and then microphone.
                    boolean storageGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean recordGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (storageGranted && recordGranted) {
                        showRecordNameDialog();
                    } else {
                        // shouldShowRequestPermissionRationale is called for each permission. When it returns false for both, the
                        // snackbar leads to the app settings screen; otherwise it offers to send
                        // the same request again.
                        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO);
                        if (!showRationale) {
                            snackbar = Snackbar.make(findViewById(android.R.id.content),
                                    getString(R.string.main_activity_snackbar_message_2),
                                    Snackbar.LENGTH_LONG)
                                    .setAction(getString(R.string.snackbar_action_setting), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            intent.setData(Uri.parse("package:" + getPackageName()));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                            startActivity(intent);
                                        }
                                    });
                        } else {
                            snackbar = Snackbar.make(findViewById(android.R.id.content),
                                    getString(R.string.main_activity_snackbar_message_1),
                                    Snackbar.LENGTH_LONG)
                                    .setAction(getString(R.string.snackbar_action_enable), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                            Manifest.permission.RECORD_AUDIO},
                                                    100);
                                        }
                                    });
                        }
                        snackbar.show();
                    }
                }
                break;

            // phone state permission
            case 101:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        // The call-state callback is registered only on API 31 and later, but the
                        // flag is set on every version.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            telephonyManager.registerTelephonyCallback(getMainExecutor(), callStateCallback);

                        phoneListenerRegistered = true;
                    } else {
                        // A denial triggers the snackbar only when the rationale check returns true; otherwise
                        // nothing is shown.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                            snackbar = Snackbar.make(findViewById(android.R.id.content),
                                    getString(R.string.main_activity_snackbar_message_3),
                                    Snackbar.LENGTH_LONG)
                                    .setAction(getString(R.string.snackbar_action_enable), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                                                    101);
                                        }
                                    });
                            snackbar.show();
                        }
                    }
                }
                break;

            // storage read permission
            case 102:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        new FilterStationsTask("- Records").execute();
                    } else {
                        // Same choice as for recording: when the rationale check returns true the snackbar
                        // requests again, otherwise it opens the app settings screen.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            snackbar = Snackbar.make(findViewById(android.R.id.content),
                                    getString(R.string.main_activity_snackbar_message_4),
                                    Snackbar.LENGTH_LONG)
                                    .setAction(getString(R.string.snackbar_action_enable), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                                    102);
                                        }
                                    });
                        }
                        else {
                            snackbar = Snackbar.make(findViewById(android.R.id.content),
                                    getString(R.string.main_activity_snackbar_message_5),
                                    Snackbar.LENGTH_LONG)
                                    .setAction(getString(R.string.snackbar_action_setting), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            intent.setData(Uri.parse("package:" + getPackageName()));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                            startActivity(intent);
                                        }
                                    });
                        }
                        snackbar.show();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Displays the sleep timer dialog
     */
    public void showSleepTimerDialog() {
        // The dialog cannot be cancelled, so OK is the only way out. Radio buttons and the toggle
        // only set sleepTimerActive, timerPending and sleepMinutes; nothing starts until OK is
        // pressed.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.view_timer);

        radio10 = dialog.findViewById(R.id.rab10);
        radio20 = dialog.findViewById(R.id.rab20);
        radio30 = dialog.findViewById(R.id.rab30);
        radio60 = dialog.findViewById(R.id.rab60);
        okButton = dialog.findViewById(R.id.btn_ok);
        timerToggle = dialog.findViewById(R.id.tog_timer);
        timerText = dialog.findViewById(R.id.txt_time);
        customMinutesEdit = dialog.findViewById(R.id.edt_edit);
        // A running timer shows the minutes last stored in countdown_remaining. countdownReceiver
        // keeps the text current while the dialog is open.
        if (sleepTimerActive) {
            timerToggle.setChecked(true, false);
            int countdownRemaining = Prefs.getInt(MyApplication.getAppContext(), "countdown_remaining");
            String strTime;
            if (countdownRemaining < 10)
                strTime = "00:0" + countdownRemaining + "'";
            else if (countdownRemaining >= 10 && countdownRemaining < 60)
                strTime = "00:" + countdownRemaining + "'";
            else {
                // Example: 75 gives hour 1 and minutes 15, shown as "01:15'", and 7 is shown as
                // "00:07'". With the 300-minute cap, the hour is always a single digit.
                int hour = countdownRemaining / 60;
                int minutes = countdownRemaining % 60;
                strTime = minutes < 10 ? ("0" + hour + ":0" + minutes + "'")
                        : ("0" + hour + ":" + minutes + "'");
            }
            timerText.setText(strTime);
        } else {
            timerToggle.setChecked(false, false);
            timerText.setText("");
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strMinutes = customMinutesEdit.getText().toString();
                // A typed value overrides any radio choice and must be between 10 and 300
                // inclusive. For 9 or for text such as "abc", the duration toast appears and the
                // method returns before dismiss, so the dialog stays open.
                if (strMinutes != null && !strMinutes.equals("")) {
                    try {
                        int minutes = Integer.valueOf(strMinutes);
                        if (minutes < 10 || minutes > 300) {
                            showToast(getString(R.string.sleep_timer_duration_toast), Toast.LENGTH_SHORT);
                            return;
                        }
                        sleepTimerActive = true;
                        timerPending = true;
                        sleepMinutes = minutes;
                    } catch (Exception e) {
                        showToast(getString(R.string.sleep_timer_duration_toast), Toast.LENGTH_SHORT);
                        return;
                    }
                }
                // There are three outcomes. A new choice starts CountDownService and stores its
                // minutes as countdown_remaining. A switched-off timer stops the service and
                // clears the text. A timer that is already running and unchanged just closes the
                // dialog.
                if (sleepTimerActive && timerPending) {
                    showToast(getString(R.string.sleep_timer_on_toast), Toast.LENGTH_SHORT);
                    Prefs.putInt(MyApplication.getAppContext(), "countdown_remaining", sleepMinutes);
                    startCountDownService(sleepMinutes);
                    timerPending = false;
                    updateClockIcon();
                } else if (!sleepTimerActive) {
                    showToast(getString(R.string.sleep_timer_off_toast), Toast.LENGTH_SHORT);
                    timerPending = false;
                    sleepMinutes = 0;
                    stopCountDown();
                    timerText.setText("");
                    updateClockIcon();
                }
                dialog.dismiss();

            }
        });
        timerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching the toggle on defaults to 60 minutes with the 60 button checked.
                // Switching it off unchecks every button but leaves timerPending as it was; OK
                // then takes the stop branch.
                if (isChecked) {
                    sleepTimerActive = true;
                    timerPending = true;
                    sleepMinutes = 60;
                    radio10.setChecked(false);
                    radio20.setChecked(false);
                    radio30.setChecked(false);
                    radio60.setChecked(true);
                    timerText.setText("00:59'");
                } else {
                    sleepTimerActive = false;
                    radio10.setChecked(false);
                    radio20.setChecked(false);
                    radio30.setChecked(false);
                    radio60.setChecked(false);
                    timerText.setText("");
                }
            }
        });
        radio10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sleepTimerActive = true;
                timerPending = true;
                sleepMinutes = 10;
                radio20.setChecked(false);
                radio30.setChecked(false);
                radio60.setChecked(false);
                timerToggle.setChecked(true, false);
                // The preview text is one minute below the choice, so 10 minutes shows "00:09'".
                timerText.setText("00:09'");
            }
        });
        radio20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sleepTimerActive = true;
                timerPending = true;
                sleepMinutes = 20;
                radio10.setChecked(false);
                radio30.setChecked(false);
                radio60.setChecked(false);
                timerToggle.setChecked(true, false);
                timerText.setText("00:19'");
            }
        });
        radio30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sleepTimerActive = true;
                timerPending = true;
                sleepMinutes = 30;
                radio20.setChecked(false);
                radio10.setChecked(false);
                radio60.setChecked(false);
                timerToggle.setChecked(true, false);
                timerText.setText("00:29'");
            }
        });
        radio60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sleepTimerActive = true;
                timerPending = true;
                sleepMinutes = 60;
                radio20.setChecked(false);
                radio30.setChecked(false);
                radio10.setChecked(false);
                timerToggle.setChecked(true, false);
                timerText.setText("00:59'");
            }
        });
        dialog.show();

    }

    /**
     * Sets countdown timer service
     *
     * @param countdownMinutes the countdown minutes
     */
    public void startCountDownService(int countdownMinutes) {
        Intent intent = new Intent(this, CountDownService.class);
        // CountDownService reads the minutes under countdown_minutes. Its progress comes back
        // through the com.telnoria.countdown_br broadcast that countdownReceiver handles.
        intent.putExtra("countdown_minutes", countdownMinutes);
        startService(intent);
    }

    /**
     * Starts notification service
     */
    public void startNotificationService() {
        Intent intent = new Intent(this, NotificationService.class);
        // Both start and stop go through startService with different action strings, so
        // NotificationService decides what each action means.
        intent.setAction("com.telnoria.action.startforeground");
        startService(intent);
    }

    public void startRecording(int minutes, String fileName) {
        // record_is_running is written before the service starts. The play button, playStation,
        // and the stop-recording dialog path all read this flag.
        Prefs.putBoolean(this, "record_is_running", true);
        Intent intent = new Intent(this, RecordService.class);
        intent.putExtra("record_countdown_minutes", minutes);
        intent.putExtra("record_file_name", fileName);
        startService(intent);

        showToast(getString(R.string.start_recording_toast), Toast.LENGTH_SHORT);
    }

    /**
     * Stops countdown timer service
     */
    public void stopCountDown() {
        // Besides stopping the service, it clears the static flag and the pending state and zeroes
        // countdown_remaining, so the dialog later opens in the off state.
        stopService(new Intent(this, CountDownService.class));
        setSleepTimerActive(false);
        timerPending = false;
        sleepMinutes = 0;

        Prefs.putInt(MyApplication.getAppContext(), "countdown_remaining", 0);
    }

    /**
     * Stops notification service
     */
    public void stopNotificationService() {
        Intent intent = new Intent(this, NotificationService.class);
        intent.setAction("com.telnoria.action.stopforeground");
        startService(intent);
    }

    public void stopRecording() {
        // The flag is cleared before the service is stopped, so playStation accepts records again
        // right away.
        Prefs.putBoolean(this, "record_is_running", false);
        stopService(new Intent(this, RecordService.class));

        showToast(getString(R.string.stop_recording_toast), Toast.LENGTH_SHORT);
    }

    /**
     * Returns the name without its ".mp3" part
     */
    public String stripMp3Extension(String name) {
        try {
            // indexOf returns -1 when ".mp3" is absent, and the substring call then throws, so the
            // catch returns the whole trimmed name. "Morning Show.mp3" becomes "Morning Show",
            // while "clip.wav" stays "clip.wav".
            return name.substring(0, name.indexOf(".mp3")).trim();
        } catch (Exception e) {
            return name.trim();
        }
    }

    /**
     * Receives record countdown updates
     */
    private BroadcastReceiver recordCountdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getExtras() == null)
                return;

            int elapsedMinutes = intent.getIntExtra("record_countdown_elapsed", 0);
            boolean finished = intent.getBooleanExtra("record_countdown_finished", false);
            // When RecordService reports the end, the icon returns to white and the maximum-time
            // toast appears.
            if (finished) {
                updateRecordIcon(false);

                showToast(getString(R.string.main_activity_maximum_time_toast), Toast.LENGTH_SHORT);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets countdown display
     */
    private BroadcastReceiver countdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getExtras() == null)
                return;

            long remainingMillis = intent.getLongExtra("countdown_remaining", 0);

            // countdown finished;
            boolean finished = intent.getBooleanExtra("countdown_finished", false);
            // On completion the timer fields are cleared both here and inside stopCountDown, the
            // service is stopped, and the play icon switches to play.
            if (finished) {
                sleepTimerActive = false;
                timerPending = false;
                sleepMinutes = 0;

                stopCountDown();

                updatePlayButton(false);
                updateClockIcon();
            } else {
                // Updates are dropped until the timer dialog has been opened once, because
                // timerText is only assigned there.
                if (timerText == null)
                    return;
                // Integer division drops partial minutes. A remainingMillis of 1,530,000 gives
                // 1,530 seconds and then 25 minutes, shown as "00:25'".
                int remainingMinutes = (int) ((remainingMillis / 1000) / 60);
                String strTime;
                if (remainingMinutes < 10)
                    strTime = "00:0" + remainingMinutes + "'";
                else if (remainingMinutes >= 10 && remainingMinutes < 60)
                    strTime = "00:" + remainingMinutes + "'";
                else {
                    int hour = remainingMinutes / 60;
                    int minutes = remainingMinutes % 60;
                    strTime = minutes < 10 ? ("0" + hour + ":0" + minutes + "'")
                            : ("0" + hour + ":" + minutes + "'");
                }
                timerText.setText(strTime);
            }
        }
    };

    @Override
    public void onDestroy() {
        // Cleared first so that isActivityResumed reports false while teardown runs.
        activityResumed = false;

        if (stations != null)
            stations.clear();
        if (adItems != null)
            adItems.clear();
        if (categories != null)
            categories.clear();

        if (admobBannerAd != null)
            admobBannerAd.destroy();
        if (facebookBannerAd != null)
            facebookBannerAd.destroy();
        if (facebookInterstitial != null)
            facebookInterstitial.destroy();

        if (stationAdapter != null)
            stationAdapter.release();

        if (player != null && playerListener != null)
            player.removeListener(playerListener);

        // The static player outlives the activity only while it plays in the ready state. In any
        // other state it is released, and the notification and countdown services are stopped; any
        // error there is ignored.
        if (player == null || (player != null && (!player.getPlayWhenReady() || player.getPlaybackState() != Player.STATE_READY))) {
            try {
                releasePlayer();
                stopNotificationService();
                stopCountDown();
            } catch (Exception e) {
            }
        }
        super.onDestroy();

    }

    /**
     * Stops and releases the player.
     */
    public static void releasePlayer() {
        // Calls stop() before release(), then nulls the field so the next getPlayer call builds a new
        // player.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Removes all item decorations
     */
    private void clearItemDecorations() {
        if (recyclerView == null)
            return;

        // Always removes index 0 until the count reaches zero, so removal never skips an entry as
        // the indexes shift.
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }


    @Override
    public void onPause() {
        // These undo the registrations made in onResume. The two must stay paired, because
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(countdownReceiver);
        unregisterReceiver(recordCountdownReceiver);

        admobBannerAd.pause();
        super.onPause();
    }

    /**
     * Applies native ads to the given item list
     *
     * @param stations     the list to insert the ads into
     * @param appendToList whether to show the list afterwards
     */
    private void applyNativeAds(ArrayList<Object> stations, boolean appendToList) {
        try {
            // The is_ads_disable flag turns off every in-list ad, whichever caller asks.
            if (Prefs.getBoolean(MyApplication.getAppContext(), "is_ads_disable"))
                return;

            if (adItems.size() == 0 || stations.size() == 0)
                return;

            // An ad already sitting at the first ad slot means this list was processed before.
            // Returning here keeps repeated calls on the same list from doubling its ads.
            if (stations.size() > 1 && stations.size() <= 10)
                if (stations.get(1) instanceof com.google.android.gms.ads.nativead.NativeAd ||
                        stations.get(1) instanceof NativeAd)
                    return;

            if (stations.size() > 5 && (stations.get(5) instanceof com.google.android.gms.ads.nativead.NativeAd ||
                    stations.get(5) instanceof NativeAd))
                return;

            // Add ads in place, alternating gaps of 21 and 23;
            int offset = 5;
            if (stations.size() < 10)
                offset = 1;

            int position = offset;
            int gap = 21;
            for (Object ad : adItems) {
                if (position <= stations.size()) {
                    stations.add(position, ad);
                    position += gap;
                    // Gaps alternate 21, 23, 21, ..., and position is compared with the list size
                    // as it grows.
                    gap = gap == 21 ? 23 : 21;
                } else
                    break;
            }
            // The native-ad callbacks call this from worker threads, so the redraw must be posted
            // to the UI thread.
            if (appendToList)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showStations(stations);
                    }
                });
        } catch (Exception e) {
        }
    }

    /**
     * Static, so code without an activity instance can test whether a MainActivity is between
     * onResume and onDestroy.
     */
    public static boolean isActivityResumed() {
        return activityResumed;
    }

    private static boolean activityResumed;

    private static void onAdsInitialized(InitializationStatus status) {
    }

    private void onFavouriteClick(View view) {
        new LoadFavouritesTask().execute();
    }
    boolean resumedOnce;

    @Override
    public void onResume() {

        // Registers the two receivers that onPause unregisters, and refreshes the clock in case a
        // timer ended while the activity was hidden.
        activityResumed = true;
        updateClockIcon();
        registerReceiver(countdownReceiver, new IntentFilter("com.telnoria.countdown_br"));
        registerReceiver(recordCountdownReceiver, new IntentFilter("com.telnoria.record_countdown_br"));

        admobBannerAd.resume();
        // The first resume after creation only sets the flag, because onStationsLoaded requests
        // the ads for a new activity.
        if (stationAdapter == null || !resumedOnce) {
            resumedOnce = true;
        } else {
            // Later resumes reload a banner that is not showing and request native ads when
            // adItems is empty. ad_type 0 uses AdMob, and AdMob natives are requested again only
            // when nativeAdLoader.isLoading() returns false.
            if (Prefs.getInt(MainActivity.this, "ad_type") == 0) {
                if (!admobBannerAd.isLoading() && admobBannerAd.getVisibility() != View.VISIBLE)
                    loadAdmobBanner();
                if (adItems.size() == 0)
                    if (nativeAdLoader == null || !nativeAdLoader.isLoading())
                        loadAdmobNativeAds();
            } else {
                if (facebookBannerAd.getVisibility() != View.VISIBLE)
                    loadFacebookBanner();
                if (adItems.size() == 0)
                    loadFacebookNativeAds();
            }
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Loads a new set of native ads
     */
    private void loadAdmobNativeAds() {
        // Skips loading when the native_ad_enable_country preference contains the package name
        // with "com.telnoria." removed. For a package "com.telnoria.xyz" the test looks for "xyz".
        // replaceAll treats its pattern as a regex, so each dot matches any character.
        if (Prefs.getString(this, "native_ad_enable_country")
                .contains(getPackageName().replaceAll("com.telnoria.", "").trim()))
            return;

        // Clearing before the request means the new batch replaces the old one rather than being
        // added to it.
        adItems.clear();
        String adUnitId = Prefs.getString(this, "admob_native");
        AdLoader.Builder builder = new AdLoader.Builder(this, adUnitId);
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setReturnUrlsForImageAssets(true)
                .setAdChoicesPlacement(2)
                .build();
        nativeAdLoader = builder.forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd adItem) {
                adItems.add(adItem);
                // Each loaded ad is collected. When nativeAdLoader.isLoading() returns false, the
                // collected ads are spliced into the adapter's full list on a worker thread. The
                // failure callback does the same with whatever has arrived.
                if (!nativeAdLoader.isLoading()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            applyNativeAds(stationAdapter.getItems(), true);
                        }
                    }).start();

                }
            }
        }).withAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.e("MainActivity", "The previous native ad failed to load. Attempting to"
                        + " load another.");
                if (!nativeAdLoader.isLoading()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            applyNativeAds(stationAdapter.getItems(), true);
                        }
                    }).start();

                }
            }
        }).withNativeAdOptions(adOptions).build();
        // num_of_native_ad sets how many ads the single request asks for.
        int adCount = Prefs.getInt(MainActivity.this, "num_of_native_ad");
        nativeAdLoader.loadAds(new AdRequest.Builder().build(), adCount);
    }

    private void loadFacebookNativeAds() {
        adItems.clear();
        // A single NativeAd instance is requested. Its placement id comes from the fan_native
        // preference.
        final NativeAd nativeAd = new NativeAd(this, Prefs.getString(this, "fan_native"));

        NativeAdListener listener = new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("FBAudienceNetwork", "Native ad failed to load: " + adError.getErrorMessage());
                // With ad_type 2, a failed Audience Network native load falls back to AdMob
                // natives.
                if (Prefs.getInt(MainActivity.this, "ad_type") == 2) {
                    loadAdmobNativeAds();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ignores callbacks for any ad other than the one requested here.
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }
                int adCount = Prefs.getInt(MainActivity.this, "num_of_native_ad");
                // The same loaded object is added num_of_native_ad times, so several list slots
                // share one ad.
                for (int i = 0; i < adCount; i++)
                    adItems.add(nativeAd);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        applyNativeAds(stationAdapter.getItems(), true);
                    }
                }).start();

            }

            @Override
            public void onAdClicked(Ad ad) {}

            @Override
            public void onLoggingImpression(Ad ad) {}

            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e("FBAudienceNetwork", "Native ad finished downloading all assets.");
            }
        };

        // Request an ad
        NativeAd.NativeAdLoadConfig loadAdConfig = nativeAd.buildLoadAdConfig()
                .withAdListener(listener)
                .build();
        nativeAd.loadAd(loadAdConfig);
    }

    private void loadNativeAds() {
        // Follows the same ad_type split as loadInterstitial and loadBannerAds.
        if (Prefs.getInt(MainActivity.this, "ad_type") == 0) {
            loadAdmobNativeAds();
        }
        else {
            loadFacebookNativeAds();
        }
    }

    private void onStationsLoaded(ArrayList<Object> stationList) {
        // Runs on the UI thread from LoadStationsTask.onPostExecute with the master list.
        hideProgress();

        favouritesShown = 0;
        showStations(stationList);
        if (stationList.size() > 0) {
            hideMessage();
            loadBannerAds();
            // Load native ads after a delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNativeAds();
                }
            }, 10000);
        } else {
            // An empty list means a failed download. The message depends on whether a network is
            // available, with a server error shown when one is.
            if (Prefs.isNetworkAvailable(MyApplication.getAppContext()))
                showMessage(getString(R.string.server_error));
            else {
                showMessage(getString(R.string.no_network_connection_message));
                showToast(getString(R.string.no_network_connection_toast), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Set when a duration has been chosen in the dialog but not yet started. OK starts the service
     * only while both this and sleepTimerActive are true.
     */
    boolean timerPending;
    int sleepMinutes = 60;
    /**
     * Static, so the flag survives activity re-creation while CountDownService keeps running.
     */
    static boolean sleepTimerActive;

    /**
     * Play a station in the media player.
     */
    private void playStation(RadioStation radioStation) {
        try {
                // Type 2 entries are local records. They cannot be played while a recording runs,
                // and only non-record entries require a network connection.
                if (Prefs.getBoolean(MainActivity.this, "record_is_running")
                    && radioStation.type == 2) {
                showToast(getString(R.string.finish_recording_before_play_radio), Toast.LENGTH_SHORT);
                return;
            } else if (radioStation.type != 2 && !Prefs.isNetworkAvailable(MyApplication.getAppContext())) {
                showToast(getString(R.string.no_network_connection_message), Toast.LENGTH_SHORT);
                return;
            }

            titleText.setText(radioStation.name);
            // The name, url and logo are saved so that onCreate can restore the title; other
            // components may read them from the same preferences.
            Prefs.putString(MyApplication.getAppContext(), "station_name", radioStation.name);
            Prefs.putString(MyApplication.getAppContext(), "station_url", radioStation.url);
            Prefs.putString(MyApplication.getAppContext(), "station_logo", radioStation.logo);

            // resetPlayingState runs before the new source is set.
            stationAdapter.resetPlayingState();

            String streamUrl = radioStation.url;
            Uri streamUri = Uri.parse(streamUrl);
            // Both a progressive source and an HLS source are built from the same factory and URI,
            // and the url chooses between them further down.
            DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this);
            final ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(streamUri));
            final HlsMediaSource hlsSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(streamUri));

            getPlayer();
            if (playerListener != null)
                player.removeListener(playerListener);
            playerListener = new Player.Listener() {
                @Override
                public void onMediaItemTransition(MediaItem arg0, int arg1) {
                    Player.Listener.super.onMediaItemTransition(arg0, arg1);
                }

                @Override
                public void onIsLoadingChanged(boolean arg0) {
                    Player.Listener.super.onIsLoadingChanged(arg0);
                }

                @Override
                public void onMetadata(Metadata arg0) {
                    Player.Listener.super.onMetadata(arg0);
                }

                @Override
                public void onSurfaceSizeChanged(int arg0, int arg1) {
                    Player.Listener.super.onSurfaceSizeChanged(arg0, arg1);
                }

                @Override
                public void onPlayerError(PlaybackException arg0) {
                    // onPlayerError hides the spinner, shows the play icon, and toasts either no-network or
                    // station-offline depending on current connectivity.
                    Player.Listener.super.onPlayerError(arg0);
                    hideProgress();
                    updatePlayButton(false);
                    if (!Prefs.isNetworkAvailable(MyApplication.getAppContext()))
                        showToast(getString(R.string.no_network_connection_toast), Toast.LENGTH_SHORT);
                    else {
                        showToast(getString(R.string.radio_offline_message), Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void onVideoSizeChanged(VideoSize arg0) {
                    Player.Listener.super.onVideoSizeChanged(arg0);
                }

                @Override
                public void onEvents(Player arg0, Player.Events arg1) {
                    Player.Listener.super.onEvents(arg0, arg1);
                }

                @Override
                public void onPlayerErrorChanged(PlaybackException arg0) {
                    Player.Listener.super.onPlayerErrorChanged(arg0);
                }

                @Override
                public void onDeviceVolumeChanged(int arg0, boolean arg1) {
                    Player.Listener.super.onDeviceVolumeChanged(arg0, arg1);
                }

                @Override
                public void onIsPlayingChanged(boolean arg0) {
                    Player.Listener.super.onIsPlayingChanged(arg0);
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean arg0) {
                    Player.Listener.super.onShuffleModeEnabledChanged(arg0);
                }

                @Override
                public void onRepeatModeChanged(int arg0) {
                    Player.Listener.super.onRepeatModeChanged(arg0);
                }

                @Override
                public void onCues(List arg0) {
                    Player.Listener.super.onCues(arg0);
                }

                @Override
                public void onDeviceInfoChanged(DeviceInfo arg0) {
                    Player.Listener.super.onDeviceInfoChanged(arg0);
                }

                @Override
                public void onPlaybackSuppressionReasonChanged(int arg0) {
                    Player.Listener.super.onPlaybackSuppressionReasonChanged(arg0);
                }

                @Override
                public void onPlayerStateChanged(boolean arg0, int arg1) {
                    Player.Listener.super.onPlayerStateChanged(arg0, arg1);
                }

                @Override
                public void onSkipSilenceEnabledChanged(boolean arg0) {
                    Player.Listener.super.onSkipSilenceEnabledChanged(arg0);
                }

                @Override
                public void onAudioSessionIdChanged(int arg0) {
                    Player.Listener.super.onAudioSessionIdChanged(arg0);
                }

                @Override
                public void onPositionDiscontinuity(Player.PositionInfo arg0, Player.PositionInfo arg1, int arg2) {
                    Player.Listener.super.onPositionDiscontinuity(arg0, arg1, arg2);
                }

                @Override
                public void onMediaMetadataChanged(MediaMetadata arg0) {
                    Player.Listener.super.onMediaMetadataChanged(arg0);
                }

                @Override
                public void onCues(CueGroup arg0) {
                    Player.Listener.super.onCues(arg0);
                }

                @Override
                public void onTimelineChanged(Timeline arg0, int arg1) {
                    Player.Listener.super.onTimelineChanged(arg0, arg1);
                }

                @Override
                public void onTracksChanged(Tracks arg0) {
                    Player.Listener.super.onTracksChanged(arg0);
                }

                @Override
                public void onLoadingChanged(boolean arg0) {
                    Player.Listener.super.onLoadingChanged(arg0);
                }

                @Override
                public void onRenderedFirstFrame() {
                    Player.Listener.super.onRenderedFirstFrame();
                }

                @Override
                public void onAvailableCommandsChanged(Player.Commands arg0) {
                    Player.Listener.super.onAvailableCommandsChanged(arg0);
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters arg0) {
                    Player.Listener.super.onPlaybackParametersChanged(arg0);
                }

                @Override
                public void onAudioAttributesChanged(AudioAttributes arg0) {
                    Player.Listener.super.onAudioAttributesChanged(arg0);
                }

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // Buffering shows the spinner and the ready state starts
                    // NotificationService. Any other state hides the spinner and shows the play
                    // icon.
                    Player.Listener.super.onPlaybackStateChanged(playbackState);
                    if (playbackState == Player.STATE_BUFFERING) {
                        showProgress();
                        updatePlayButton(false);
                    } else if (playbackState == Player.STATE_READY) {
                        hideProgress();
                        updatePlayButton(true);
                        startNotificationService();
                    } else {
                        hideProgress();
                        updatePlayButton(false);
                    }
                }

                @Override
                public void onPlayWhenReadyChanged(boolean b, int i) {
                    Player.Listener.super.onPlayWhenReadyChanged(b, i);
                }


            };
            player.addListener(playerListener);

            // ".m3u8" anywhere in the url selects the HLS source, including when it is followed by
            // a query string. Everything else, including a record's file path or content URI, uses
            // the other source.
            if (streamUrl.contains(".m3u8"))
                player.setMediaSource(hlsSource);
            else
                player.setMediaSource(audioSource);
            // prepare() runs before setPlayWhenReady(true), and the state callback above updates the UI as the state
            // changes.
            player.prepare();
            player.setPlayWhenReady(true);
        } catch (Exception exception) {
            // Any exception during setup shows the unknown-error toast and leaves the previous
            // player state as it was.
            showToast(getString(R.string.unknown_error_message), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private com.google.android.gms.ads.AdSize getBannerAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get the ad size for this width.
        return com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    public ExoPlayer getPlayer() {
        // The player is built on the application context because the static field outlives this
        // activity.
        if (player == null)
            player = new ExoPlayer.Builder(getApplicationContext()).build();
        return player;
    }

    /**
     * Async task to load stations
     */
    @SuppressLint("StaticFieldLeak")
    class LoadStationsTask extends AsyncTask<Void, Void, ArrayList<Object>> {
        /**
         * Runs on a worker thread. Any failure is swallowed, which leaves the master list empty
         * and makes onStationsLoaded show the error message.
         */
        @Override
        protected ArrayList<Object> doInBackground(Void... voids) {
            try {
                String url = "https://radio-data.example/server/stations.json";

                // JSON list of stations
                String stations = Prefs.readUrl(url);
                if (stations != null) {
                    Gson gson = new GsonBuilder().create();
                    // convert the JSON into a list of stations;
                    Type type = new TypeToken<ArrayList<RadioStation>>() {}.getType();
                    // The parsed list replaces the master list outright.
                    MainActivity.this.stations = gson.fromJson(stations, type);

                    // Favourites are kept as URLs in the database, so each station whose url is in
                    // that set gets favourite = 1.
                    DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
                    helper.open();
                    // load favourites
                    ArrayList<String> urls = helper.getFavouriteUrls();
                    helper.close();

                    int count = 0;
                    // "Other" is kept out of the loop's category list and counted instead. It is
                    // put at index 0 only when some, but not all, stations are in it; with every
                    // station in "Other", the menu shows only the All entry.
                    boolean hasOther = false; // set when at least one station
                    // is in the "Other" category.
                    for (Object item : MainActivity.this.stations) {
                        if (item instanceof RadioStation) {
                            String strCategory = ((RadioStation) item).getCategory();
                            if (strCategory.equals("Other")) {
                                hasOther = true;
                                count++;
                            } else {
                                if (!MainActivity.this.categories.contains(strCategory))
                                    MainActivity.this.categories.add(strCategory);
                            }
                            if (urls.contains(((RadioStation) item).url))
                                ((RadioStation) item).favourite = 1;
                        }
                    }
                    // The All entry is inserted at index 0 afterwards, ahead of "Other". Its count
                    // is the master size minus adItems.size(), for example "( 120 ) All Radio
                    // Stations", and FilterStationsTask recognises it by its "( " and " ) All
                    // Radio Stations" parts.
                    if (hasOther && count != MainActivity.this.stations.size())
                        MainActivity.this.categories.add(0, "Other");
                }
            } catch (Exception e) {}

            if (MainActivity.this.stations.size() > 0) {
                ArrayList<String> list = MainActivity.this.categories;
                list.add("- Has logo");
                list.add("- Sort Radio Stations by A-Z");
                list.add("- Records");
            }
            // Add all stations option;
            MainActivity.this.categories.add(0, "( " + (MainActivity.this.stations.size() - MainActivity.this.adItems.size()) + " ) All Radio Stations");

            return MainActivity.this.stations;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> stations) {
            // Controls are enabled before the list is shown, whether or not the load succeeded.
            enableControls();
            onStationsLoaded(stations);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress();
            // Play, favourite, category and search stay disabled while the download runs.
            disableControls();
        }
    }

    /**
     * Async task to add or remove item to/from favourites
     */
    @SuppressLint("StaticFieldLeak")
    class FavouriteToggleTask extends AsyncTask<Void, Void, Integer> {
        private RadioStation station;

        public FavouriteToggleTask(RadioStation station) {
            this.station = station;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Runs on a worker thread. The database and the station's in-memory flag are both
            // updated, so the list shows the change without reloading.
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            helper.open();
            // The new flag is the inverse of the current one: 0 adds the url to favourites and 1
            // removes it.
            boolean added = station.favourite == 0;
            int newFlag;
            if (added) {
                newFlag = 1;
                helper.addFavourite(station.url); // add station to favourites
            } else {
                newFlag = 0;
                helper.removeFavourite(station.url); // remove station from favourites
            }
            // update station status
            helper.updateFavourite(station.url, newFlag);
            helper.close();

            station.favourite = newFlag;
            // rebuild the shown favourites list after a removal
            if (newFlag == 0 && favouritesShown == 1) {
                favouriteStations = new ArrayList<>();
                for (Object item : MainActivity.this.stations) {
                    if (item instanceof RadioStation && ((RadioStation) item).favourite == 1)
                        favouriteStations.add(item);
                }
                applyNativeAds(favouriteStations, false);
            }
            // return the new item status
            return newFlag;
        }

        @Override
        protected void onPostExecute(Integer newFlag) {
            hideProgress();

            // An add leaves the current view as it is; only a removal in the favourites view
            // triggers a redraw.
            if (newFlag == 0) {
                showToast(getString(R.string.removed_from_favourite_toast), Toast.LENGTH_SHORT);
                if (favouritesShown == 1)
                    showStations(favouriteStations);
            } else {
                /** Is adding an item to favourites */
                showToast(getString(R.string.added_to_favourite_toast), Toast.LENGTH_SHORT);
            }
        }

        private ArrayList<Object> favouriteStations;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }
    }

    /**
     * Async task to load favourite stations
     */
    @SuppressLint("StaticFieldLeak")
    class LoadFavouritesTask extends AsyncTask<Void, Void, ArrayList<Object>> {
        @Override
        protected ArrayList<Object> doInBackground(Void... voids) {
            ArrayList<Object> arr = new ArrayList<>();
            // Collects favourites from the master list on a worker thread and splices ads into the
            // new list before returning it.
            for (Object station : MainActivity.this.stations) {
                if (station instanceof RadioStation)
                    if (((RadioStation) station).favourite == 1)
                        arr.add(station);
            }
            applyNativeAds(arr, false);
            return arr;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> arr) {
            hideProgress();
            // With no favourites, only a hint dialog appears and the current view stays. Otherwise
            // the view switches, favouritesShown becomes 1, and the back icon replaces the
            // category icon.
            if (arr.size() == 0) {
                /** No favourites yet; show a hint */
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(MainActivity.this.getString(R.string.favourite_title));
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                String message = MainActivity.this.getString(R.string.favourite_hint);
                builder.setMessage(message);
                builder.show();
            } else {
                titleText.setText(getString(R.string.favourite_title));

                categoryIcon.setVisibility(View.GONE);
                backIcon.setVisibility(View.VISIBLE);
                favouritesShown = 1;
                showStations(arr);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }
    }

    /**
     * Async task to filter stations based on the given constraint
     */
    @SuppressLint("StaticFieldLeak")
    class FilterStationsTask extends AsyncTask<Void, Void, ArrayList<Object>> {
        String filterKey;

        public FilterStationsTask(String key) {
            this.filterKey = key;
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... voids) {
            ArrayList<Object> arr = new ArrayList<>();
            // The All entry returns the master list itself, so applyNativeAds below works on that
            // shared list.
            if (filterKey.contains("( ") && filterKey.contains(" ) All Radio Stations")) {
                arr = stations;
            } else if (filterKey.equals("- Has logo")) {
                // Keeps stations whose trimmed logo is not empty; each logo must be non-null.
                for (Object o : MainActivity.this.stations) {
                    if (o instanceof RadioStation)
                        if (!((RadioStation) o).logo.trim().equals(""))
                            arr.add(o);
                }
            } else if (filterKey.equals("- Sort Radio Stations by A-Z")) {
                /** Populate station list */
                for (Object o : MainActivity.this.stations) {
                    // Only RadioStation entries are copied before sorting, because the comparator
                    // casts both arguments.
                    if (o instanceof RadioStation)
                        arr.add(o);
                }
                // sort items
                Collections.sort(arr, new StationNameComparator());
            } else if (filterKey.equals("- Records")) {
                /** List recorded files */
                if (StorageUtils.isStorageAvailable()) {
                    // Below API 29, records are plain files in the PURecord folder on external
                    // storage. Each file becomes a type 2 entry whose url is the file path and
                    // whose name has ".mp3" removed.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        String recordDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
                                "/PURecord/";
                        File  dir = new File(recordDir);
                        dir.mkdir();

                        File[] files = dir.listFiles();
                        if (files != null) {
                            for (int i = 0; i < files.length; i++) {
                                RadioStation station = new RadioStation();

                                String recordName = files[i].getName();
                                station.name = stripMp3Extension(recordName);
                                station.type = 2;
                                station.url = files[i].getAbsolutePath();
                                station.category = "Record";

                                arr.add(station);
                            }
                        }
                    } else {
                        // From API 29, records are found through MediaStore by a RELATIVE_PATH
                        // containing "PURecord". Each row's url is the content URI built from its
                        // _ID, and the name has ".mp3" removed.
                        String[] filesProject = new String[] {
                                MediaStore.Audio.Media.DISPLAY_NAME,
                                MediaStore.Audio.Media.RELATIVE_PATH,
                                MediaStore.Audio.Media._ID};
                        String selection = MediaStore.Audio.Media.RELATIVE_PATH + " like ? ";
                        String[] selectionArgs = new String[] {"%PURecord%"};

                        Cursor cur = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                filesProject, selection, selectionArgs, null);

                        if (cur != null) {
                            int idColumn = cur.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                            while (cur.moveToNext()) {
                                RadioStation station = new RadioStation();
                                int colIndex = 0;
                                String recordName = cur.getString(colIndex++);
                                String recordNameWithoutExt = stripMp3Extension(recordName);
                                station.name = recordNameWithoutExt;
                                station.type = 2;

                                String songId = cur.getString(idColumn);
                                station.url = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId).toString();

                                station.category = "Record";

                                arr.add(station);
                            }
                            cur.close();
                        }
                    }
                } else {
                    // The toast must be shown from the UI thread, and this branch runs in
                    // doInBackground.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.storage_not_available_toast), Toast.LENGTH_SHORT);
                        }
                    });
                }
            } else {
                // Any other title is matched exactly against getCategory(), so "Other" selects the
                // stations counted as Other during loading.
                for (Object o : MainActivity.this.stations) {
                    if (o instanceof RadioStation) {
                        if (((RadioStation) o).getCategory().equals(filterKey))
                            arr.add(o);
                    }
                }
            }
            // Ads are spliced into the result before it is shown. For the All entry this is the
            // master list.
            applyNativeAds(arr, false);
            return arr;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> arr) {
            hideProgress();
            // Every filter result leaves the favourites view, so a later removal does not redraw
            // favourites.
            favouritesShown = 0;
            showStations(arr);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }
    }

    /**
     * Radio Station comparator
     */
    public class StationNameComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            // The comparison is case-sensitive on trimmed names, so uppercase letters sort before
            // lowercase: "Zed" comes before "abc".
            return ((RadioStation) o1).name.trim().compareTo(((RadioStation) o2).name.trim());
        }
    }

    private void disableControls() {
        // These four controls depend on the loaded list, and LoadStationsTask turns them off and
        // on around the download.
        playPauseButton.setEnabled(false);
        favouriteIcon.setEnabled(false);
        categoryIcon.setEnabled(false);
        searchIcon.setEnabled(false);
    }

    private void enableControls() {
        playPauseButton.setEnabled(true);
        favouriteIcon.setEnabled(true);
        categoryIcon.setEnabled(true);
        searchIcon.setEnabled(true);
    }

    private void loadAdmobBanner() {
        // The onAdLoaded() override shows the AdMob banner and hides the Audience Network one. onAdFailedToLoad() does
        // nothing, so a failed load keeps the banner hidden.
        admobBannerAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                facebookBannerAd.setVisibility(View.GONE);
                admobBannerAd.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAdFailedToLoad(LoadAdError error) {}
        });
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Start loading the ad.
        admobBannerAd.loadAd(adRequest);
    }

    private void loadAdmobInterstitial() {
        // Cleared so that handleAction does not show an ad while this request is in flight. The
        // onAdLoaded() callback stores the loaded ad and sets the flag, and onAdFailedToLoad() drops it.
        interstitialReady = false;
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        com.google.android.gms.ads.interstitial.InterstitialAd.load(this, Prefs.getString(this, "admob_interstitial"), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                admobInterstitial = null;
            }
            @Override
            public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                admobInterstitial = interstitialAd;
                interstitialReady = true;
                Log.i("FBAudienceNetwork", "onAdLoaded");
            }
        });
    }

    /**
     * Loads a new set of banner ads
     */
    private void loadBannerAds() {
        // ad_type 0 uses an AdMob banner; other values try Audience Network first.
        if (Prefs.getInt(MainActivity.this, "ad_type") == 0) {
            loadAdmobBanner();
        }
        else {
            loadFacebookBanner();
        }
    }

    private void loadFacebookBanner() {
        AdListener adListener = new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // With ad_type 2, a failed Audience Network banner falls back to AdMob. A
                // successful load swaps the two views' visibility.
                if (Prefs.getInt(MainActivity.this, "ad_type") == 2) {
                    loadAdmobBanner();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                admobBannerAd.setVisibility(View.GONE);
                facebookBannerAd.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };

        // Request an ad
        AdView.AdViewLoadConfig loadAdConfig = facebookBannerAd.buildLoadAdConfig()
                .withAdListener(adListener)
                .build();
        facebookBannerAd.loadAd(loadAdConfig);
    }

    /**
     * Combines TelephonyCallback with its call-state listener interface, so one object can be
     * passed to registerTelephonyCallback.
     */
    private abstract static class CallStateCallback extends TelephonyCallback
            implements TelephonyCallback.CallStateListener {}

}
