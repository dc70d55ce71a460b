/*
 * Uploads a watch-face file to a Bluetooth LE watch and, for some models, downloads a QR-code
 * image for it instead; both actions can sit behind an optional rewarded ad. The button handlers
 * lead to sendData. It reads the file through readAll, checks the file for the saved model, looks
 * up the firmware characteristics in initialSync and sends the first command. After that,
 * onCharacteristicUpdate drives the transfer: each notification on the control characteristic
 * picks the next write, so the upload moves forward one watch reply at a time. Fields such as
 * fwbytes, myperipheral, the two characteristics, mChunkLength, firmwareInit and progPercent carry
 * state between these callbacks, so the file must be read and initialSync must run before any
 * reply handler fires.
 */
package com.ge.bipwatchface.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanResult;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.BackEventCompat;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.ge.bipwatchface.ArrayUtils;
import com.ge.bipwatchface.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.welie.blessed.BluetoothCentralManager;
import com.welie.blessed.BluetoothCentralManagerCallback;
import com.welie.blessed.BluetoothPeripheral;
import com.welie.blessed.BluetoothPeripheralCallback;
import com.welie.blessed.GattStatus;
import com.welie.blessed.HciStatus;
import com.welie.blessed.ScanFailure;
import com.welie.blessed.WriteType;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import javax.net.ssl.HttpsURLConnection;

/**
 * The activity is also the listener for the MAX rewarded and banner ads, so the ad callbacks at
 * the end of the class are called on this instance.
 */
public class SyncWFActivity extends AppCompatActivity implements MaxRewardedAdListener , MaxAdViewAdListener  {
    private static final String TAG = "SyncActivity";
    /**
     * Command bytes for the control characteristic. onCharacteristicUpdate compares byte 1 of a
     * reply with them, and onCharacteristicWrite compares byte 0 of what was written.
     */
    public static final byte COMMAND_FIRMWARE_UPDATE_SYNC = 0x00;
    public static final byte COMMAND_FIRMWARE_INIT = 0x01;
    public static final byte COMMAND_FIRMWARE_START_DATA = 0x03;
    public static final byte COMMAND_FIRMWARE_CHECKSUM = 0x04;
    public static final byte REPLY_UPDATE_PROGRESS = -0x2C; // 0xD4
    public static final byte COMMAND_FINALIZE_UPDATE = -0x2A; // 0xD6
    public static final byte COMMAND_COMPLETE_TRANSFER = -0x2B; // 0xD5
    public static final byte COMMAND_START_TRANSFER = -0x2D; // 0xD3
    public static final byte COMMAND_SEND_FIRMWARE_INFO = -0x2E; // 0xD2
    public static final byte COMMAND_REQUEST_PARAMETERS = -0x30; // 0xD0

    /**
     * Bytes that a file must start with for the bip3, bip3pro and bipu models; sendData checks
     * them with ArrayUtils.startsWith.
     */
    public static final byte[] UIHH_HEADER = {0x55, 0x49, 0x48, 0x48};
    /**
     * Bytes that a file must start with for the bip and bips models.
     */
    protected static final byte[] WATCHFACE_HEADER = {0x48, 0x4d, 0x44, 0x49, 0x41, 0x4c};
    /**
     * Model key read from preferences in onCreate, default "bip". It picks the file extension, the
     * scan names, the MTU request, the file check and which protocol variant is used.
     */
    private String model;
    private String postkey;
    /**
     * Count passed in the launching intent, default 1. Rewarded ads are loaded only when it is one
     * of the values in adarray.
     */
    int adcount;
    Button btnsearch, btnSync, btnSelect, btnQRcode;
    TextView txtqrwfname, txtdevicestatus, txtnote, txtdevicename, txtmuston, txtscanqr,txtnotew, txtnotehide;
    LinearLayout laydevicefound;
    BluetoothCentralManager central;
    /**
     * The whole file held in memory, set by sendData. Every packet builder and CRC reads it, so
     * none of them may run before a successful read.
     */
    byte[] fwbytes;
    /**
     * firmwareInit is cleared by sendData and set when an INIT write completes or when finalizeFW
     * runs. isLoading only tracks a pending Google rewarded-ad load.
     */
    boolean firmwareInit, isLoading;
    /**
     * The connected watch, set in onConnectedPeripheral. initialSync and every writer dereference
     * it, so the sync button stays disabled until it is set.
     */
    BluetoothPeripheral myperipheral;
    /**
     * The control characteristic carries commands and reply notifications; the data characteristic
     * below receives the raw file bytes. initialSync looks up both.
     */
    BluetoothGattCharacteristic fwCControlChar;
    BluetoothGattCharacteristic fwCDataChar;
    /**
     * Client configuration descriptor of the control characteristic, kept so finalizeFW can write
     * the disable value to it.
     */
    BluetoothGattDescriptor notifyDescriptor;
    SharedPreferences sharedPreferences;
    /**
     * Firmware service UUID, followed by the UUIDs of its control and data characteristics.
     */
    UUID fwservice = UUID.fromString("00001530-0000-3512-2118-0009af100700");
    UUID fwcharacteristic = UUID.fromString("00001531-0000-3512-2118-0009af100700");
    UUID fwdatachar = UUID.fromString("00001532-0000-3512-2118-0009af100700");
    private String filename, fileext, downpath, wfname;
    private Uri uribin;
    /**
     * Template for 16-bit Bluetooth SIG UUIDs: four hex digits go into the %s slot, so "2902"
     * gives the standard client characteristic configuration descriptor.
     */
    final String BASE_UUID = "0000%s-0000-1000-8000-00805f9b34fb";
    /**
     * Configuration characteristic in the FEE0 service. When it exists, sendFwInfoNew and
     * sendFwInfoMini write a header packet to it before their control packet.
     */
    public static final UUID UUID_CHARACTERISTIC_3_CONFIGURATION = UUID.fromString("00000003-0000-3512-2118-0009af100700");
    final UUID UUID_DESCRIPTOR_GATT_CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString(String.format(BASE_UUID, "2902"));
    final UUID UUID_SERVICE_MIBAND_SERVICE = UUID.fromString(String.format(BASE_UUID, "FEE0"));
    private ProgressBar progressBar;
    private RelativeLayout prolay;
    /**
     * Chunk size the watch accepts, decoded from its REQUEST_PARAMETERS reply; it stays -1 until
     * that reply arrives.
     */
    int mChunkLength = -1;
    /**
     * Progress value for the stream protocol. initialSync resets it to 1, each completed sync
     * write adds 5, and finalizeFW sets it to 100.
     */
    private int progPercent = 1;
    /**
     * tryonce allows the reply-triggered resend in onCharacteristicUpdate only once per activity.
     * parametersReceived tells the bips timeout in requestParameters that the watch has answered.
     */
    private boolean tryonce = true, parametersReceived = false;
    /**
     * gps_enabled and network_enabled cache the last location-provider check. showadqr records
     * whether the pending ad action is the QR download (true) or the sync (false).
     */
    boolean gps_enabled = false, network_enabled = false, showadqr = false;
    private RewardedAd grewardedAd;
    /**
     * Consecutive MAX load failures; onAdLoadFailed uses it to grow the retry delay, and
     * onAdLoaded resets it.
     */
    private int retryAttempt;
    private MaxRewardedAd maxrewardedAd;
    FrameLayout adContainerView;
    private AdView adView;
    private MaxAdView maxadView;
    /**
     * The adcount values for which onCreate prepares rewarded ads.
     */
    Integer[] adarray = {3,5,7,9,11,13,15};
    /**
     * Membership test through List.contains, so boxed values compare with equals. For example,
     * adcount 5 autoboxes to an Integer that equals the 5 in adarray.
     */
    public <T> boolean contains(final T[] array, final T v) {
        return Arrays.asList(array).contains(v);
    }
    /**
     * Handles the file-picker result. A chosen URI is kept in uribin, which makes readAll read
     * that document instead of the download path. Search is enabled at once; sync is enabled only
     * if a watch is already connected, because sendData needs myperipheral.
     */
    ActivityResultLauncher<Intent> myActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            uribin = data.getData();
                            if (uribin != null) {
                                btnSelect.setText(R.string.fileselect);
                                setEnableButton(btnsearch);
                                if (myperipheral != null)
                                    setEnableButton(btnSync);
                            }
                        }
                    }
                }
            });
    /**
     * Asks whether to watch an ad before the action that showadqr selects. Yes prefers a loaded
     * Google rewarded ad, then a ready MAX ad, and runs the action directly if neither is
     * available; with an ad, the action starts from the reward callbacks. No only closes the
     * dialog, and the action does not run.
     */
    private void showAdDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.viewaddialog);
        TextView title = dialog.findViewById(R.id.title);
        TextView message = dialog.findViewById(R.id.message);
        Button positiveBtn = dialog.findViewById(R.id.positiveBtn);
        Button negativeBtn = dialog.findViewById(R.id.negativeBtn);
        title.setText(R.string.viewadreq);
        // The two QR-code models get a different message.
        if (model.equals("bip5u") || model.equals("bip6"))
            message.setText(R.string.viewdwad);
        else
            message.setText(R.string.viewad);
        negativeBtn.setText(R.string.viewadno);
        positiveBtn.setText(R.string.viewadyes);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (grewardedAd != null) {
                    showRewardedVideo();
                } else if (maxrewardedAd != null && maxrewardedAd.isReady()) {
                    maxrewardedAd.showAd(SyncWFActivity.this);
                } else {
                    if (showadqr) {
                        downQRCode();
                        setDisableButton(btnQRcode);
                    } else {
                        setDisableButton(btnSync);
                        sendData();
                    }
                }
                dialog.dismiss();
            }
        });
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Reads the intent extras (a filename for a downloaded face, or none when the user will pick a
     * file), sets the layout state by model and wires the buttons. Nothing Bluetooth-related
     * starts here; scanning waits for the search button and its permission check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws edge to edge with dark system-bar icons; displayCutouts pads the root view so
        // content clears the bars.
        EdgeToEdge.enable(this);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarContrastEnforced(false);
        }
        setContentView(R.layout.activity_sync_wfactivity);
        filename = getIntent().getStringExtra("filename");
        postkey = getIntent().getStringExtra("postkey");
        wfname = getIntent().getStringExtra("wfname");
        adcount = getIntent().getIntExtra("adcount", 1);
        // All persistent state lives in these preferences: model, hidenote and the saved folder
        // URI dwuri.
        sharedPreferences = getSharedPreferences("amazbip", MODE_PRIVATE);
        model = sharedPreferences.getString("model", "bip");
        if (getSupportActionBar() != null) {
            if (filename != null)
                getSupportActionBar().setTitle(R.string.txtsyncw);
            else
                getSupportActionBar().setTitle(R.string.txtsyncown);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The bip5, bip5u and bip6 models use .zip and the rest use .bin; readAll appends this
        // extension to the file name.
        if (model.equals("bip5") || model.equals("bip5u") || model.equals("bip6"))
            fileext = ".zip";
        else
            fileext = ".bin";
        txtqrwfname = findViewById(R.id.txtqrwfname);
        txtdevicestatus = findViewById(R.id.txtdevicestatus);
        txtscanqr = findViewById(R.id.txtscanqr);
        txtnote = findViewById(R.id.txtnote);
        txtmuston = findViewById(R.id.txtmuston);
        txtdevicename = findViewById(R.id.txtdevicename);
        btnsearch = findViewById(R.id.searchButton);
        btnSync = findViewById(R.id.syncButton);
        btnSelect = findViewById(R.id.selectButton);
        txtnotehide = findViewById(R.id.txtnotee);
        laydevicefound = findViewById(R.id.laydevicefound);
        progressBar = findViewById(R.id.progressBar2);
        prolay = findViewById(R.id.prolay);
        btnQRcode = findViewById(R.id.qrButton);
        txtnotew = findViewById(R.id.txtnotew);
        setDisableButton(btnSync);
        txtmuston.setVisibility(View.GONE);
        adContainerView = findViewById(R.id.adView_container);
        // Rewarded ads are prepared only once hidenote has been set by an earlier successful sync
        // or QR download, and only for the adcount values in adarray. The MAX rewarded ad is also
        // created when the locale's display country matches the hard-coded name.
        if (sharedPreferences.getBoolean("hidenote", false) && contains(adarray, adcount)) {
            txtnotehide.setVisibility(View.GONE);
            txtmuston.setVisibility(View.VISIBLE);
            loadRewardedAd();
            if (getResources().getConfiguration().locale.getDisplayCountry().equals("Россия")) {
                createRewardedAd();
            }
        }
        if (wfname == null)
            txtqrwfname.setText("");
        else
            txtqrwfname.setText("WF : " + wfname);
        // With a filename, the file comes from the download folder, so the picker is hidden.
        // Without one, the user must pick a file first, so search stays disabled until the picker
        // result enables it.
        if (filename != null)
            btnSelect.setVisibility(View.GONE);
        else {
            btnSelect.setVisibility(View.VISIBLE);
            txtqrwfname.setVisibility(View.GONE);
            setDisableButton(btnsearch);
        }
        if (model.equals("bip3") || model.equals("bip3pro"))
            txtnotew.setVisibility(View.VISIBLE);
        // For bip5u, and for bip6 when a downloaded face is given, the Bluetooth controls are
        // hidden and the screen shows QR-code steps; the QR button then leads to downQRCode.
        if (model.equals("bip5u") || (model.equals("bip6") && filename != null)) {
            btnQRcode.setVisibility(View.VISIBLE);
            txtscanqr.setVisibility(View.VISIBLE);
            txtnote.setText(R.string.txtzepp);
            txtdevicestatus.setVisibility(View.GONE);
            txtnotew.setVisibility(View.GONE);
            txtmuston.setVisibility(View.GONE);
            txtnotehide.setVisibility(View.GONE);
            btnsearch.setVisibility(View.GONE);
            btnSync.setVisibility(View.GONE);
            String steps = getString(R.string.scanqr1) + "\n   " + getString(R.string.scanqr2) + "\n\n"
                    + getString(R.string.scanqr3) + "\n    " + getString(R.string.scanqr4) + "\n\n"
                    + getString(R.string.scanqr5) + "\n   " + getString(R.string.scanqr6);
            txtscanqr.setText(steps);
        }
        // QR button: it sets showadqr so that an ad reward leads to downQRCode. Without a ready
        // ad, the download runs at once and the button is disabled to prevent repeats.
        btnQRcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showadqr = true;
                if (grewardedAd != null) {
                    showAdDialog();
                } else if (maxrewardedAd != null && maxrewardedAd.isReady()) {
                    showAdDialog();
                } else {
                    downQRCode();
                    setDisableButton(btnQRcode);
                }
            }
        });
        // Folder of a downloaded face: the app's external files directory, then
        // WatchFace/model/filename/. With model bip and filename abc, readAll opens
        // .../WatchFace/bip/abc/abc.bin.
        downpath = getExternalFilesDir(null) + "/WatchFace/" + model + "/" + filename + "/";
        // Search needs runtime permissions first. If any are missing, they are requested and
        // checkConnect runs from onRequestPermissionsResult instead.
        btnsearch.setOnClickListener(v -> {
            if (checkAndRequestPermissions()) {
                checkConnect();
            }
        });
        // Sync button: the same ad gate as the QR button but with showadqr false, ending in
        // sendData.
        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showadqr = false;
                if (grewardedAd != null) {
                    showAdDialog();
                } else if (maxrewardedAd != null && maxrewardedAd.isReady()) {
                    showAdDialog();
                } else {
                    setDisableButton(btnSync);
                    sendData();
                }
            }
        });
        // Opens the system picker for any file type; the result goes to myActivityResultLauncher.
        btnSelect.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            myActivityResultLauncher.launch(intent);
        });
        // The banner is skipped for the same locale country that enables the MAX ad. post delays
        // the load so adContainerView may already have a width when getAdSize reads it.
        if (!getResources().getConfiguration().locale.getDisplayCountry().equals("Россия")) {
            adContainerView.post(this::loadBanner); }
        // Back, and Up routed here from onOptionsItemSelected, clears the GATT cache and cancels
        // the connection before finishing, so the watch link is not left open.
        onBackPressedDispatcher.addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackStarted(@NonNull BackEventCompat backEvent) {
                super.handleOnBackStarted(backEvent);
            }

            @Override
            public void handleOnBackPressed() {
                if (myperipheral != null) {
                    myperipheral.clearServicesCache();
                    myperipheral.cancelConnection();
                }
                finish();
            }
        });
        displayCutouts();
    }

    /**
     * Field initializers run during construction, so this field is already set when onCreate
     * registers the back callback, even though it is declared below onCreate.
     */
    private final OnBackPressedDispatcher onBackPressedDispatcher = getOnBackPressedDispatcher();

    /**
     * Pads the root view by the system-bar and cutout insets and consumes them, so child views
     * receive no further insets.
     */
    private void displayCutouts() {
        View decorView = findViewById(R.id.activity_sync);
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

    }
    /**
     * Handles the result of the folder picker opened by DWdialogNotice. Only a tree ending in the
     * primary Download/WatchFace folder is accepted: its grant is made persistable, the URI is
     * saved as dwuri for later readAll calls, and sendData is retried. Any other folder only shows
     * a toast.
     */
    ActivityResultLauncher<Intent> myuriActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent dwInt = result.getData();
                        if (dwInt != null) {
                            Uri uri = dwInt.getData();
                            if (uri != null) {
                                if (uri.toString().endsWith("primary%3ADownload%2FWatchFace")) {
                                    // Only the read and write grant flags from the result intent
                                    // may be persisted; all other flags are masked out.
                                    int takeFlags = dwInt.getFlags()
                                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    getContentResolver().takePersistableUriPermission(uri, takeFlags);
                                    sharedPreferences.edit().putString("dwuri", String.valueOf(uri)).apply();
                                    txtdevicestatus.setText(R.string.txtwcon);
                                    sendData();
                                } else {
                                    Toast.makeText(SyncWFActivity.this, R.string.seldl, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            });

    /**
     * Scan and connection events. A failed connection starts a new search, so the activity keeps
     * retrying until a scan fails or the user leaves.
     */
    private final BluetoothCentralManagerCallback bluetoothCentralManagerCallback = new BluetoothCentralManagerCallback() {

        @Override
        public void onConnectedPeripheral(@NonNull BluetoothPeripheral peripheral) {
            super.onConnectedPeripheral(peripheral);
            myperipheral = peripheral;
            myperipheral.clearServicesCache();
            txtdevicestatus.setText(R.string.txtwcon);
        }

        // The status text is set twice here; what stays visible is the searching message while
        // searchWatch starts a new scan.
        @Override
        public void onConnectionFailed(@NonNull BluetoothPeripheral peripheral, @NonNull HciStatus status) {
            super.onConnectionFailed(peripheral, status);
            txtdevicestatus.setText(R.string.txtconf);
            setDisableButton(btnSync);
            laydevicefound.setVisibility(View.GONE);
            txtdevicestatus.setText(R.string.txtsearchfw);
            searchWatch();
        }

        @Override
        public void onScanFailed(@NonNull ScanFailure scanFailure) {
            super.onScanFailed(scanFailure);
            txtdevicestatus.setText(R.string.txtconfr);
            setEnableButton(btnsearch);
        }

        // Sync is disabled and search is enabled, so the user must reconnect before retrying.
        // Progress starts at 1 and rises by 5 per completed sync write, so below 10 means at most
        // one sync write finished; in that case, after initialisation, a hint replaces the
        // disconnect message. After finalizeFW progress is 100, so no hint appears.
        @Override
        public void onDisconnectedPeripheral(@NonNull BluetoothPeripheral peripheral, @NonNull HciStatus status) {
            super.onDisconnectedPeripheral(peripheral, status);
            txtdevicestatus.setText(R.string.txtwdiscon);
            prolay.setVisibility(View.GONE);
            btnSync.setVisibility(View.VISIBLE);
            setDisableButton(btnSync);
            setEnableButton(btnsearch);
            if (!firmwareInit)
                setEnableButton(btnsearch);
            if (firmwareInit && progPercent < 10) {
                txtdevicestatus.setText(R.string.txtcheckw);
            }
        }

        // The scan is already filtered by name, so the first result is used: scanning stops, the
        // name and address are shown, and a connection starts with the peripheral callback.
        @Override
        public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
            central.stopScan();
            laydevicefound.setVisibility(View.VISIBLE);
            String dname = "Name - " + peripheral.getName() + " ( " + peripheral.getAddress() + " )";
            txtdevicename.setText(dname);
            txtdevicestatus.setText(R.string.txtwfound);
            txtnotehide.setVisibility(View.GONE);
            central.connectPeripheral(peripheral, bluetoothPeripheralCallback);
        }
    };

    /**
     * Peripheral callbacks that drive the upload: each write completion and each control
     * notification decides the next step.
     */
    private final BluetoothPeripheralCallback bluetoothPeripheralCallback = new BluetoothPeripheralCallback() {

        // The listed models ask for a 517-byte MTU. The senders read getCurrentMtu when they send,
        // so bip and bips keep whatever MTU they have. Sync is enabled only now, because
        // initialSync looks up characteristics among the discovered services.
        @Override
        public void onServicesDiscovered(BluetoothPeripheral peripheral) {
            super.onServicesDiscovered(peripheral);
            if (model.equals("bip3") || model.equals("bip3pro") || model.equals("bip5") || model.equals("bipu") || model.equals("bip5u") || model.equals("bip6"))
                peripheral.requestMtu(517);
            setEnableButton(btnSync);
        }

        @Override
        public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, GattStatus status) {
            super.onNotificationStateUpdate(peripheral, characteristic, status);
        }

        @Override
        public void onMtuChanged(BluetoothPeripheral peripheral, int mtu, GattStatus status) {
            super.onMtuChanged(peripheral, mtu, status);
        }

        @Override
        public void onDescriptorRead(BluetoothPeripheral peripheral, byte[] value, BluetoothGattDescriptor descriptor, GattStatus status) {
            super.onDescriptorRead(peripheral, value, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattDescriptor descriptor, GattStatus status) {
            super.onDescriptorWrite(peripheral, value, descriptor, status);
        }

        @Override
        public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {
            super.onCharacteristicUpdate(peripheral, value, characteristic, status);
            // Only notifications on the control characteristic whose first byte is 0x10 are
            // handled; byte 1 names the command being answered.
            if (characteristic.getUuid().equals(fwcharacteristic)) {
                if (value[0] == 0x10) {
                    switch (value[1]) {
                        // Start of the chunked protocol. Bytes 4 and 5 hold the chunk length, low
                        // byte first, so 0x00 then 0x10 gives 4096. If the file is not in memory
                        // yet, it is read and sent once more, limited by tryonce.
                        case COMMAND_REQUEST_PARAMETERS:
                            parametersReceived = true;
                            if (fwbytes != null) {
                                mChunkLength = (value[4] & 0xFF) | ((value[5] & 0xFF) << 8);
                                sendFwInfoMini();
                            } else {
                                if (tryonce) {
                                    sendData();
                                    tryonce = false;
                                }
                            }
                            break;
                        // The stream protocol ends here once the checksum reply has byte 2 set to
                        // 0x01.
                        case COMMAND_FIRMWARE_CHECKSUM:
                            if (value[2] == 0x01) {
                                finalizeFW();
                            }
                            break;
                        // The watch accepted the file info, so the transfer start is requested
                        // next.
                        case COMMAND_SEND_FIRMWARE_INFO:
                            try {
                                sendTransferStart();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        // Transfer start acknowledged: the first chunk is sent from offset 0, and
                        // later chunks follow each REPLY_UPDATE_PROGRESS.
                        case COMMAND_START_TRANSFER:
                            sendFirmwareDataChunk(0);
                            break;
                        // A START_DATA reply with byte 2 set to 0x01 leads to sendChecksum on the
                        // stream protocol.
                        case COMMAND_FIRMWARE_START_DATA:
                            if (value[2] == 0x01) {
                                sendChecksum();
                            }
                            break;
                        case COMMAND_FIRMWARE_INIT:
                            if (value[2] == 0x01) {
                                // firmwareInit only becomes true once the INIT write itself
                                // completes (see onCharacteristicWrite). An INIT reply that
                                // arrives without that write triggers at most one fresh sendData.
                                if (firmwareInit) {
                                    sendFirmwareData();
                                } else {
                                    if (tryonce) {
                                        sendData();
                                        tryonce = false;
                                    }
                                }
                            }
                            break;
                        // The FINALIZE reply ends the chunked protocol.
                        case COMMAND_FINALIZE_UPDATE:
                            finalizeFW();
                            break;
                        // The watch confirmed the whole file, so the finalize command is sent.
                        case COMMAND_COMPLETE_TRANSFER:
                            try {
                                sendFinalize();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        // The watch gives the next offset it wants as 32 bits, low byte first, in
                        // bytes 2 to 5: 00 10 00 00 means 4096. An offset at or past the end makes
                        // sendFirmwareDataChunk send the transfer-complete command instead of
                        // data.
                        case REPLY_UPDATE_PROGRESS:
                            int offset = (value[2] & 0xFF) | ((value[3] & 0xFF) << 8) | ((value[4] & 0xFF) << 16) | ((value[5] & 0xFF) << 24);
                            sendFirmwareDataChunk(offset);
                            break;
                    }
                }
            }
        }

        @Override
        public void onConnectionUpdated(BluetoothPeripheral peripheral, int interval, int latency, int timeout, GattStatus status) {
            super.onConnectionUpdated(peripheral, interval, latency, timeout, status);
        }

        // value holds the bytes that were written, so byte 0 is the command. Every completed
        // UPDATE_SYNC write adds 5 to the progress bar, which is how the stream protocol shows
        // progress.
        @Override
        public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {
            super.onCharacteristicWrite(peripheral, value, characteristic, status);
            if (characteristic.getUuid().equals(fwcharacteristic)) {
                if (value[0] == COMMAND_FIRMWARE_INIT)
                    firmwareInit = true;
                if (value[0] == COMMAND_FIRMWARE_UPDATE_SYNC) {
                    progPercent = progPercent + 5;
                    progressBar.setProgress(progPercent);
                }
            }
        }
    };
    /**
     * Both the GPS and the network provider must be enabled. If a provider check throws, its field
     * keeps its previous value, which starts as false.
     */
    private boolean checkLocationService() {
        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gps_enabled && network_enabled;
    }
    /**
     * Confirmation dialog before scanning; only Yes starts searchWatch.
     */
    private void checkConnect() {
        new AlertDialog.Builder(SyncWFActivity.this)
                .setMessage(R.string.synczepp)
                .setPositiveButton(getString(R.string.txtyes), (dialog, which) -> searchWatch())
                .setNegativeButton(getString(R.string.txtno), (dialog, which) -> {
                })
                .setIcon(R.drawable.ic_info)
                .show();
    }

    private void searchWatch() {
        // A new central is created on every search, after the previous one is closed; its
        // callbacks run on the main looper, so they may touch views directly.
        if (central != null) central.close();
        central = new BluetoothCentralManager(getApplicationContext(), bluetoothCentralManagerCallback, new Handler(Looper.getMainLooper()));
        // Scanning needs Bluetooth on and both location providers enabled; otherwise only a status
        // message is shown and no scan starts.
        if (central.isBluetoothEnabled() && checkLocationService()) {
            txtdevicestatus.setText(R.string.txtsearchfw);
            setDisableButton(btnsearch);
            // Each model scans for its own fixed list of advertised names. A model with no case
            // here starts no scan, although the search button has already been disabled.
            switch (model) {
                case "bips":
                    central.scanForPeripheralsWithNames(new String[]{"Amazfit Bip S"});
                    break;
                case "bip5":
                    central.scanForPeripheralsWithNames(new String[]{"Amazfit Bip 5", "Amazfit Bip 5 Unity"});
                    break;
                case "bip5u":
                    central.scanForPeripheralsWithNames(new String[]{"Amazfit Bip 5 Unity", "Amazfit Bip 5"});
                    break;
                case "bip6":
                    central.scanForPeripheralsWithNames(new String[]{"Amazfit Bip 6"});
                    break;
                case "bip3":
                    central.scanForPeripheralsWithNames(new String[]{"Amazfit Bip 3", "Amazfit Bip 3 Pro"});
                    break;
                case "bip3pro":
                    central.scanForPeripheralsWithNames(new String[]{"Amazfit Bip 3", "Amazfit Bip 3 Pro"});
                    break;
                case "bipu":
                    central.scanForPeripheralsWithNames(new String[]{"Amazfit Bip U", "Amazfit Bip U Pro"});
                    break;
                case "bip":
                    central.scanForPeripheralsWithNames(new String[]{"Amazfit Bip Watch", "Amazfit Bip Lite"});
                    break;
            }
        } else {
            txtdevicestatus.setText(getString(R.string.txtnotcon) + " or " + getString(R.string.issuenote));
        }
    }
    /**
     * Checks the storage write permission; if it is missing, requests read and write with code 101
     * and returns false. When that request is granted, onRequestPermissionsResult opens the file
     * picker.
     */
    private boolean checkPermission() {
        int readPermissionCheck = ActivityCompat.checkSelfPermission(SyncWFActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (readPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SyncWFActivity.this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            return false;
        }
        return true;
    }
    /**
     * Collects every missing permission: Bluetooth scan and connect on Android 12 and later, and
     * both location permissions on all versions. Asks for them in one request with code 106 and
     * returns false, so the caller waits for the result callback.
     */
    private boolean checkAndRequestPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
                listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
                listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 106);
            return false;
        }
        return true;
    }
    /**
     * These two helpers set the enabled state together with the primary or secondary tint, so the
     * state is also visible; use them instead of setEnabled alone.
     */
    private void setEnableButton(Button btn) {
        btn.setEnabled(true);
        btn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
    }
    private void setDisableButton(Button btn) {
        btn.setEnabled(false);
        btn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.secondary_text)));
    }
    /**
     * Hex dump for logs: each byte as 0x and two lowercase digits, separated by spaces. {0x01, -1}
     * gives "0x01 0xff", and null gives "(null)".
     */
    public static String formatBytes(byte[] value) {
        if (value == null) return "(null)";
        StringBuilder stringBuilder = new StringBuilder(value.length * 5);
        for (byte byteChar : value) stringBuilder.append(String.format("0x%02x", byteChar)).append(" ");
        return stringBuilder.toString().trim();
    }
    /**
     * Task form of readAll(long). doInBackground runs the same file lookup and returns the bytes
     * or null, and onPostExecute repeats sendData's model checks on the result. Unlike the method,
     * it wraps open and read failures in RuntimeException instead of throwing IOException.
     */
    public class readAll extends AsyncTaskExecutorService<Long, Integer, byte[]> {
        @Override
        protected byte[] doInBackground(Long maxReadSize) {
            FileInputStream inputStream;
            if (uribin == null) {
                String filepath = downpath + filename + fileext;
                File bfile = new File(filepath);
                if (!bfile.exists()) {
                    return null;
                } else {
                    if (!bfile.canRead()) { // Android 11
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                            return null;
                        else {
                            Uri uri = Uri.parse(sharedPreferences.getString("dwuri", ""));
                            if (!uri.toString().endsWith("primary%3ADownload%2FWatchFace")) {
                                DWdialogNotice();
                                return null;
                            } else {
                                inputStream = null;
                                try {
                                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri,
                                            DocumentsContract.getTreeDocumentId(uri) + "/" + model + "/" + filename + "/" + filename + fileext);
                                    // A failed cast is caught like any other error and leaves the
                                    // stream null.
                                    inputStream = (FileInputStream) getContentResolver().openInputStream(documentUri);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    inputStream = null;
                                }
                            }
                        }
                    } else {
                        try {
                            inputStream = new FileInputStream(bfile);
                        } catch (FileNotFoundException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            } else {
                ParcelFileDescriptor parcelFileDescriptor = null;
                try {
                    parcelFileDescriptor = getContentResolver().openFileDescriptor(uribin, "r");
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                }
                if (parcelFileDescriptor != null) {
                    inputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
                } else {
                    inputStream = null;
                }
            }
            if (inputStream == null) return null;
            try {
                return readBinFile(inputStream, maxReadSize);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        /**
         * A null result means no file could be opened, so the not-found message is shown.
         */
        @Override
        protected void onPostExecute(byte[] readBytes) {
            if (readBytes != null) {
                fwbytes = readBytes;
                switch (model) {
                    case "bips":
                        if (ArrayUtils.startsWith(fwbytes, WATCHFACE_HEADER)) {
                            initialSync();
                            if (fwCControlChar != null) {
                                requestParameters();
                            }
                        } else {
                            txtdevicestatus.setText(R.string.txtivfile);
                            Toast.makeText(SyncWFActivity.this, R.string.txtivfile, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case "bip5":
                    case "bip6":
                    case "bip5u":
                        String type = ArrayUtils.getAppType(fwbytes);
                        if (type != null && type.equals("watchface")) {
                            initialSync();
                            if (fwCControlChar != null) {
                                requestParameters();
                            }
                        } else {
                            txtdevicestatus.setText(R.string.txtivfile);
                            Toast.makeText(SyncWFActivity.this, R.string.txtivfile, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case "bip3":
                    case "bipu":
                        if (ArrayUtils.startsWith(fwbytes, UIHH_HEADER)) {
                            initialSync();
                            if (fwCControlChar != null) {
                                requestParameters();
                            }
                        } else {
                            txtdevicestatus.setText(R.string.txtivfile);
                            Toast.makeText(SyncWFActivity.this, R.string.txtivfile, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case "bip":
                        if (ArrayUtils.startsWith(fwbytes, WATCHFACE_HEADER)) {
                            initialSync();
                            if (fwCControlChar != null) {
                                sendFwInfo();
                            }
                        } else {
                            txtdevicestatus.setText(R.string.txtivfile);
                            Toast.makeText(SyncWFActivity.this, R.string.txtivfile, Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            } else {
                txtdevicestatus.setText(R.string.txtwfnotf);
                Toast.makeText(SyncWFActivity.this, R.string.txtwfnotf, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Entry point for both protocols. It clears firmwareInit, reads the whole file and checks it
     * for the saved model: WATCHFACE_HEADER for bip and bips, UIHH_HEADER for bip3, bip3pro and
     * bipu, or app type "watchface" for the bip5 models. On a match, initialSync runs and the
     * first command goes out: requestParameters for the chunked protocol, or sendFwInfo for the
     * bip model's stream protocol.
     */
    public void sendData() {
        try {
            firmwareInit = false;
            // The cap is 8 * 1024 * 1024 = 8388608 bytes. readAll returns null when no file is
            // found or the folder grant is missing. The catch below shows the size message for any
            // IOException, including the cap being exceeded.
            fwbytes = readAll(8 * 1024 * 1024);
            if (fwbytes != null) {
                switch (model) {
                    case "bips":
                        if (ArrayUtils.startsWith(fwbytes, WATCHFACE_HEADER)) {
                            initialSync();
                            // fwCControlChar is null when the connected device lacks the firmware
                            // service, and then no command is sent.
                            if (fwCControlChar != null) {
                                requestParameters();
                            }
                        } else {
                            txtdevicestatus.setText(R.string.txtivfile);
                            Toast.makeText(SyncWFActivity.this, R.string.txtivfile, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case "bip5":
                    case "bip6":
                    case "bip5u":
                        String type = ArrayUtils.getAppType(fwbytes);
                        if (type != null && type.equals("watchface")) {
                            initialSync();
                            if (fwCControlChar != null) {
                                requestParameters();
                            }
                        } else {
                            txtdevicestatus.setText(R.string.txtivfile);
                            Toast.makeText(SyncWFActivity.this, R.string.txtivfile, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case "bip3":
                    case "bip3pro":
                    case "bipu":
                        if (ArrayUtils.startsWith(fwbytes, UIHH_HEADER)) {
                            initialSync();
                            if (fwCControlChar != null) {
                                requestParameters();
                            }
                        } else {
                            txtdevicestatus.setText(R.string.txtivfile);
                            Toast.makeText(SyncWFActivity.this, R.string.txtivfile, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case "bip":
                        if (ArrayUtils.startsWith(fwbytes, WATCHFACE_HEADER)) {
                            initialSync();
                            if (fwCControlChar != null) {
                                sendFwInfo();
                            }
                        } else {
                            txtdevicestatus.setText(R.string.txtivfile);
                            Toast.makeText(SyncWFActivity.this, R.string.txtivfile, Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            } else {
                txtdevicestatus.setText(R.string.txtwfnotf);
                Toast.makeText(SyncWFActivity.this, R.string.txtwfnotf, Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(SyncWFActivity.this, R.string.largesize, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resets progress, replaces the sync button with the progress bar and looks up the firmware
     * characteristics on myperipheral, which must already be connected. Notifications are turned
     * on for the control characteristic because every later step waits for its replies.
     */
    private void initialSync() {
        progPercent = 1;
        btnSync.setVisibility(View.GONE);
        prolay.setVisibility(View.VISIBLE);
        progressBar.setProgress(progPercent);
        fwCControlChar = myperipheral.getCharacteristic(fwservice, fwcharacteristic);
        fwCDataChar = myperipheral.getCharacteristic(fwservice, fwdatachar);
        if (fwCControlChar != null) {
            myperipheral.setNotify(fwCControlChar, true);
            notifyDescriptor = fwCControlChar.getDescriptor(UUID_DESCRIPTOR_GATT_CLIENT_CHARACTERISTIC_CONFIGURATION);
        }
    }

    /**
     * INIT packet for the stream protocol: the command, the file length in 3 bytes low byte first,
     * then 0x08. A 70000-byte file (0x011170) gives 01 70 11 01 08. The 8 MiB cap in sendData
     * keeps the length within 24 bits.
     */
    public void sendFwInfo() {
        byte[] size = fromUint24(fwbytes.length);
        byte[] packet = new byte[]{COMMAND_FIRMWARE_INIT, size[0], size[1], size[2], 0x08};
        Log.e("sendFwInfo", formatBytes(packet));
        myperipheral.writeCharacteristic(fwCControlChar, packet, WriteType.WITH_RESPONSE);
    }

    /**
     * INIT variant that bips uses when no parameters reply arrives in time: the command, 0x08,
     * then the 32-bit length and the CRC32 of the file, each low byte first. If the FEE0
     * configuration characteristic exists, a header packet carrying file bytes 18 to 21 is written
     * to it first, without response, so the file must be at least 22 bytes.
     */
    public void sendFwInfoNew() {
        byte[] size = fromUint32(fwbytes.length);
        byte[] crc32 = fromUint32(getCRC32(fwbytes));
        byte[] packet = new byte[10];
        packet[0] = COMMAND_FIRMWARE_INIT;
        packet[1] = 0x08;
        packet[2] = size[0];
        packet[3] = size[1];
        packet[4] = size[2];
        packet[5] = size[3];
        packet[6] = crc32[0];
        packet[7] = crc32[1];
        packet[8] = crc32[2];
        packet[9] = crc32[3];
        BluetoothGattCharacteristic configChar = myperipheral.getCharacteristic(UUID_SERVICE_MIBAND_SERVICE, UUID_CHARACTERISTIC_3_CONFIGURATION);
        if (configChar == null) {
            Log.e("configchar", "NULL");
        } else {
            myperipheral.writeCharacteristic(configChar, new byte[]{57, 0, 0, -1, -1, -1, fwbytes[18], fwbytes[19], fwbytes[20], fwbytes[21]}, WriteType.WITHOUT_RESPONSE);
        }
        myperipheral.writeCharacteristic(fwCControlChar, packet, WriteType.WITH_RESPONSE);
    }

    /**
     * Announces raw data on the stream protocol: bip sends the command alone, bips adds 0x01, and
     * other models send nothing.
     */
    private void sendStartData() {
        if (model.equals("bip"))
            myperipheral.writeCharacteristic(fwCControlChar, new byte[]{COMMAND_FIRMWARE_START_DATA}, WriteType.WITH_RESPONSE);
        if (model.equals("bips"))
            myperipheral.writeCharacteristic(fwCControlChar, new byte[]{COMMAND_FIRMWARE_START_DATA, 0x01}, WriteType.WITH_RESPONSE);
    }

    /**
     * firmwareInit is set first, so the success branch below always runs. Setting "hidenote"
     * makes later visits eligible for the rewarded-ad prompt in onCreate.
     */
    private void finalizeFW() {
        firmwareInit = true;
        // Notifications are turned off both through the library and by writing the disable value
        // to the descriptor kept by initialSync.
        if (fwCControlChar != null) {
            myperipheral.setNotify(fwCControlChar, false);
            myperipheral.writeDescriptor(notifyDescriptor, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        if (firmwareInit) {
            Toast.makeText(SyncWFActivity.this, R.string.txtsyncsucc, Toast.LENGTH_LONG).show();
            btnSync.setVisibility(View.VISIBLE);
            btnSync.setText(R.string.txtsyncsucc);
            prolay.setVisibility(View.GONE);
            // A progress of 100 also stops onDisconnectedPeripheral from showing its early-failure
            // hint.
            progPercent = 100;
            sharedPreferences.edit().putBoolean("hidenote", true).apply();
        }
    }

    /**
     * Streams the whole file on the stream protocol after sendStartData. Each packet carries the
     * MTU minus 3 bytes, so with an MTU of 23 it carries 20: a 1005-byte file then goes as 50 full
     * packets and a 5-byte tail. After the packets at index 100, 200 and so on, an UPDATE_SYNC is
     * written with response.
     */
    private void sendFirmwareData() {
        int numberOfBytesToCopy = fwbytes.length;
        int i = 0;
        int mtu = myperipheral.getCurrentMtu() - 3;
        int len = numberOfBytesToCopy / mtu;
        int totalWritten = 0;
        sendStartData();
        for (i = 0; i < len; i++) {
            // Packet i covers bytes i*mtu up to (i+1)*mtu, end excluded.
            byte[] buffer = Arrays.copyOfRange(fwbytes, i * mtu, i * mtu + mtu);
            myperipheral.writeCharacteristic(fwCDataChar, buffer, WriteType.WITHOUT_RESPONSE);
            totalWritten += buffer.length;
            if (i > 0 && i % 100 == 0) {
                myperipheral.writeCharacteristic(fwCControlChar, new byte[]{COMMAND_FIRMWARE_UPDATE_SYNC}, WriteType.WITH_RESPONSE);
            }
        }
        // A tail shorter than one packet goes out after the loop; when the length divides evenly,
        // nothing more is sent.
        if (totalWritten < numberOfBytesToCopy) {
            byte[] buffer = Arrays.copyOfRange(fwbytes, len * mtu, numberOfBytesToCopy);
            myperipheral.writeCharacteristic(fwCDataChar, buffer, WriteType.WITHOUT_RESPONSE);
        }
        // This last sync write always goes out, so even a file under 100 packets moves the bar
        // once, from 1 to 6.
        myperipheral.writeCharacteristic(fwCControlChar, new byte[]{COMMAND_FIRMWARE_UPDATE_SYNC}, WriteType.WITH_RESPONSE);
    }
    /**
     * Sends the CRC16 of the whole file, low byte first, for bip; bips sends only the command and
     * other models send nothing. A CHECKSUM reply with byte 2 set to 0x01 then calls finalizeFW.
     */
    protected void sendChecksum() {
        byte[] checksum = fromUint16(getCRC16(fwbytes));
        if (model.equals("bip"))
            myperipheral.writeCharacteristic(fwCControlChar, new byte[]{COMMAND_FIRMWARE_CHECKSUM,
                    checksum[0], checksum[1]}, WriteType.WITH_RESPONSE);
        if (model.equals("bips"))
            myperipheral.writeCharacteristic(fwCControlChar, new byte[]{COMMAND_FIRMWARE_CHECKSUM}, WriteType.WITH_RESPONSE);
    }
    /**
     * Opens the chunked protocol; the watch's REQUEST_PARAMETERS reply gives the chunk length. For
     * bips only, a 12-second timer (12 * 1000 ms) falls back to sendFwInfoNew if no such reply has
     * been seen, which moves bips onto the stream protocol.
     */
    public void requestParameters() {
        myperipheral.writeCharacteristic(fwCControlChar, new byte[]{COMMAND_REQUEST_PARAMETERS}, WriteType.WITH_RESPONSE);
        if (model.equals("bips")) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (!parametersReceived) sendFwInfoNew();
                }
            }, 12 * 1000);
        }
    }

    protected void sendTransferStart() throws IOException {
        myperipheral.writeCharacteristic(fwCControlChar, new byte[]{COMMAND_START_TRANSFER, 0x01}, WriteType.WITH_RESPONSE);
    }

    /**
     * The watch replies with FINALIZE_UPDATE, which ends in finalizeFW.
     */
    protected void sendFinalize() throws IOException {
        myperipheral.writeCharacteristic(fwCControlChar, new byte[]{COMMAND_FINALIZE_UPDATE}, WriteType.WITH_RESPONSE);
    }
    /**
     * File info for the chunked protocol: the command, 0x08, the 32-bit length, the CRC32 and the
     * 16-bit chunk length, all low byte first, then 0x00. The bip5 models end with 0xFF; the
     * others add UPDATE_SYNC, INIT and the length again, 19 bytes in all. As in sendFwInfoNew, a
     * configuration packet goes first when that characteristic exists; here it carries the length
     * and file bytes 18 to 21.
     */
    public void sendFwInfoMini() {
        byte[] totalbytes = fromUint32(fwbytes.length);
        byte[] checksum = fromUint32(getCRC32(fwbytes));
        byte[] chunkarray = fromUint16(mChunkLength);
        byte[] packet;
        if (model.equals("bip5") || model.equals("bip5u") || model.equals("bip6"))
            packet = new byte[]{COMMAND_SEND_FIRMWARE_INFO, 0x08, totalbytes[0], totalbytes[1], totalbytes[2], totalbytes[3], checksum[0], checksum[1], checksum[2], checksum[3], chunkarray[0], chunkarray[1], 0x00, -1};
        else {
            packet = new byte[]{COMMAND_SEND_FIRMWARE_INFO, 0x08, totalbytes[0], totalbytes[1], totalbytes[2], totalbytes[3], checksum[0], checksum[1], checksum[2], checksum[3], chunkarray[0], chunkarray[1], 0x00, COMMAND_FIRMWARE_UPDATE_SYNC, COMMAND_FIRMWARE_INIT, totalbytes[0], totalbytes[1], totalbytes[2], totalbytes[3]};
        }
        BluetoothGattCharacteristic configChar = myperipheral.getCharacteristic(UUID_SERVICE_MIBAND_SERVICE, UUID_CHARACTERISTIC_3_CONFIGURATION);
        if (configChar == null) {
            Log.e("configchar", "NULL");
        } else {
            myperipheral.writeCharacteristic(configChar, new byte[]{57, 0, totalbytes[0], totalbytes[1], totalbytes[2], totalbytes[3], fwbytes[18], fwbytes[19], fwbytes[20], fwbytes[21]}, WriteType.WITHOUT_RESPONSE);
        }
        myperipheral.writeCharacteristic(fwCControlChar, packet, WriteType.WITH_RESPONSE);
    }
    /**
     * Sends one chunk starting at currOffset, split into packets of MTU minus 3 bytes written
     * without response. With an MTU of 247 (244-byte payload) and a 4096-byte chunk, that is 16
     * packets of 244 bytes (3904) plus a 192-byte tail. An offset at or past the end sends the
     * transfer-complete command instead. Returns false only when that command throws.
     */
    private boolean sendFirmwareDataChunk(int currOffset) {
        int numberOfBytesLeft = fwbytes.length - currOffset;
        int numberOfBytesInTotal = numberOfBytesLeft;
        int mtu = myperipheral.getCurrentMtu() - 3;
        // The chunk is limited to mChunkLength; a smaller remainder becomes the last chunk.
        if (numberOfBytesInTotal >= mChunkLength) {
            numberOfBytesInTotal = mChunkLength;
        }
        int len = numberOfBytesInTotal / mtu;
        int totalWritten = 0;
        try {
            if (numberOfBytesLeft > 0) {
                for (int i = 0; i < len; i++) {
                    byte[] buffer = Arrays.copyOfRange(fwbytes, currOffset + i * mtu, currOffset + i * mtu + mtu);
                    myperipheral.writeCharacteristic(fwCDataChar, buffer, WriteType.WITHOUT_RESPONSE);
                    totalWritten += buffer.length;
                }
                if (totalWritten < numberOfBytesInTotal) {
                    // The tail follows the whole packets and ends at currOffset plus the chunk
                    // size.
                    byte[] buffer = Arrays.copyOfRange(fwbytes, currOffset + len * mtu, currOffset + len * mtu + numberOfBytesInTotal - totalWritten);
                    myperipheral.writeCharacteristic(fwCDataChar, buffer, WriteType.WITHOUT_RESPONSE);
                }
                // Share of the file covered once this chunk arrives: offset 4096 plus 4096 in a
                // 100000-byte file gives 8.192, truncated to 8.
                int percentage = (int) (((float) (currOffset + numberOfBytesInTotal)) / ((float) fwbytes.length) * 100);
                progressBar.setProgress(percentage);
            } else {
                sendTransferComplete();
                return true;
            }
        } catch (IOException e) {
            Log.e("Unable to send fw", Arrays.toString(e.getStackTrace()));
            return false;
        }
        return true;
    }
    /**
     * The watch answers with COMPLETE_TRANSFER, which leads to sendFinalize.
     */
    protected void sendTransferComplete() throws IOException {
        myperipheral.writeCharacteristic(fwCControlChar, new byte[]{COMMAND_COMPLETE_TRANSFER}, WriteType.WITH_RESPONSE);
    }

    /**
     * Up goes through the back dispatcher, so the connection is cancelled just as on Back. Report
     * opens ReportActivity only when a postkey was passed, with fileid "0000" for a user-picked
     * file.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // This ID represents the Home or Up button.
            onBackPressedDispatcher.onBackPressed();
        }
        if (item.getItemId() == R.id.reportissue && postkey != null) {
            Intent reportint = new Intent(this, ReportActivity.class);
            if (filename == null)
                reportint.putExtra("fileid", "0000");
            else
                reportint.putExtra("fileid", filename);
            reportint.putExtra("postkey", postkey);
            startActivity(reportint);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_report, menu);
        return true;
    }
    /**
     * Little-endian encoders: the lowest byte comes first and bits beyond the width are dropped,
     * so fromUint24(0x011170) gives 70 11 01.
     */
    public static byte[] fromUint16(final int value) {
        return new byte[]{(byte) (value & 0xff), (byte) ((value >> 8) & 0xff),};
    }
    public static byte[] fromUint24(final int value) {
        return new byte[]{(byte) (value & 0xff), (byte) ((value >> 8) & 0xff), (byte) ((value >> 16) & 0xff),};
    }
    public static byte[] fromUint32(final int value) {
        return new byte[]{(byte) (value & 0xff), (byte) ((value >> 8) & 0xff), (byte) ((value >> 16) & 0xff), (byte) ((value >> 24) & 0xff),};
    }
    /**
     * CRC16 over the whole array, starting from 0xffff.
     */
    public static int getCRC16(byte[] value) {
        return getCRC16(value, 0xffff);
    }
    /**
     * Byte-at-a-time 16-bit CRC: swap the register's bytes, XOR in the data byte, then fold
     * shifted copies of the low bits back in, masking to 16 bits. An empty array returns the seed
     * masked to 16 bits. Passing one result as uCRCin continues the CRC across several arrays.
     */
    public static int getCRC16(byte[] value, int uCRCin) {
        int uCRC = uCRCin;
        for (byte element : value) {
            uCRC = (((uCRC >>> 8) | (uCRC << 8)) & 0xffff);
            uCRC ^= (element & 0xff);
            uCRC ^= ((uCRC & 0xff) >> 4);
            uCRC ^= (((uCRC << 8) << 4) & 0xffff);
            uCRC ^= ((((uCRC & 0xff) << 4) << 1) & 0xffff);
        }
        return uCRC & 0xffff;
    }
    /**
     * The java.util.zip.CRC32 value is narrowed to int, so values above 0x7fffffff become
     * negative; fromUint32 still emits the same four bytes.
     */
    public static int getCRC32(byte[] value) {
        CRC32 crc32 = new CRC32();
        crc32.update(value);
        return (int) crc32.getValue();
    }
    /**
     * Opens the face file in one of three ways: the picked document in uribin; else the downloaded
     * file at downpath if it is readable; else, on Android 11 and later, the same relative path
     * inside the saved Download/WatchFace tree. Returns null when the file is missing, unreadable
     * on older versions, or the tree grant is missing, which also shows DWdialogNotice. The stream
     * is closed after readBinFile.
     */
    public byte[] readAll(final long maxReadSize) throws IOException {
        FileInputStream inputStream;
        if (uribin == null) {
            String filepath = downpath + filename + fileext;
            File bfile = new File(filepath);
            if (!bfile.exists()) {
                return null;
            } else {
                if (!bfile.canRead()) { // Android 11
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                        return null;
                    else {
                        // dwuri holds the tree picked earlier; the document path added to its tree
                        // ID is model/filename/filename plus the extension.
                        Uri uri = Uri.parse(sharedPreferences.getString("dwuri", ""));
                        if (!uri.toString().endsWith("primary%3ADownload%2FWatchFace")) {
                            DWdialogNotice();
                            return null;
                        } else {
                            inputStream = null;
                            try {
                                Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri,
                                        DocumentsContract.getTreeDocumentId(uri) + "/" + model + "/" + filename + "/" + filename + fileext);
                                inputStream = (FileInputStream) getContentResolver().openInputStream(documentUri);
                            } catch (Exception e) {
                                e.printStackTrace();
                                inputStream = null;
                            }
                        }
                    }
                } else {
                    inputStream = new FileInputStream(bfile);
                }
            }
        } else {
            // If the picked document is gone, openFileDescriptor throws FileNotFoundException, an
            // IOException, and sendData reports it with the size message.
            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uribin, "r");
            if (parcelFileDescriptor != null) {
                inputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
            } else {
                inputStream = null;
            }
        }
        if (inputStream == null) return null;
        try {
            return readBinFile(inputStream, maxReadSize);
        } finally {
            inputStream.close();
        }
    }
    /**
     * Reads 8192 bytes at a time until read returns 0 or -1, and throws IOException as soon as the
     * total passes maxReadSize. With the 8388608-byte cap, a file of 8388609 bytes fails on its
     * last read. available() only sizes the initial buffer.
     */
    private byte[] readBinFile(final FileInputStream inputStream, final long maxReadSize) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(Math.max(8192, inputStream.available()));
        int bufferSize = 8192;
        byte[] buffer = new byte[bufferSize];
        long totalReadBytes = 0;
        do {
            int bytesRead = inputStream.read(buffer);
            if (bytesRead <= 0) break;
            byteBuffer.write(buffer, 0, bytesRead);
            totalReadBytes += bytesRead;
            if (totalReadBytes > maxReadSize) {
                throw new IOException("Too much data to read into memory. Got already " + totalReadBytes);
            }
        } while (true);
        return byteBuffer.toByteArray();
    }
    /**
     * Explains the folder access needed on Android 11 and later. Continue opens the system folder
     * picker at primary Download/WatchFace, and myuriActivityResultLauncher handles the choice;
     * Cancel does nothing.
     */
    private void DWdialogNotice() {
        AlertDialog.Builder dwnotice = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        dwnotice.setTitle(R.string.speaccess);
        dwnotice.setView(inflater.inflate(R.layout.dialogdw, null))
                // Add action buttons
                .setPositiveButton(R.string.contine, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/WatchFace"));
                        try {
                            myuriActivityResultLauncher.launch(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(SyncWFActivity.this, "no_file_picker_available", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancl, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        dwnotice.create();
        dwnotice.show();
    }
    /**
     * Only the first grant result is checked for each request code. Code 101 (storage) opens the
     * file picker and code 106 (Bluetooth and location) continues to checkConnect; a denial shows
     * a toast and stops there.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent();
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                myActivityResultLauncher.launch(intent);
            } else {
                Toast.makeText(SyncWFActivity.this, R.string.txtalwpr, Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == 106) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkConnect();
            } else {
                Toast.makeText(SyncWFActivity.this, R.string.txtalwps, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Both banners are destroyed with the activity; only the Google banner is also paused and
     * resumed with it.
     */
    @Override
    protected void onDestroy() {
        if(adView!=null){
            adView.destroy();}
        if(maxadView!=null){
            maxadView.destroy();}
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }
    /**
     * Downloads the face's QR image over HTTPS into the given folder as filename.png and asks the
     * media scanner to index it. doInBackground returns null on success and the exception text on
     * any failure; onPostExecute turns that into a toast and, on success, sets hidenote.
     */
    @SuppressLint("StaticFieldLeak")
    public class saveQRCode extends AsyncTaskExecutorService<String, Integer, String> {
        private final File folder;
        public saveQRCode(File folder) {
            this.folder=folder;
        }
        @Override
        protected String doInBackground(String params) {
            HttpsURLConnection urlConnection = null;
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            BufferedInputStream bufferedInputStream = null;
            try {
                File qrfile = new File(folder, filename + ".png");
                URL url = new URL("https://watchface-qr.example/bipqr/" + filename + ".png");
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.connect();
                inputStream = urlConnection.getInputStream();
                bufferedInputStream = new BufferedInputStream(inputStream);
                fileOutputStream = new FileOutputStream(qrfile);
                byte[] bs = new byte[4096];
                int read = -1;
                while ((read = bufferedInputStream.read(bs)) != -1) {
                    fileOutputStream.write(bs, 0, read);
                }
                // Indexing makes the saved image visible to gallery apps.
                MediaScannerConnection.scanFile(SyncWFActivity.this, new String[]{qrfile.getPath()}, new String[]{"image/png"}, null);
            } catch (Exception e) {
                return e.toString();
            } finally {
                try {
                    if (fileOutputStream != null)
                        fileOutputStream.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (final IOException ignored) {
                }
                if (urlConnection != null) urlConnection.disconnect();
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                Toast.makeText(SyncWFActivity.this, R.string.txtdownfail, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(SyncWFActivity.this, R.string.qrcode_dl, Toast.LENGTH_LONG).show();
            sharedPreferences.edit().putBoolean("hidenote", true).apply();
        }
    }
    /**
     * mkdirs returns false when Downloads already exists or cannot be created. On Android 11 and
     * later, an existing filename.png there counts as done: hidenote is set and the success toast
     * is shown without downloading again. Otherwise the download task starts.
     */
    private void downQRCode() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!downloads.mkdirs()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                File qrfile = new File(downloads, filename + ".png");
                if (qrfile.exists()) {
                    Log.e("download", "download skip");
                    sharedPreferences.edit().putBoolean("hidenote", true).apply();
                    Toast.makeText(SyncWFActivity.this, R.string.qrcode_dl, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
        new saveQRCode(downloads).execute();
    }
    /**
     * Builds a MAX banner of banner_height that fills the container width and replaces any
     * existing banner view; this activity receives its events.
     */
    private void createBannerAd() {
        maxadView = new MaxAdView("YOUR_MAX_BANNER_AD_UNIT_ID", SyncWFActivity.this);
        maxadView.setListener(this);
        int heightPx = getResources().getDimensionPixelSize(R.dimen.banner_height);
        maxadView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
        maxadView.setBackgroundColor(Color.WHITE);
        adContainerView.removeAllViews();
        adContainerView.addView(maxadView);
        maxadView.loadAd();
    }
    /**
     * Google adaptive banner; descendant focus is blocked so the ad does not take focus from the
     * buttons.
     */
    private void loadBanner() {
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }
    /**
     * Ad width in dp is the container width in pixels divided by the density, falling back to the
     * screen width before layout: 1080 px at density 2.625 gives 411 dp. Height is capped at 300
     * dp.
     */
    private AdSize getAdSize() {
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = adContainerView.getWidth();
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels;
        }
        int adWidth = (int) (adWidthPixels / density);
        int maxh = 300;
        return AdSize.getInlineAdaptiveBannerAdSize(adWidth, maxh);
    }
    /**
     * Loads a Google rewarded ad unless one is already held. grewardedAd becomes non-null only on
     * success, and that is what the button handlers test.
     */
    private void loadRewardedAd() {
        if (grewardedAd == null) {
            isLoading = true;
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(this, getString(R.string.reward_unit_id), adRequest, new RewardedAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    grewardedAd = null;
                    isLoading = false;
                }

                @Override
                public void onAdLoaded(@NonNull RewardedAd rd) {
                    grewardedAd = rd;
                    Log.d(TAG, "onAdLoaded");
                    isLoading = false;
                }
            });
        }
    }
    /**
     * Shows the loaded ad; the pending action runs when the reward is earned or when the ad fails
     * to show. Closing the ad without earning the reward clears it and runs nothing. With no ad,
     * the action runs directly.
     */
    private void showRewardedVideo() {
        if (grewardedAd == null) {
            Log.d("TAG", "The rewarded ad wasn't ready yet.");
            if (showadqr) {
                downQRCode();
                setDisableButton(btnQRcode);
            } else {
                setDisableButton(btnSync);
                sendData();
            }
            return;
        }
        grewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                grewardedAd = null;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                grewardedAd = null;
                if (showadqr) {
                    downQRCode();
                    setDisableButton(btnQRcode);
                } else {
                    setDisableButton(btnSync);
                    sendData();
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
            }
        });
        grewardedAd.show(this, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                if (showadqr) {
                    downQRCode();
                    setDisableButton(btnQRcode);
                } else {
                    setDisableButton(btnSync);
                    sendData();
                }
            }
        });
    }
    /**
     * MAX rewarded ad with this activity as listener; the button handlers check isReady before
     * offering it.
     */
    void createRewardedAd() {
        maxrewardedAd = MaxRewardedAd.getInstance("YOUR_MAX_REWARDED_AD_UNIT_ID", this);
        maxrewardedAd.setListener(this);
        maxrewardedAd.loadAd();
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {

    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    /**
     * A successful load resets the retry delay.
     */
    @Override
    public void onAdLoaded(MaxAd ad) {
        retryAttempt = 0;
    }

    /**
     * Retries after 2 to the power of retryAttempt seconds, capped at 64: 2 s, 4 s, 8 s, and 64 s
     * from the sixth failure on.
     */
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        retryAttempt++;
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (maxrewardedAd != null) {
                    maxrewardedAd.loadAd();
                }
            }
        }, delayMillis);
    }

    /**
     * A rewarded ad that cannot be shown still lets the pending action run; banner failures also
     * reach this callback and are filtered out by the ad-unit check.
     */
    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        if (ad != null && ad.getAdUnitId().equals("YOUR_MAX_REWARDED_AD_UNIT_ID")) {
            if (showadqr) {
                downQRCode();
                setDisableButton(btnQRcode);
            } else {
                setDisableButton(btnSync);
                sendData();
            }
        }
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {

    }

    /**
     * Runs the action chosen by showadqr once the user earns the reward.
     */
    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        if (ad != null && ad.getAdUnitId().equals("YOUR_MAX_REWARDED_AD_UNIT_ID")) {
            if (showadqr) {
                downQRCode();
                setDisableButton(btnQRcode);
            } else {
                setDisableButton(btnSync);
                sendData();
            }
        }
    }

    @Override
    public void onAdExpanded(MaxAd ad) {

    }
}
