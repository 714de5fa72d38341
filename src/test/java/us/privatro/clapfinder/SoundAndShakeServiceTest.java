/*
 * Runs the service against Robolectric's camera, sensor manager, microphone and tone generator.
 * setUp grants the microphone, adds camera "0" with a torch callback that copies the torch state
 * into a field, registers an accelerometer and makes every read return half of full scale, which
 * is level 50. start() takes the service intent from SettingPage's back press, and alert() reruns
 * the service under given settings and reports which effects happened. reads and torch are written
 * off the test thread and polled on it, hence volatile.
 */
package us.privatro.clapfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.media.ToneGenerator;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class SoundAndShakeServiceTest {
    Application app = RuntimeEnvironment.getApplication();
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    volatile int reads;
    volatile boolean torch;

    // waits up to three seconds for the check to hold
    static boolean within(BooleanSupplier check) throws InterruptedException {
        // 300 tries 10 ms apart give the three seconds; the last call reports the check at the
        // end, so a result reached during the final sleep still counts.
        for (int i = 0; i < 300 && !check.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        return check.getAsBoolean();
    }

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CameraManager camera = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // alert turns on the torch of the first id in getCameraIdList, so one camera must exist.
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        camera.registerTorchCallback(new CameraManager.TorchCallback() {
            public void onTorchModeChanged(String id, boolean enabled) {
                // Copies each torch change into the field that the test polls.
                torch = enabled;
            }
        }, null);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        // the microphone hears level 50
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                reads++;
                // 16384 * 100 / 32768 is level 50, above the default calibration of 10.
                Arrays.fill(buf, offset, offset + size, (short) 16384);
                return size;
            }
        });
    }

    boolean siren() {
        return !ShadowToneGenerator.getPlayedTones().isEmpty();
    }

    // starts the service as SettingPage's back press does
    ServiceController<SoundAndShakeService> start() {
        Robolectric.buildActivity(SettingPage.class).setup().get().onBackPressed();
        // The service is built from the intent that SettingPage started; create runs onCreate,
        // which starts the listener thread.
        return Robolectric.buildService(SoundAndShakeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    void shake(float x, float y, float z) {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, y, z}).setTimestamp(1).build());
    }

    @Test
    public void aClapLightsTheTorchAndSoundsTheSirenUntilAShake() throws Exception {
        ServiceController<SoundAndShakeService> service = start();
        assertTrue(SoundAndShakeService.isInstanceCreated());
        assertTrue(within(() -> torch && siren()));
        assertEquals(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, ShadowToneGenerator.getPlayedTones().get(0).type());
        // A magnitude of 9.81 stays below 2 * 9.80665 = 19.61, so the service keeps running.
        shake(0, 0, 9.81f);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // sqrt(18² + 12² + 9.81²) ≈ 23.75 exceeds 19.61, so the service stops itself.
        shake(18, 12, 9.81f);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // onDestroy turned the torch off, and the callback reflected it.
        assertFalse(torch);
        assertFalse(SoundAndShakeService.isInstanceCreated());
    }

    // what the alert does under the given settings, once the microphone was read a few times
    String alert(Consumer<SharedPreferences.Editor> settings) throws InterruptedException {
        // clear() makes each case start from the defaults plus its own settings only.
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(app).edit().clear();
        settings.accept(ed);
        ed.commit();
        // Played tones and the read count are reset, so siren() and the wait see only this case.
        ShadowToneGenerator.reset();
        reads = 0;
        ServiceController<SoundAndShakeService> service = start();
        // Waits for an effect, or for more than five reads without one when no alert is due.
        within(() -> reads > 5 || torch || siren());
        // alert lights the torch before it starts the siren, so a short pause lets the second
        // effect land before the snapshot.
        Thread.sleep(10);
        String done = (torch ? "torch " : "") + (siren() ? "siren" : "");
        service.destroy();
        return done.trim();
    }

    // stores minutes of the day under the start or end keys
    static void time(SharedPreferences.Editor ed, String key, int min) {
        // Wraps past midnight: with now at 600 minutes, 600 + 1435 = 2035 stores 9:55, five
        // minutes before now.
        ed.putInt(key + "hr", min / 60 % 24).putInt(key + "min", min % 60);
    }

    @Test
    public void theAlertFollowsTheSettings() throws Exception {
        Calendar now = Calendar.getInstance();
        int min = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        assertEquals("", alert(ed -> ed.putLong("calib_clap", Double.doubleToRawLongBits(60.0))));
        // Level 50 equals the calibration, and the service compares with >=, so this alerts.
        assertEquals("torch siren", alert(ed -> ed.putLong("calib_clap", Double.doubleToRawLongBits(50.0))));
        // outside the hours, then in hours that run over midnight
        assertEquals("", alert(ed -> {
            // Start and end lie 10 and 20 minutes ahead, so now falls outside the hours.
            time(ed, "start", min + 10);
            time(ed, "end", min + 20);
        }));
        assertEquals("torch siren", alert(ed -> {
            // Start is five minutes before now and end ten minutes before, so end < start and the
            // hours run over midnight, leaving out only the minutes from now-9 to now-6.
            time(ed, "start", min + 1435);
            time(ed, "end", min + 1430);
        }));
        // With clapping off, onCreate returns before it starts the listener, so nothing fires.
        assertEquals("", alert(ed -> ed.putBoolean("clap", false)));
        assertEquals("siren", alert(ed -> ed.putBoolean("flash", false)));
        assertEquals("torch", alert(ed -> ed.putBoolean("siren", false)));
    }
}
