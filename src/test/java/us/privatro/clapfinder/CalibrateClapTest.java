/*
 * Drives clap calibration end to end under Robolectric: a click on the settings page opens
 * CalibrateClap, a scripted microphone feeds it one loud buffer among quiet ones, and the test
 * checks the stored level, the calibration page's text and the seek bar once the settings page
 * resumes. A second case checks that the microphone is requested when it is not granted.
 */
package us.privatro.clapfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CalibrateClapTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by the listener thread through the scripted source and polled by the test thread, so
     * it is volatile.
     */
    volatile int reads;

    @Test
    public void aClapHeardInCalibrationShowsOnTheSettingsBar() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // quiet buffers, then one clap at half of full scale, then quiet again
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                // The fourth read (reads was 3) is the clap: |-16384| * 100 / 32768 gives exactly
                // 50, while 300 gives about 0.92; the negative sample also shows that level takes
                // the absolute value.
                Arrays.fill(buf, offset, offset + size, (short) (reads++ == 3 ? -16384 : 300));
                return size;
            }
        });
        ActivityController<SettingPage> page = Robolectric.buildActivity(SettingPage.class).setup();
        page.get().calib_clap.performClick();
        Intent calibrate = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(CalibrateClap.class.getName(), calibrate.getComponent().getClassName());
        page.pause();
        ActivityController<CalibrateClap> calib = Robolectric.buildActivity(CalibrateClap.class, calibrate).setup();
        // More than six reads means the listener has moved past the clap buffer, and each buffer
        // is stored before the next read, so level 50 is already committed.
        assertTrue(SoundAndShakeServiceTest.within(() -> reads > 6));
        calib.pause();
        assertEquals(50.0, Double.longBitsToDouble(PreferenceManager.getDefaultSharedPreferences(app).getLong("calib_clap", 0)), 0);
        // Runs the text update that the listener posted with runOnUiThread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(calib.get().getString(R.string.clap_level, 50), calib.get().level_text.getText().toString());
        page.resume();
        assertEquals(50, page.get().clap_seekbar.getProgress());
    }

    @Test
    public void asksForTheMicrophoneWhenNotGranted() {
        // RECORD_AUDIO is not granted in this case, so onCreate asks for it and onResume starts no
        // listener.
        CalibrateClap calib = Robolectric.buildActivity(CalibrateClap.class).setup().get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(calib).getLastRequestedPermission().requestedPermissions[0]);
    }
}
