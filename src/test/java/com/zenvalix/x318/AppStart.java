package com.zenvalix.x318;

import android.app.Activity;

import com.zenvalix.x318.data.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import backend.BackendServer;

/**
 * The program's start (see README): runs the backend replacement on a free port, points the app's
 * api_base_url setting at it, launches the manifest's launcher activity as the system would, and for
 * each screen it reaches prints the visible texts and writes a PNG to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(0);
        try {
            ApiClient.setBaseUrl(server.url());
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
