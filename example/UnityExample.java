import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import com.mivira.ble.PluginClass;
import com.mivira.ble.sensor.GolfSensor;
import com.unity3d.player.UnityPlayer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Unity's part against the plug-in, with the sensor stand-in in the phone's reach.
 * mvn -B test -Dtest=UnityExample [-Dpackets=FILE] [-Dsetting=referans,measurement,coef1,coef2]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * Index of the first Unity log message not yet printed, so each step shows only the messages
     * its own stage produced.
     */
    private int shown;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        GolfSensor sensor = new GolfSensor(adapter, "00:11:22:33:44:55", "Golf Sensor");
        sensor.advertise();

        PluginClass plugin = new PluginClass();
        plugin.init();
        step("init()", "getStateBleconnected() = " + plugin.getStateBleconnected()
                + ", getDeviceName() = " + plugin.getDeviceName());

        sensor.acceptConnection();
        step("sensor accepts the connection", "getStateBleconnected() = " + plugin.getStateBleconnected());

        // The default file is resolved against the working directory, so run from the project root
        // or pass -Dpackets.
        String packets = System.getProperty("packets", "example/shot.hex");
        for (String line : Files.readAllLines(Paths.get(packets))) {
            // Blank lines and '#' comments are skipped, but the '#' test runs on the untrimmed
            // line, so an indented '#' line is parsed as hex.
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                sensor.send(PluginClass.hexStringToByteArray(line.trim()));
            }
        }
        step("packets of " + packets + " notified", "getHWVersion() = " + plugin.getHWVersion()
                + ", getFWVersion() = " + plugin.getFWVersion() + ", getNumGolfResult() = " + plugin.getNumGolfResult());

        plugin.parseGolfResultData();
        step("parseGolfResultData()", "tester() = " + plugin.tester()
                + "\n  getNumthreeDdata() = " + plugin.getNumthreeDdata());

        // Exactly four comma-separated fields are expected: fewer throws
        // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
        String[] setting = System.getProperty("setting", "0,2,0,0").split(",");
        plugin.sendSetting(Integer.parseInt(setting[0]), Integer.parseInt(setting[1]),
                Float.parseFloat(setting[2]), Float.parseFloat(setting[3]));
        step("sendSetting(" + String.join(",", setting) + ")",
                "sensor received " + PluginClass.bytesToHex(sensor.lastWritten()));

        plugin.disconnect();
        step("disconnect()", "getStateBleconnected() = " + plugin.getStateBleconnected());
    }

    private void step(String what, String unityReads) {
        System.out.println("== " + what);
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // The loop resumes from shown and leaves it at the log's size, so the next step starts
        // after the last message printed here.
        for (; shown < messages.size(); shown++) {
            System.out.println("  Unity message: " + messages.get(shown).msg);
        }
        System.out.println("  " + unityReads);
    }
}
