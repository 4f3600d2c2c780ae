/*
 * Helpers that open the game at the title, feed keys straight into Race's keyDown and keyUp, and
 * poll until a condition holds or an assert fails.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;
import java.io.File;
import java.net.URL;
import java.util.function.BooleanSupplier;

// テストの手伝い: AppletFrame でゲームを始め、キーを押し、状態を待つ
class Shiken {
    static final URL CODE_BASE = codeBase();

    private static URL codeBase() {
        // The checked URL exception is rethrown unchecked because a static initializer cannot
        // throw it.
        try {
            return new File("target/classes").toURI().toURL();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static AppletFrame hiraku(String... params) {
        AppletFrame f = AppletFrame.start(CODE_BASE, 640, 480, params);
        matsu(() -> f.race.mode == Race.MODE_TITLE, 10000);
        return f;
    }

    // キーを押す (down) か離す
    static void key(Race r, int key, boolean down) {
        // The key handlers run on the calling test thread, not on the AWT event thread.
        Event e = new Event(r, 0, down ? Event.KEY_PRESS : Event.KEY_RELEASE, 0, 0, key, 0);
        if (down) {
            r.keyDown(e, key);
        } else {
            r.keyUp(e, key);
        }
    }

    // 少し待ってから押し、ゲームのループが見るまで待って離す
    static void osu(Race r, int key) {
        // The sleeps alone make one osu take about 400 ms.
        nemuru(100);
        key(r, key, true);
        nemuru(150);
        key(r, key, false);
        nemuru(150);
    }

    static void nemuru(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void matsu(BooleanSupplier joken, long ms) {
        long owari = System.currentTimeMillis() + ms;
        // The condition is tested before the deadline, so it runs at least once even with ms 0;
        // polls are 10 ms apart.
        while (!joken.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < owari, "timed out");
            nemuru(10);
        }
    }
}
