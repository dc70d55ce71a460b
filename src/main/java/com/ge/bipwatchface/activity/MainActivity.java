/*
 * Hosts the watch-face browser: it reads the saved watch model from the "amazbip" shared
 * preferences, sets the action bar title and swaps the fragment shown in the holder as bottom
 * navigation items are picked. After a consent check it starts the Google Mobile Ads SDK and shows
 * an adaptive banner, while for devices whose locale reports one fixed display-country name it
 * starts AppLovin MAX and loads a MAX interstitial. Fragments call showAds with a face's details;
 * the static adcount decides whether an interstitial is shown first. DownActivity is opened with
 * those details once the ad closes or fails, or at once when no ad is due. Leaving by Back takes
 * two presses within two seconds.
 */
package com.ge.bipwatchface.activity;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.BackEventCompat;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.ge.bipwatchface.R;
import com.ge.bipwatchface.fragment.DownFragment;
import com.ge.bipwatchface.fragment.RandomFragment;
import com.ge.bipwatchface.fragment.RecentFragment;
import com.ge.bipwatchface.fragment.SearchFragment;
import com.ge.bipwatchface.fragment.ZeffFragment;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers itself as the MAX listener for both the interstitial and the banner, so the MAX
 * callbacks below must tell the units apart by ad unit id.
 */
public class MainActivity extends AppCompatActivity implements MaxAdViewAdListener, MaxAdListener {
    /**
     * Static, so the count of face openings survives new MainActivity instances (for example after
     * recreate()) until onDestroy resets it to 0; showAds compares it against adarray.
     */
    static int adcount;
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED; launching it later from askNotificationPermission is then
     * allowed.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            this.registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                        if (isGranted) {
                            Toast.makeText(this, "Notifications permission granted", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "FCM can't post notifications without POST_NOTIFICATIONS permission", Toast.LENGTH_LONG).show();
                        }
                    }
            );
    FrameLayout adContainerView;
    ProgressBar progressBar;
    SharedPreferences sharedpreferences;
    String title;
    TextView txtmsg;
    /**
     * Holds the "first" flag as it was before this onCreate, so it is false only on the very first
     * launch.
     */
    boolean asknotify;
    /**
     * Set by the first Back press and cleared by a Handler 2000 ms later; a second press while it
     * is true finishes the activity.
     */
    boolean doubleBackToExitPressedOnce = false;
    public String model = "bip";
    public String lang = "en";
    /**
     * The adcount values at which an interstitial may be shown; Integer rather than int so
     * contains() can box adcount and compare with equals.
     */
    Integer[] adarray = {0, 2, 6, 8, 12, 16};
    private String desc;
    private String tags;
    private String author;
    private String name;
    /**
     * MAX interstitial, created only after the AppLovin SDK finishes initializing, so it stays
     * null on devices where initialiseAdSDK is never called.
     */
    private MaxInterstitialAd maxinterstitialAd;
    private static final String TAG_FRAGMENT_Down = "tag_frag_down";
    private static final String TAG_FRAGMENT_Search = "tag_frag_search";
    private static final String TAG_FRAGMENT_HOME = "tag_frag_home";
    private int fileid;
    /**
     * Google interstitial, set by loadads on success and cleared on load failure or once shown, so
     * non-null means a loaded ad not yet displayed.
     */
    private InterstitialAd mInterstitialAd;
    private AdView adView;
    private OnBackInvokedCallback onBackInvokedCallback;
    private MaxAdView maxadView;
    /**
     * Guards initializeMobileAdsSdk, which onCreate can reach twice: once from the consent
     * callback and once directly.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * Records that onBackInvokedCallback was registered, so onDestroy unregisters only what was
     * added.
     */
    private boolean backCallbackRegistered;
    private String postkey;
    private final OnBackPressedDispatcher onBackPressedDispatcher = getOnBackPressedDispatcher();
    /**
     * Each branch builds a new fragment instance and sets the title; returning true makes the
     * tapped item the selected one.
     */
    private final NavigationBarView.OnItemSelectedListener mOnNavigationItemSelectedListener
            = new NavigationBarView.OnItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // The progress bar is made visible for tabs whose fragments load remotely (recent,
            // random) and hidden for the others; those fragments can hide it again through
            // setVisib.
            switch (item.getItemId()) {


                case R.id.navigation_zepp:
                    progressBar.setVisibility(View.GONE);
                    // The fixed 22 is passed straight to ZeffFragment together with the model; an
                    // empty tag means the fragment cannot be found later by tag.
                    switchFragment(new ZeffFragment(model, 22), "");
                    getSupportActionBar().setTitle("Zepp Standard WF");
                    return true;


                case R.id.navigation_home:
                    progressBar.setVisibility(View.VISIBLE);
                    switchFragment(new RecentFragment(model), TAG_FRAGMENT_HOME);
                    getSupportActionBar().setTitle(title);
                    return true;
                case R.id.navigation_search:
                    progressBar.setVisibility(View.GONE);
                    switchFragment(new SearchFragment(), TAG_FRAGMENT_Search);
                    getSupportActionBar().setTitle("Search WatchFace");
                    return true;
                case R.id.navigation_ran:
                    progressBar.setVisibility(View.VISIBLE);
                    switchFragment(new RandomFragment(model), "");
                    getSupportActionBar().setTitle(title);
                    return true;
                case R.id.navigation_fav:
                    progressBar.setVisibility(View.GONE);
                    switchFragment(DownFragment.newInstance("favourite"), TAG_FRAGMENT_Down);
                    getSupportActionBar().setTitle("Favourite WatchFace");
                    return true;
            }
            // Unknown ids return false, so the navigation view leaves the current selection
            // unchanged.
            return false;
        }
    };
    private ConsentInformation consentInformation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Edge-to-edge drawing lets content run under the system bars; displayCutouts then pads
        // the root view by the bar and cutout insets.
        EdgeToEdge.enable(this);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(false);
        // setNavigationBarContrastEnforced exists only from API 29, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarContrastEnforced(false);

        }
        setContentView(R.layout.activity_main);
        sharedpreferences = getSharedPreferences("amazbip", Context.MODE_PRIVATE);
        // Read before the next lines overwrite it, so it reflects the stored value from earlier
        // launches.
        asknotify = sharedpreferences.getBoolean("first", false);
        // Clears any saved search text on each start of this activity.
        sharedpreferences.edit().putString("searchtext", "").apply();
        sharedpreferences.edit().putBoolean("first", true).apply();
        BottomNavigationView navView = findViewById(R.id.nav_view);
        navView.setOnItemSelectedListener(mOnNavigationItemSelectedListener);
        // Removing the navigation view's own insets listener and zeroing its padding keeps it from
        // adding bottom insets on top of those applied to the root view in displayCutouts.
        navView.setOnApplyWindowInsetsListener(null);
        navView.setPadding(0, 0, 0, 0);
        // Defaults to "bip" when nothing is stored; chooseModel writes this key and recreates the
        // activity so this line picks up the change.
        model = sharedpreferences.getString("model", "bip");
        adContainerView = findViewById(R.id.adView_container);
        progressBar = findViewById(R.id.progressBar);
        txtmsg = findViewById(R.id.txtmsg);

        // Maps the stored model code to a display title; an unknown code hits default and leaves
        // title null, so the action bar gets a null title.
        switch (model) {
            case "bip":
                title = "Amazfit Bip/Bip lite";
                break;

            case "bips":
                title = "Amazfit Bip S";
                break;


            case "bip3":
                title = "Amazfit Bip 3";
                break;

            case "bip3pro":
                title = "Amazfit Bip 3 Pro";
                break;

            // Bip 5 and Bip 5 Unity show a note that faces for the other model also fit; other
            // models leave txtmsg as the layout defines it.
            case "bip5":
                title = "Amazfit Bip 5";
                txtmsg.setText("Watch faces from Bip 5 Unity also fit this watch model.");
                txtmsg.setVisibility(View.VISIBLE);
                break;
            case "bip5u":
                title = "Amazfit Bip 5 Unity";
                txtmsg.setText("Watch faces from Bip 5 also fit this watch model.");
                txtmsg.setVisibility(View.VISIBLE);
                break;

            case "bip6":
                title = "Amazfit Bip 6";
                break;
            case "bipu":
                title = "Amazfit Bip U/ U Pro";
                break;
            default:
                break;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }

        // The recent-faces fragment is the starting screen, tagged so it can be found by
        // TAG_FRAGMENT_HOME.
        switchFragment(new RecentFragment(model), TAG_FRAGMENT_HOME);


        // Notification channels exist only from API 26; creating one with the same id again is
        // harmless, so this runs on each onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));
        }
        // Asks the consent service whether a consent form is needed, marking the user as not under
        // the age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // Runs asynchronously; when the info update succeeds, a form is shown only if required,
        // and ads start after that form closes, with or without an error.
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            this,
                            loadAndShowError -> {

                                if (loadAndShowError != null) {
                                    // Consent gathering failed.
                                    Log.w("TAG", String.format("%s: %s",
                                            loadAndShowError.getErrorCode(),
                                            loadAndShowError.getMessage()));
                                }

                                // Checked after the form closes, so a user who just gave consent
                                // gets ads without restarting.
                                if (consentInformation.canRequestAds()) {
                                    initializeMobileAdsSdk();

                                }
                            }
                    );
                },
                requestConsentError -> {
                    // Consent gathering failed.
                    Log.w("TAG", String.format("%s: %s",
                            requestConsentError.getErrorCode(),
                            requestConsentError.getMessage()));
                });

        // Devices whose locale display country equals this fixed name get the AppLovin MAX SDK;
        // initializeMobileAdsSdk skips the banner for the same check.
        if (getResources().getConfiguration().locale.getDisplayCountry().equals("Россия")) {
            initialiseAdSDK();
        }
        // Checks consent stored from an earlier session, so returning users get ads without
        // waiting for the asynchronous update above.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();

        }
        // From API 33 Back goes through OnBackInvokedDispatcher; older versions use the AndroidX
        // dispatcher, and both paths run the same double-press logic.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedCallback = new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {

                    // A second press within the 2000 ms window closes the activity.
                    if (doubleBackToExitPressedOnce) {
                        finish();
                        return;
                    }
                    doubleBackToExitPressedOnce = true;
                    Toast.makeText(MainActivity.this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                    // The no-argument Handler binds to the current thread's looper, here the main
                    // thread, so the flag reset runs on the UI thread.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            doubleBackToExitPressedOnce = false;

                        }
                    }, 2000);
                }


            };
            // Registered with default priority, so callbacks with higher priority get Back events
            // first.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, onBackInvokedCallback);
            backCallbackRegistered = true;
        } else {
            // Tied to this activity's lifecycle, so the dispatcher drops it when the activity is
            // destroyed without an explicit removal.
            onBackPressedDispatcher.addCallback(this, new OnBackPressedCallback(true) {

                @Override
                public void handleOnBackPressed() {


                    if (doubleBackToExitPressedOnce) {
                        finish();
                        return;
                    }
                    doubleBackToExitPressedOnce = true;
                    Toast.makeText(MainActivity.this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            doubleBackToExitPressedOnce = false;

                        }
                    }, 2000);


                }

                @Override
                public void handleOnBackStarted(BackEventCompat backEvent) {
                    super.handleOnBackStarted(backEvent);
                }
            });
        }
        // Installed last, after setContentView, because it looks up the root view by id.
        displayCutouts();
    }

    /**
     * Pads the root layout by the union of system bar and display cutout insets and returns
     * CONSUMED, so child views receive no further insets.
     */
    private void displayCutouts() {
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.activity_main), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * Starts the Google Mobile Ads SDK at most once, then, back on the UI thread, may ask for
     * notification permission and loads the banner.
     */
    private void initializeMobileAdsSdk() {
        // getAndSet flips the flag atomically, so of the two possible calls from onCreate only the
        // first gets past this line.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }


        // Initialize the Google Mobile Ads SDK on a background thread.
        new Thread(
                        () -> {

                            // The completion listener is empty; the banner load below does not
                            // wait for it.
                            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                                @Override
                                public void onInitializationComplete(InitializationStatus initializationStatus) {

                                }
                            });
                            // Sets the Google ads' app volume to half of device volume.
                            MobileAds.setAppVolume(0.5f);

                            // View work and the permission request must run on the main thread,
                            // not on the background thread that started the SDK.
                            runOnUiThread(
                                    () -> {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13 (API level 33) or higher
                                            // The permission is requested only when the "hidenote"
                                            // preference is true; the same flag controls the rate
                                            // menu item.
                                            if (sharedpreferences.getBoolean("hidenote", false)) {
                                                askNotificationPermission();
                                            }

                                        }
                                        // The banner is skipped for the locale country that uses
                                        // AppLovin; posting to the container delays loadBanner
                                        // until after layout so getAdSize can read a measured
                                        // width.
                                        if (!getResources().getConfiguration().locale.getDisplayCountry().equals("Россия")) {

                                            // Load an ad on the main thread.
                                            adContainerView.post(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            loadBanner();

                                                        }
                                                    });
                                        }
                                    });
                        })
                .start();
    }

    /**
     * Sets up AppLovin MAX with its mediation provider and, once the SDK reports ready, creates
     * and loads the MAX interstitial.
     */
    private void initialiseAdSDK() {
        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration
                .builder("YOUR_APPLOVIN_SDK_KEY", MainActivity.this)
                .setMediationProvider(AppLovinMediationProvider.MAX)
                .build();
        // Mutes AppLovin ads before initialization starts.
        AppLovinSdk.getInstance(MainActivity.this).getSettings().setMuted(true);
        AppLovinSdk.getInstance(MainActivity.this).initialize(initConfig, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                // AppLovin SDK is initialized, start loading ads
                createInterstitialAd();
            }
        });
    }

    /**
     * The activity listens for this ad's events, so onAdHidden and onAdDisplayFailed drive what
     * happens after it is shown.
     */
    void createInterstitialAd() {
        maxinterstitialAd = new MaxInterstitialAd("YOUR_MAX_INTERSTITIAL_AD_UNIT_ID", MainActivity.this);

        maxinterstitialAd.setListener(this);
        maxinterstitialAd.loadAd();
    }

    /**
     * Asks for POST_NOTIFICATIONS only on API 33 or later and only when it is not yet granted; the
     * result shows a toast through requestPermissionLauncher.
     */
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                // FCM SDK (and your app) can post notifications.
            } else {
                // Directly ask for the permission
                try {
                    // Exceptions thrown by launch are caught and printed, so a failed request does
                    // not crash the activity.
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }
    }

    /**
     * Replaces whatever fragment sits in the holder; commitAllowingStateLoss does not throw if
     * called after the state was saved, but that change can be lost if the activity is later
     * restored.
     */
    public void switchFragment(Fragment fragment, String TAG) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentholder, fragment, TAG)
                .commitAllowingStateLoss();

    }


    /**
     * Inverted flag: true hides the progress bar and false shows it.
     */
    public void setVisib(Boolean bool) {
        if (bool) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.main, menu);

        // The rate item is shown only when "hidenote" is true.
        if (sharedpreferences.getBoolean("hidenote", false)) {
            menu.findItem(R.id.rate).setVisible(true);

        } else {
            menu.findItem(R.id.rate).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
         if (itemId == R.id.rate) {
            rateApp();
        } else if (itemId == R.id.model) {
            chooseModel();
        } else if (itemId == R.id.syncown) {
            startActivity(new Intent(this, SyncWFActivity.class));
        }

        // Falls through to the superclass for every item, including the handled ones, so the
        // return value is whatever it gives.
        return super.onOptionsItemSelected(item);


    }

    /**
     * Writes the chosen model and recreates the activity, which then reads it in onCreate.
     */
    private void chooseModel() {
        // The models array holds the codes stored in preferences, while model_titles supplies the
        // labels, so both arrays must list models in the same order; if the current model is not
        // in the list, indexOf gives -1 and no item starts checked.
        String[] models = getResources().getStringArray(R.array.models);
        new AlertDialog.Builder(this)
                .setTitle(R.string.txtmodel)
                .setSingleChoiceItems(R.array.model_titles, Arrays.asList(models).indexOf(model), (dialog, which) -> {
                    // apply() writes asynchronously, but recreate() reads through the same
                    // SharedPreferences instance, which already holds the new value in memory.
                    sharedpreferences.edit().putString("model", models[which]).apply();
                    dialog.dismiss();
                    recreate();
                })
                .show();
    }

    /**
     * Confirms with a dialog and then opens the app's store page, trying the market scheme first.
     */
    private void rateApp() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.txtrate))
                .setMessage(getString(R.string.txtrateme))
                .setPositiveButton(getString(R.string.txtyes), (dialog, which) -> {
                    String appPackageName = getPackageName(); // package name of the app
                    // The market: scheme needs an installed store app; if none handles it,
                    // ActivityNotFoundException sends the user to the web page instead.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                })
                .setNegativeButton(getString(R.string.txtno), (dialog, which) -> {
                    // Do nothing
                })
                .setIcon(R.drawable.ic_info)
                .show();
    }

    /**
     * Loads one Google interstitial into mInterstitialAd; on failure the field is set to null, so
     * showAds falls through to the no-ad branch.
     */
    private void loadads() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getString(R.string.ad_inunit_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                Log.i("admob", "onAdLoaded");

            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i("admob", loadAdError.getMessage());

                mInterstitialAd = null;
            }
        });
    }

    /**
     * Stores the face details in fields, because the MAX callbacks need them later to build the
     * DownActivity intent after the ad closes.
     */
    public void showAds(final int fileid, final String desc, final String tags, final String
                                author, final String name, final String postkey) {
        this.fileid = fileid;
        this.desc = desc;
        this.tags = tags;
        this.author = author;
        this.postkey = postkey;
        this.name = name;

        // Google interstitial first: it is shown only when one is loaded and adcount is in
        // adarray. Example: adcount 0 with an ad ready shows it; when it is dismissed adcount
        // becomes 1.
        if (mInterstitialAd != null && contains(adarray, adcount)) {

            // The callback must be set before show() so that closing or failing both lead to
            // DownActivity.
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdDismissedFullScreenContent() {

                    // Called when fullscreen content is dismissed.

                    adcount++;
                    // Starts loading the next interstitial right after this one closes, so one can
                    // be ready at the next adarray value.
                    loadads();
                    Intent i = new Intent(MainActivity.this, DownActivity.class);
                    i.putExtra("adcount", adcount);
                    i.putExtra("filename", "" + fileid);
                    i.putExtra("desc", desc);
                    i.putExtra("tags", tags);
                    i.putExtra("author", author);
                    i.putExtra("name", name);
                    i.putExtra("postkey", "" + postkey);

                    startActivity(i);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {

                    // adcount is not increased here, so the next call tries again at the same
                    // count.
                    loadads();
                    Intent i = new Intent(MainActivity.this, DownActivity.class);
                    i.putExtra("adcount", adcount);
                    i.putExtra("filename", "" + fileid);
                    i.putExtra("desc", desc);
                    i.putExtra("tags", tags);
                    i.putExtra("author", author);
                    i.putExtra("name", name);
                    i.putExtra("postkey", "" + postkey);

                    startActivity(i);

                }


                @Override
                public void onAdShowedFullScreenContent() {
                    // Drop the reference so the ad is not shown a second time.
                    mInterstitialAd = null;


                }
            });
            // The Google ad is shown over this activity; DownActivity opens from the dismissal or
            // failure callback, not here.
            mInterstitialAd.show(this);
        } else {
            // The MAX interstitial is tried only when the Google one is missing and the count is
            // due; onAdHidden or onAdDisplayFailed then open DownActivity.
            if (maxinterstitialAd != null && (maxinterstitialAd.isReady() && contains(adarray, adcount))) {
                maxinterstitialAd.showAd(MainActivity.this);

            } else {
                // With no ad shown, adcount 0 stays 0 and starts a load, so the first ad can
                // appear on a later opening at count 0. Other counts step by one: 1 becomes 2,
                // which is in adarray, so the next call can show an ad.
                if (adcount == 0) {
                    // For the AppLovin locale the MAX interstitial, if created, is loaded again as
                    // well.
                    if (getResources().getConfiguration().locale.getDisplayCountry().equals("Россия")) {
                        if (maxinterstitialAd != null) {
                            maxinterstitialAd.loadAd();
                        }
                    }
                    loadads();
                } else {
                    adcount++;
                }

                // Opens the download screen directly, carrying the current adcount; fileid and
                // postkey are turned into strings by concatenation, so a null postkey arrives as
                // "null".
                Intent i = new Intent(MainActivity.this, DownActivity.class);
                i.putExtra("adcount", adcount);
                i.putExtra("filename", "" + fileid);
                i.putExtra("desc", desc);
                i.putExtra("tags", tags);
                i.putExtra("author", author);
                i.putExtra("name", name);
                i.putExtra("postkey", "" + postkey);

                startActivity(i);

            }


        }


    }


    /**
     * Destroys whichever banner exists and resets the static adcount, so a fresh activity starts
     * again at the first ad slot.
     */
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if (maxadView != null) {
            maxadView.destroy();
        }
        adcount = 0;
        // Unregisters only when the API 33 callback was actually registered in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallbackRegistered) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(onBackInvokedCallback);
        }
        super.onDestroy();
    }

    /**
     * Called when returning to the activity
     */
    @Override
    protected void onResume() {
        // Resumes the Google banner's refresh once the activity is in the foreground again.
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Called when leaving the activity
     */
    @Override
    public void onPause() {
        // Pauses the Google banner before the superclass pause.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Compares with equals through a List view of the array, so boxed Integers match by value; a
     * null v matches only a null element.
     */
    public <T> boolean contains(final T[] array, final T v) {
        return Arrays.asList(array).contains(v);
    }



    /**
     * Builds a white MAX banner that fills the container's width at the banner_height dimension,
     * replaces any earlier ad view and starts loading.
     */
    void createBannerAd() {
        maxadView = new MaxAdView("YOUR_MAX_BANNER_AD_UNIT_ID", MainActivity.this);
        maxadView.setListener(MainActivity.this);
        int heightPx = getResources().getDimensionPixelSize(R.dimen.banner_height);
        maxadView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
        maxadView.setBackgroundColor(Color.WHITE);

        adContainerView.removeAllViews();
        adContainerView.addView(maxadView);
        // Load the ad
        maxadView.loadAd();
    }

    /**
     * Creates the Google banner, puts it in the container in place of any earlier view, and loads
     * it at the adaptive size.
     */
    private void loadBanner() {
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        // Blocks focus from reaching views inside the ad.
        adView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);


        adContainerView.removeAllViews();
        adContainerView.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();


        // The size is set before loadAd, as the Google AdView needs a size before loading.
        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);


    }

    /**
     * Works out the banner width in dp from the container width, falling back to the full screen
     * width when the container is not yet laid out.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        // getWidth returns 0 before layout, which is why loadBanner runs from a post() on the
        // container.
        float adWidthPixels = adContainerView.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // Pixels to dp, truncated. Example: a 1080 px container at density 2.75 gives 392.7, so
        // adWidth is 392.
        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * MAX load results need no handling; isReady in showAds tells whether the interstitial can be
     * shown.
     */
    @Override
    public void onAdLoaded(MaxAd maxAd) {

    }

    @Override
    public void onAdLoadFailed(String s, MaxError maxError) {

    }

    /**
     * Fired for MAX ads on close; only the interstitial unit leads on, counting the view, loading
     * the next ad and opening DownActivity with the details saved by showAds.
     */
    @Override
    public void onAdHidden(MaxAd maxAd) {
        if (maxAd != null) {
            if (maxAd.getAdUnitId().equals("YOUR_MAX_INTERSTITIAL_AD_UNIT_ID")) {
                // Raised before the intent is built, so DownActivity receives the count that
                // includes this ad.
                adcount++;
                maxinterstitialAd.loadAd();
                Intent i = new Intent(MainActivity.this, DownActivity.class);
                i.putExtra("adcount", adcount);
                i.putExtra("filename", "" + fileid);
                i.putExtra("desc", desc);
                i.putExtra("tags", tags);
                i.putExtra("author", author);
                i.putExtra("name", name);
                i.putExtra("postkey", "" + postkey);

                startActivity(i);

            }
        }
    }

    /**
     * A MAX interstitial that could not be shown still opens DownActivity, but adcount is not
     * increased, so the same slot is tried on the next call.
     */
    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        if (maxAd != null) {
            if ((maxAd.getAdUnitId().equals("YOUR_MAX_INTERSTITIAL_AD_UNIT_ID"))) {
                maxinterstitialAd.loadAd();
                Intent i = new Intent(MainActivity.this, DownActivity.class);
                i.putExtra("adcount", adcount);
                i.putExtra("filename", "" + fileid);
                i.putExtra("desc", desc);
                i.putExtra("tags", tags);
                i.putExtra("author", author);
                i.putExtra("name", name);
                i.putExtra("postkey", "" + postkey);

                startActivity(i);
            }
        }
    }

    /**
     * The remaining MAX callbacks need no action.
     */
    @Override
    public void onAdClicked(MaxAd maxAd) {

    }

    @Override
    public void onAdExpanded(MaxAd maxAd) {

    }

    @Override
    public void onAdCollapsed(MaxAd maxAd) {

    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {

    }
}
