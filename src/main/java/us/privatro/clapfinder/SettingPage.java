/*
 * Shows and edits the clap finder's settings, all kept in the default SharedPreferences: on/off
 * switches for clap, flash and siren, a clap calibration level, and a start and end time. Each
 * change is written back at once with commit, so the stored values always match the screen. While
 * SoundAndShakeService is running, calibration and the time fields are blocked with a toast. The
 * calibration seek bar cannot be dragged: every event snaps it back to the stored value, and
 * touching it opens CalibrateClap. Times are stored as separate 24-hour hour and minute ints and
 * shown in 12-hour form, and pressing back starts the service if it is not already running.
 */
package us.privatro.clapfinder;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.irisstudio.adslibrary.Ads_init;
import com.irisstudio.adslibrary.MoreAppAd;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingPage extends Activity {
    // declare variables
    TextView header, clap_text, flashlight_text, siren_text, calib_clap, settime, fls_text, starttime_text, endtime_text;
    CheckBox clap_check, flashlight_check, siren_check;
    EditText starttime, endtime;
    SeekBar clap_seekbar;
    /**
     * Shared by onCreate, every listener, onResume and onCreateDialog; it is assigned in onCreate,
     * so nothing may read it before then.
     */
    SharedPreferences pref;
    AdView mAdView;
    Typeface ttf;
    InterstitialAd mInterstitialAd;
    // Time picker variables that are used to identify which dialog we are opening
    static final int START_TIME_DIALOG_ID = 1111;
    static final int END_TIME_DIALOG_ID = 1112;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // set full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // set layout for the page
        setContentView(R.layout.activity_setting);
        // cast AdView from layout
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The banner request is made even when offline; the view is just hidden, so nothing blank
        // shows when there is no active connection.
        if (!isNetworkAvailable()) {
            mAdView.setVisibility(View.GONE);
        }
        // The interstitial is requested once here and is only shown later from the calibration
        // click handler.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        requestNewInterstitial();

        // cast MoreAppAd from layout
        MoreAppAd moreAppAd = findViewById(R.id.moreAppAd);
        // If the library already has its app list, it is loaded from there; otherwise it is
        // fetched using this app's package name.
        if (Ads_init.isMoreAppsLoaded()) {
            moreAppAd.load();
        } else {
            moreAppAd.requestandload(getPackageName());
        }

        // ARGB colour: black with alpha 0x20, a faint dark tint behind the list.
        MoreAppAd.otherapps.setBackgroundColor(0x20000000);
        // map variables to the layout objects;
        header = findViewById(R.id.header);
        clap_text = findViewById(R.id.clap_text);
        flashlight_text = findViewById(R.id.flashlight_text);
        siren_text = findViewById(R.id.siren_text);
        clap_check = findViewById(R.id.clap_check);
        // The clap checkbox is hidden but still bound, set from preferences and given a listener,
        // so the "clap" key is still read and written here.
        clap_check.setVisibility(View.INVISIBLE);
        flashlight_check = findViewById(R.id.flashlight_check);
        siren_check = findViewById(R.id.siren_check);
        calib_clap = findViewById(R.id.calib_clap);
        settime = findViewById(R.id.settime);
        fls_text = findViewById(R.id.fls_text);
        starttime_text = findViewById(R.id.starttime_text);
        endtime_text = findViewById(R.id.endtime_text);
        starttime = findViewById(R.id.starttime);
        endtime = findViewById(R.id.endtime);
        clap_seekbar = findViewById(R.id.clap_seekBar);
        // change font of title and all buttons and text views
        ttf = Typeface.createFromAsset(getAssets(), "timeburner_regular.ttf");
        header.setTypeface(ttf, Typeface.BOLD);
        clap_text.setTypeface(ttf);
        flashlight_text.setTypeface(ttf);
        siren_text.setTypeface(ttf);
        calib_clap.setTypeface(ttf);
        settime.setTypeface(ttf);
        fls_text.setTypeface(ttf);
        starttime.setTypeface(ttf);
        endtime.setTypeface(ttf);
        starttime_text.setTypeface(ttf);
        endtime_text.setTypeface(ttf);
        MoreAppAd.otherapps.setTypeface(ttf, Typeface.BOLD);
        MoreAppAd.settypeface(ttf, Typeface.BOLD);
        // load saved preferences to initialise the layout
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Each switch defaults to true when its key has never been saved.
        clap_check.setChecked(pref.getBoolean("clap", true));
        flashlight_check.setChecked(pref.getBoolean("flash", true));
        siren_check.setChecked(pref.getBoolean("siren", true));
        // The calibration is stored as the raw long bits of a double. The default is encoded the
        // same way, so a missing key decodes to 10.0. The int cast truncates, so a stored 12.7
        // shows as progress 12.
        double calib = Double.longBitsToDouble(pref.getLong("calib_clap", Double.doubleToRawLongBits(10.0)));
        clap_seekbar.setProgress((int) calib);
        try {
            // initialise time values for start and end time from saved preferences
            SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");
            SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a");
            // The text is built from bare ints, so hour 9 and minute 5 give "9:5". HH:mm still
            // parses this as 09:05, which formats as "09:05 AM". The defaults give "12:00 AM" for
            // the start and "11:59 PM" for the end.
            Date _24HourDt1 = _24HourSDF.parse(pref.getInt("starthr", 0) + ":" + pref.getInt("startmin", 0));
            starttime.setText(_12HourSDF.format(_24HourDt1));
            Date _24HourDt2 = _24HourSDF.parse(pref.getInt("endhr", 23) + ":" + pref.getInt("endmin", 59));
            endtime.setText(_12HourSDF.format(_24HourDt2));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Clicking has already toggled the box, so isChecked is the new state and that is what
        // gets stored. The flash and siren listeners below follow the same pattern with their own
        // keys.
        clap_check.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (clap_check.isChecked()) {
                    // create an object of SharedPreferences.Editor to store the preference values.
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putBoolean("clap", true);
                    ed.commit();
                } else {
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putBoolean("clap", false);
                    ed.commit();
                }
            }

        });
        flashlight_check.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (flashlight_check.isChecked()) {
                    // create an object of SharedPreferences.Editor to store the preference values.
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putBoolean("flash", true);
                    ed.commit();
                } else {
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putBoolean("flash", false);
                    ed.commit();
                }
            }

        });
        siren_check.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (siren_check.isChecked()) {
                    // create an object of SharedPreferences.Editor to store the preference values.
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putBoolean("siren", true);
                    ed.commit();
                } else {
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putBoolean("siren", false);
                    ed.commit();
                }
            }

        });
        calib_clap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // check if the service is running then display the message /start the activity
                if (SoundAndShakeService.isInstanceCreated()) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.service_running), Toast.LENGTH_SHORT).show();
                } else {
                    //  start the calibrate clap activity
                    startActivity(new Intent(SettingPage.this, CalibrateClap.class));
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else if (Ads_init.isLoaded()) {
                        Ads_init.showInterstitialAd(getApplicationContext());
                    } else {
                        new Ads_init().loadInterstitialAds(getPackageName());
                    }
                }
            }

        });
        // The bar only displays the stored calibration. Each callback resets progress from
        // preferences, so a drag never changes the value.
        clap_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
                double calib = Double.longBitsToDouble(pref.getLong("calib_clap", Double.doubleToRawLongBits(10.0)));
                clap_seekbar.setProgress((int) calib);
            }

            // A touch on the bar acts like the calibration text: it is refused while the service
            // runs and otherwise opens CalibrateClap. Unlike that text, it shows no ad.
            public void onStartTrackingTouch(SeekBar seekBar) {
                double calib = Double.longBitsToDouble(pref.getLong("calib_clap", Double.doubleToRawLongBits(10.0)));
                clap_seekbar.setProgress((int) calib);
                // check if the service is running then display the message /start the activity
                if (SoundAndShakeService.isInstanceCreated()) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.service_running), Toast.LENGTH_SHORT).show();
                } else {
                    //  start the calibrate clap activity
                    startActivity(new Intent(SettingPage.this, CalibrateClap.class));
                }
            }

            // Called on user moves and on the setProgress calls here. Each call puts the bar back
            // to the stored value, so it stays pinned there.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                double calib = Double.longBitsToDouble(pref.getLong("calib_clap", Double.doubleToRawLongBits(10.0)));
                clap_seekbar.setProgress((int) calib);
            }
        });
        // to open a time picker for the starttime
        starttime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // check if the service is running then display the message /start the activity
                if (SoundAndShakeService.isInstanceCreated()) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.service_running), Toast.LENGTH_SHORT).show();
                } else {
                    // open the time picker dialog
                    showDialog(START_TIME_DIALOG_ID);
                }
            }
        });
        // to open a time picker for the endtime
        endtime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // check if the service is running then display the message / open the dialog
                if (SoundAndShakeService.isInstanceCreated()) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.service_running), Toast.LENGTH_SHORT).show();
                } else {
                    // open the time picker dialog
                    showDialog(END_TIME_DIALOG_ID);
                }
            }
        });
    }

    /**
     * Runs again after returning from CalibrateClap or another screen, so the bar shows whatever
     * calibration is stored at that moment.
     */
    protected void onResume() {
        super.onResume();
        // redraw the seek bar in clap calibration
        double calib = Double.longBitsToDouble(pref.getLong("calib_clap", Double.doubleToRawLongBits(10.0)));
        clap_seekbar.setProgress((int) calib);
    }

    @Override
    public void onBackPressed() {
        // The activity is finished first, then the service is started. It is skipped if an
        // instance already exists, so a second one is not requested.
        super.onBackPressed();
        // start the service if it is not running
        if (!SoundAndShakeService.isInstanceCreated()) {
            startService(new Intent(SettingPage.this, SoundAndShakeService.class));
        }
    }

    /**
     * Shared by the start dialog. The hour and minute are saved even if formatting the label
     * throws, so the stored time can change while the label keeps its old text.
     */
    private TimePickerDialog.OnTimeSetListener starttimePickerListener =
            new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
                    // method called when start time is set
                    try {
                        SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");
                        SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a");
                        // The same "H:m" string trick as in onCreate. For example, 14 and 30 give
                        // "14:30", shown as "02:30 PM".
                        Date _24HourDt = _24HourSDF.parse(hourOfDay + ":" + minutes);
                        starttime.setText(_12HourSDF.format(_24HourDt));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // create object of SharedPreferences to store data at 2 variables one for Hour ,other for minutes.
                    SharedPreferences.Editor ed = pref.edit();
                    // Stored as two ints, the same keys that onCreate and onCreateDialog read,
                    // with defaults 0 and 0.
                    ed.putInt("starthr", hourOfDay);
                    ed.putInt("startmin", minutes);
                    ed.commit();
                }
            };
    /**
     * The same handling as the start listener, but it writes the end label and the endhr and
     * endmin keys, whose defaults elsewhere are 23 and 59.
     */
    private TimePickerDialog.OnTimeSetListener endtimePickerListener =
            new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
                    // method called when end time is set
                    try {
                        SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");
                        SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a");
                        Date _24HourDt = _24HourSDF.parse(hourOfDay + ":" + minutes);
                        endtime.setText(_12HourSDF.format(_24HourDt));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // create object of SharedPreferences to store data at 2 variables one for Hour ,other for minutes.
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putInt("endhr", hourOfDay);
                    ed.putInt("endmin", minutes);
                    ed.commit();
                }
            };

    // method to display the time picker dialog according to the case
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case START_TIME_DIALOG_ID:
                // start time picker dialog
                return new TimePickerDialog(SettingPage.this, starttimePickerListener, pref.getInt("starthr", 0), pref.getInt("startmin", 0), false);
            case END_TIME_DIALOG_ID:
                // end time picker dialog
                return new TimePickerDialog(SettingPage.this, endtimePickerListener, pref.getInt("endhr", 23), pref.getInt("endmin", 59), false);
        }
        // Any id other than the two constants gives no dialog.
        return null;
    }

    /**
     * Builds a fresh, empty request each time; there is no targeting or test setup.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, and that case counts as
     * offline, the same as one that is present but not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
