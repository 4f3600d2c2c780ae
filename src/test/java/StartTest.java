/*
 * Opens the game with and without applet parameters and checks the values Race reads at start, the
 * sound and skip toggles, and, with counting clips put in place of the loaded ones, that engine,
 * drift and crash each play a sound.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Event;
import org.junit.jupiter.api.Test;

class StartTest {
    // 640 x 480 で開き、ロードが終わるとタイトル。パラメータがないときは既定値
    @Test
    void startsAtTitleWithDefaults() {
        AppletFrame f = Shiken.hiraku();
        try {
            Race r = f.race;
            // The frame must give the applet exactly the requested 640 x 480.
            assertEquals(new Dimension(640, 480), r.getSize());
            assertTrue(r.loadedSound && r.loadedPolygon);
            // With no wait or score parameter, WAIT_TIME is 50 and MIN_SCORE equals LIMIT_TIME.
            assertEquals(50, r.WAIT_TIME);
            assertEquals(Race.LIMIT_TIME, r.ending.MIN_SCORE);
            assertEquals(0, r.lang);
            assertFalse(r.debug);
            // 音は code base から読み込む
            assertNotNull(r.soundDori);
            assertNotNull(r.soundBaku);
            assertNotNull(r.soundEngin1);
            assertNotNull(r.soundEngin2);
        } finally {
            f.close();
        }
    }

    // wait, score, lang, debug, stage を読む。debug では音を読まず、START で stage から始まる
    @Test
    void readsParameters() {
        AppletFrame f = Shiken.hiraku("wait=20", "score=123", "lang=1", "debug=1", "stage=2");
        try {
            Race r = f.race;
            assertEquals(20, r.WAIT_TIME);
            assertEquals(123, r.ending.MIN_SCORE);
            assertEquals(1, r.lang);
            assertTrue(r.debug);
            assertEquals(null, r.soundDori);
            Shiken.osu(r, ' ');
            Shiken.matsu(() -> r.mode == Race.MODE_STAGE_START, 2000);
            // stage=2 shows STAGE-3, so this parameter counts stages from 0.
            assertEquals("STAGE-3", r.msgStr);
        } finally {
            f.close();
        }
    }

    // S で音の on / off、K で描画スキップの on / off
    @Test
    void soundAndSkipKeysToggle() {
        AppletFrame f = Shiken.hiraku();
        try {
            Race r = f.race;
            // Sound starts off; the lower and upper case letters both toggle.
            assertFalse(r.soundOn);
            Shiken.osu(r, 's');
            assertTrue(r.soundOn);
            Shiken.osu(r, 'S');
            assertFalse(r.soundOn);
            Shiken.osu(r, 'k');
            assertTrue(r.paintSkip);
            Shiken.osu(r, 'K');
            assertFalse(r.paintSkip);
        } finally {
            f.close();
        }
    }

    // 音を数える AudioClip
    static class Kazoeru implements AudioClip {
        /**
         * Counts play() calls only; loop and stop do nothing.
         */
        int suu;
        public void play() {
            ++suu;
        }
        public void loop() {
        }
        public void stop() {
        }
    }

    // 音が on なら、エンジン・ドリフト・衝突で音を鳴らす
    @Test
    void playsEngineDriftAndCrash() {
        AppletFrame f = Shiken.hiraku("wait=10");
        Race r = f.race;
        try {
            Kazoeru dori = new Kazoeru(), baku = new Kazoeru(), engin = new Kazoeru();
            // The counters replace the clips before sound is switched on; soundEngin2 is left as
            // loaded.
            r.soundDori = dori;
            r.soundBaku = baku;
            r.soundEngin1 = engin;
            Shiken.osu(r, 's');
            Shiken.osu(r, ' ');
            Shiken.matsu(() -> "GO!".equals(r.msgStr), 10000);
            // Space is held after GO; the engine clip must play within 1 s, and the car must pass
            // speed 5.5 with no drift sound yet.
            Shiken.key(r, ' ', true);
            Shiken.matsu(() -> engin.suu > 0, 1000);
            Shiken.matsu(() -> r.myCar.getSpeed() > 5.5, 5000);
            assertEquals(0, dori.suu);
            Shiken.key(r, Event.LEFT, true);
            Shiken.matsu(() -> dori.suu > 0, 1000);
            int b = baku.suu;
            // Called at the car's own position with 1.7, this must play the crash clip exactly
            // once.
            r.myCar.atariHanteiKyori(r.myCar.getPosX(), r.myCar.getPosY(), 1.7);
            assertEquals(b + 1, baku.suu);
        } finally {
            f.close();
        }
    }
}
