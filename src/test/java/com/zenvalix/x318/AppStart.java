package com.zenvalix.x318;

import android.app.Activity;

import com.zenvalix.x318.data.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import backend.BackendServer;
import device.ControlBox;
import device.DeviceAdapter;
import device.DeviceGatt;
import device.Helmet;
import device.RelayBox;

/**
 * The program's start (see README): runs the backend replacement on a free port, points the app's
 * api_base_url setting at it, puts the device stand-ins in range, launches the manifest's launcher activity as the system would, and for
 * each screen it reaches prints the visible texts and writes a PNG to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceGatt.class, DeviceAdapter.class})
public class AppStart {
    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(0);
        try {
            ApiClient.setBaseUrl(server.url());
            ControlBox box = new ControlBox("00:1A:7D:DA:71:13");
            box.putInRange();
            new Helmet("SH30", "00:1A:7D:DA:72:30").putInRange();
            new Helmet("SH50", "00:1A:7D:DA:72:50").putInRange();
            new RelayBox("00:1A:7D:DA:74:18").putInRange();
            System.out.println("control box " + box.name + ", helmets SH30/SH50 and the relay box in range");
            System.out.println("backend replacement at " + server.url());
            Activity screen = Screens.launch();
            for (int i = 1; screen != null && i <= 5; i++) {
                String name = screen.getClass().getSimpleName();
                File png = Screens.shot(screen, new File("target/screens/" + i + "-" + name + ".png"));
                System.out.println("screen " + i + ": " + name + (screen.isFinishing() ? " (finished)" : "") + " -> " + png);
                for (String text : Screens.texts(screen)) {
                    System.out.println("  | " + text);
                }
                screen = Screens.next(screen);
            }
        } finally {
            server.stop();
        }
    }
}
