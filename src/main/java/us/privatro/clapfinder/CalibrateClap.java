package us.privatro.clapfinder;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

public class CalibrateClap extends Activity {
    // declare variables
    TextView level_text;
    SharedPreferences pref;
    // the loudest level heard since the page opened
    double loudest = 0;
    // the thread that reads the microphone, null when the page is not in front
    volatile Thread listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibrate);
        level_text = findViewById(R.id.level);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // ask for the microphone; the page listens once it is granted
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // read the microphone on a thread of its own while the page is in front
        listener = new Thread() {
            public void run() {
                AudioRecord rec = openMic();
                short[] buf = new short[1024];
                while (listener == this) {
                    double level = level(buf, rec.read(buf, 0, buf.length));
                    if (level > loudest) {
                        loudest = level;
                        // stored in the form SettingPage reads it
                        SharedPreferences.Editor ed = pref.edit();
                        ed.putLong("calib_clap", Double.doubleToRawLongBits(level));
                        ed.commit();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                level_text.setText(getString(R.string.clap_level, (int) loudest));
                            }
                        });
                    }
                }
                rec.stop();
                rec.release();
            }
        };
        listener.start();
    }

    protected void onPause() {
        super.onPause();
        // stop reading when the page leaves the front
        listener = null;
    }

    // start reading the microphone as 16-bit mono PCM
    static AudioRecord openMic() {
        int size = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        rec.startRecording();
        return rec;
    }

    // the level of a buffer: its loudest sample as a percentage of full scale, 0 to 100
    static double level(short[] buf, int n) {
        int max = 0;
        for (int i = 0; i < n; i++) {
            max = Math.max(max, Math.abs(buf[i]));
        }
        return max * 100.0 / 32768;
    }
}
