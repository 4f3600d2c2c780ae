/*
 * Checks the title screen: car choice with the arrow, comma and period keys and its limits, that
 * the demo car is drawn into the offscreen image and the camera keys move the view, and the press
 * handling of a Botan built on its own.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Event;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class TitleTest {
    // 矢印と , . で車を選ぶ。端で止まる
    @Test
    void choosesCarByKeys() {
        AppletFrame f = Shiken.hiraku();
        try {
            Race r = f.race;
            Shiken.osu(r, Event.RIGHT);
            // One RIGHT reaches the last car, and '.' there keeps it.
            assertTrue(r.isMaxNext());
            Shiken.osu(r, '.');
            assertTrue(r.isMaxNext());
            // Three steps back, the first with LEFT and the rest with ',', must be possible before
            // the first car is reached.
            for (int i = 0; i < 3; ++i) {
                assertFalse(r.isMinPrev());
                Shiken.osu(r, i == 0 ? Event.LEFT : ',');
            }
            assertTrue(r.isMinPrev());
            Shiken.osu(r, Event.LEFT);
            assertTrue(r.isMinPrev());
        } finally {
            f.close();
        }
    }

    // デモカーが画面の中央やや左に描かれ、カメラのキーで視点が動く
    @Test
    void drawsDemoCarAndMovesCamera() {
        AppletFrame f = Shiken.hiraku();
        try {
            Race r = f.race;
            // The 200 ms wait gives the game time to draw before offImage is copied.
            Shiken.nemuru(200);
            BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            img.getGraphics().drawImage(r.offImage, 0, 0, null);
            int kuruma = 0;
            // The 150 x 60 box holds 9000 pixels; more than 1000 must differ from Color.darkGray.
            for (int x = 150; x < 300; ++x) {
                for (int y = 260; y < 320; ++y) {
                    kuruma += img.getRGB(x, y) != Color.darkGray.getRGB() ? 1 : 0;
                }
            }
            assertTrue(kuruma > 1000, "car pixels " + kuruma);
            double z = r.camera.getPos().z;
            double ax = r.camera.getAngle().x;
            // 'i' must raise the camera and 'z' increase its x angle.
            Shiken.osu(r, 'i');
            assertTrue(r.camera.getPos().z > z);
            Shiken.osu(r, 'z');
            assertTrue(r.camera.getAngle().x > ax);
        } finally {
            f.close();
        }
    }

    // 押し続けても一度だけ反応し、無効のボタンは反応しない
    @Test
    void buttonFiresOncePerPress() {
        // The font metrics come from a 1 x 1 image's Graphics, used only to measure the label.
        Botan b = new Botan(100, 100, "START", Race.smallFont,
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics(Race.smallFont),
            Color.green, Color.cyan, Color.white);
        // A press already down from before is ignored; a press counts only after a release, once
        // per press, and only inside the button.
        assertFalse(b.update(100, 100, true), "a press held from before init");
        assertFalse(b.update(100, 100, false));
        assertTrue(b.update(100, 100, true));
        assertFalse(b.update(100, 100, true));
        assertFalse(b.update(100, 100, false));
        assertFalse(b.update(300, 100, true), "outside");
        b.update(100, 100, false);
        // After deactive even a fresh press inside returns false.
        b.deactive();
        assertFalse(b.update(100, 100, true));
    }
}
