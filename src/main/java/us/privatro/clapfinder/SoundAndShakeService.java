package us.privatro.clapfinder;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.ToneGenerator;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class SoundAndShakeService extends Service implements SensorEventListener {
    // true from onCreate until onDestroy
    static boolean created = false;
    // settings, read once at the start
    boolean flash, siren;
    double calib;
    // start and end of the hours, in minutes of the day
    int start, end;
    SensorManager sensorManager;
    CameraManager cameraManager;
    // the camera whose torch is on, and the sounding siren
    volatile String torch;
    volatile ToneGenerator tone;
    volatile boolean listening;

    public static boolean isInstanceCreated() {
        return created;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        created = true;
        // read the settings with the keys and defaults of SettingPage
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        flash = pref.getBoolean("flash", true);
        siren = pref.getBoolean("siren", true);
        calib = Double.longBitsToDouble(pref.getLong("calib_clap", Double.doubleToRawLongBits(10.0)));
        start = pref.getInt("starthr", 0) * 60 + pref.getInt("startmin", 0);
        end = pref.getInt("endhr", 23) * 60 + pref.getInt("endmin", 59);
        cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        // a shake of the phone stops the service
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        if (!pref.getBoolean("clap", true) || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // listen for a clap on a thread of its own
        listening = true;
        new Thread() {
            public void run() {
                AudioRecord rec = CalibrateClap.openMic();
                short[] buf = new short[1024];
                while (listening) {
                    if (CalibrateClap.level(buf, rec.read(buf, 0, buf.length)) >= calib && inHours()) {
                        alert();
                        break;
                    }
                }
                rec.stop();
                rec.release();
            }
        }.start();
    }

    // true when the time of day lies in the hours; an end before the start runs over midnight
    boolean inHours() {
        Calendar now = Calendar.getInstance();
        int min = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return start <= end ? min >= start && min <= end : min >= start || min <= end;
    }

    // light the torch and sound the siren, as chosen in the settings
    void alert() {
        if (flash) {
            try {
                String id = cameraManager.getCameraIdList()[0];
                cameraManager.setTorchMode(id, true);
                torch = id;
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        if (siren) {
            // the siren goes on until it is stopped
            tone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
            tone.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK);
        }
    }

    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // a shake: the acceleration is well above gravity
        if (Math.sqrt(x * x + y * y + z * z) > 2 * SensorManager.GRAVITY_EARTH) {
            stopSelf();
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        listening = false;
        sensorManager.unregisterListener(this);
        if (torch != null) {
            try {
                cameraManager.setTorchMode(torch, false);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        if (tone != null) {
            tone.stopTone();
            tone.release();
        }
        created = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
