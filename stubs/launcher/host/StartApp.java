package host;

import backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: starts the backend replacement on a free port of 127.0.0.1, points
 * the app at it (api.base.url), starts the app from its launcher activity under Robolectric, lets
 * it run past the splash delay and writes a screenshot of the screen it rests on
 * (app.screenshot, default target/start.png). Optional app.steps act as a user would, e.g.
 * "type edt_email a@b.example; type edt_pass secret1; click tv_login": each step names a view id.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class StartApp {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start(Integer.getInteger("backend.port", 0));
        System.setProperty("api.base.url", backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.launch();
        host.settle(3000);
        for (String step : System.getProperty("app.steps", "").split(";")) {
            String[] words = step.trim().split(" ", 3);
            if (words[0].equals("click")) {
                host.click(words[1]);
            } else if (words[0].equals("type")) {
                host.type(words[1], words.length > 2 ? words[2] : "");
            } else if (!words[0].isEmpty()) {
                throw new IllegalArgumentException("unknown step: " + step);
            }
            host.settle(3000);
        }
        File shot = host.screenshot(new File(System.getProperty("app.screenshot", "target/start.png")));
        System.out.println("App rests on " + host.current().getClass().getSimpleName() + "; screenshot: " + shot);
    }
}
