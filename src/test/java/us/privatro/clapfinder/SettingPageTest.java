/*
 * Checks the settings page against the default shared preferences: what it shows on open, what
 * clicks and picked times store, when the back press starts SoundAndShakeService, and that
 * calibration and the time pickers are refused while the service exists. shown() joins the three
 * check boxes, the seek bar and both time texts into one line, so each case compares a single
 * string.
 */
package us.privatro.clapfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingPageTest {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    static SettingPage open() {
        return Robolectric.buildActivity(SettingPage.class).setup().get();
    }

    static String shown(SettingPage page) {
        return page.clap_check.isChecked() + " " + page.flashlight_check.isChecked() + " " + page.siren_check.isChecked() + " "
                + page.clap_seekbar.getProgress() + " " + page.starttime.getText() + " " + page.endtime.getText();
    }

    @Test
    public void opensWithTheStoredSettings() {
        // Empty preferences give the defaults: all boxes checked, level 10 as in the service's
        // default, and 0:00 and 23:59 shown as 12:00 AM and 11:59 PM.
        assertEquals("true true true 10 12:00 AM 11:59 PM", shown(open()));
        pref.edit().putBoolean("clap", false).putBoolean("siren", false).putLong("calib_clap", Double.doubleToRawLongBits(42.7))
                .putInt("starthr", 14).putInt("startmin", 5).putInt("endhr", 6).putInt("endmin", 30).commit();
        // The stored level 42.7 is expected as progress 42, 14:05 as 02:05 PM, and flash, never
        // written, keeps its default of true.
        assertEquals("false true false 42 02:05 PM 06:30 AM", shown(open()));
    }

    @Test
    public void clickingFlashlightOrSirenStoresIt() {
        SettingPage page = open();
        page.flashlight_check.performClick();
        page.siren_check.performClick();
        // Defaults of true are passed, so a key left unwritten would fail the check.
        assertFalse(pref.getBoolean("flash", true) || pref.getBoolean("siren", true));
        // A new page reads the stored false values back.
        assertEquals("true false false 10 12:00 AM 11:59 PM", shown(open()));
    }

    /**
     * Clicking the field opens a TimePickerDialog; setting its time and pressing the positive
     * button acts as the user's choice.
     */
    static void pick(SettingPage page, int field, int hour, int minute) {
        page.findViewById(field).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void pickedTimesShowInTwelveHourFormAndAreStored() {
        SettingPage page = open();
        pick(page, R.id.starttime, 14, 5);
        pick(page, R.id.endtime, 6, 30);
        assertEquals("true true true 10 02:05 PM 06:30 AM", shown(page));
        // Hours and minutes are stored as plain ints, so 14:05 reads back as 14:5.
        assertEquals("14:5 6:30", pref.getInt("starthr", 0) + ":" + pref.getInt("startmin", 0) + " "
                + pref.getInt("endhr", 23) + ":" + pref.getInt("endmin", 59));
    }

    @Test
    public void backStartsTheServiceWhenNoneRuns() {
        open().onBackPressed();
        assertEquals(SoundAndShakeService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Creating the service sets its static created flag, so the next back press starts
        // nothing.
        ServiceController<SoundAndShakeService> service = Robolectric.buildService(SoundAndShakeService.class).create();
        open().onBackPressed();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // onDestroy clears the created flag again.
        service.destroy();
    }

    @Test
    public void whileTheServiceRunsCalibrationAndTimesAreRefused() {
        // A created service is enough for the page to treat it as running.
        ServiceController<SoundAndShakeService> service = Robolectric.buildService(SoundAndShakeService.class).create();
        SettingPage page = open();
        page.calib_clap.performClick();
        page.starttime.performClick();
        page.endtime.performClick();
        // One toast for each refused click.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(page.getString(R.string.service_running), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
        service.destroy();
    }
}
