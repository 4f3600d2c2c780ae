/*
 * Plays stages through Shiken's key helpers and checks Race's public state: the countdown
 * messages, steering, pause, the view switch and leaving to the title, then the debug keys that
 * pick a stage and end it with a given rank, and last the car rules on a Car driven by hand. Each
 * test opens its own frame and closes it in finally, so a failed assert still disposes the window.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class RaceTest {
    // START からカウントダウン、アクセルと左右、ポーズ、視点、E でタイトルへ
    @Test
    void playsStageByKeys() {
        AppletFrame f = Shiken.hiraku("wait=10");
        Race r = f.race;
        try {
            Shiken.osu(r, '\n');
            Shiken.matsu(() -> r.mode == Race.MODE_STAGE_START, 2000);
            assertEquals("STAGE-1", r.msgStr);
            // Each countdown message is waited for in turn, up to 5 s each, so they must appear in
            // this order.
            for (String s : new String[] {" < 3 > ", " < 2 > ", " < 1 > ", "GO!"}) {
                Shiken.matsu(() -> s.equals(r.msgStr), 5000);
            }
            // 'x' is held down, not tapped, until it is released further on; the car must pass
            // speed 50 within 5 s.
            Shiken.key(r, 'x', true);
            Shiken.matsu(() -> r.speed > 50, 5000);
            double ang = r.myCar.getAngZ();
            // LEFT held for 200 ms must increase angZ; '.' held afterwards must decrease it.
            Shiken.key(r, Event.LEFT, true);
            Shiken.nemuru(200);
            Shiken.key(r, Event.LEFT, false);
            assertTrue(r.myCar.getAngZ() > ang, "left turns counterclockwise");
            ang = r.myCar.getAngZ();
            Shiken.key(r, '.', true);
            Shiken.nemuru(200);
            Shiken.key(r, '.', false);
            assertTrue(r.myCar.getAngZ() < ang);

            Shiken.osu(r, 'p');
            assertTrue(r.pause);
            assertEquals(" PAUSE ", r.msgStr);
            // Both reads are compared exactly, so the car must not move at all during the 200 ms
            // pause.
            double x = r.myCar.getPosX();
            Shiken.nemuru(200);
            assertEquals(x, r.myCar.getPosX());
            Shiken.osu(r, 'p');
            assertFalse(r.pause);
            Shiken.matsu(() -> r.myCar.getPosX() != x, 1000);

            Shiken.osu(r, 'v');
            assertTrue(r.myCar.isVisible());
            // Exact == checks: the camera height must be exactly 200 in the other view and 1.6
            // back in the car.
            Shiken.matsu(() -> r.camera.getPos().z == 200, 1000);
            Shiken.osu(r, 'v');
            Shiken.matsu(() -> r.camera.getPos().z == 1.6, 1000);

            Shiken.key(r, 'x', false);
            // 'x' is released first; 'e' while the game runs must leave the mode unchanged.
            Shiken.osu(r, 'e');
            assertEquals(Race.MODE_GAME, r.mode, "E only while paused");
            Shiken.osu(r, 'p');
            Shiken.osu(r, 'e');
            assertEquals(Race.MODE_TITLE, r.mode);
        } finally {
            f.close();
        }
    }

    // デバッグキー: 数字でステージ、'a' でカメラを次の車へ、順位で終わり、次のステージかゲームオーバー
    @Test
    void debugKeysFinishStages() {
        AppletFrame f = Shiken.hiraku("debug=1", "wait=10");
        Race r = f.race;
        try {
            Shiken.osu(r, '2');
            Shiken.matsu(() -> r.mode == Race.MODE_GAME, 3000);
            // '2' gives courseNo 1, and the stage after it courseNo 2.
            assertEquals(1, r.courseNo);
            Shiken.osu(r, 'a');
            Shiken.osu(r, 'p');
            // The camera x is read while paused and must equal otherCar[0]'s x exactly.
            assertEquals(r.otherCar[0].getPosX(), r.camera.getPos().x);
            Shiken.osu(r, 'p');
            Shiken.osu(r, '3');
            Shiken.matsu(() -> r.mode == Race.MODE_STAGE_END, 3000);
            // '3' ends the stage with rank text 3rd; space then goes on to the next stage.
            assertEquals("3rd", r.strRank);
            Shiken.osu(r, ' ');
            Shiken.matsu(() -> r.mode == Race.MODE_GAME, 3000);
            assertEquals(2, r.courseNo, "stage 4 has its own course");
            // 'b' also ends the stage, but space now leads to the title instead of another stage.
            Shiken.osu(r, 'b');
            Shiken.matsu(() -> r.mode == Race.MODE_STAGE_END, 3000);
            Shiken.osu(r, ' ');
            Shiken.matsu(() -> r.mode == Race.MODE_TITLE, 3000);
        } finally {
            f.close();
        }
    }

    // グリッド, ラップとゴール, 逆走, 衝突
    @Test
    void carRules() {
        AppletFrame f = Shiken.hiraku("debug=1");
        Race r = f.race;
        try {
            Shiken.osu(r, '0');
            Shiken.matsu(() -> r.mode == Race.MODE_GAME, 3000);
            Course c = r.course1;
            int suu = c.getSuu();
            // A separate Car, not one of the race's cars, is placed and timed by hand.
            Car car = new Car(r.tamCar[0], r);
            car.setParam(new CarStatus(0, r.tamCar));

            // グリッド: スタートラインの後ろの道の上, 0 が先頭, 順位は no + 1
            Point3d s = new Point3d();
            c.getPosStart(s);
            double mae = 0;
            for (int i = 0; i < 5; ++i) {
                car.init(i);
                // Searching from suu - 5 must find one of the last three segments: with suu = 40
                // the index is 37, 38 or 39.
                assertTrue(c.getNoOfPos3(suu - 5, car.getPosX(), car.getPosY()) >= suu - 3);
                assertEquals(i + 1, car.getNowRank());
                double kyori = Math.hypot(car.getPosX() - s.x, car.getPosY() - s.y);
                // Each later grid slot lies farther from the start point than the one before.
                assertTrue(kyori > mae);
                mae = kyori;
            }

            // 区間をたどる: スタートラインの最初の通過は数えず、1 周ごとにラップ、2 周でゴール
            int[][] p = r.cd.getCourse(0);
            // k runs over 2 * suu + 2 midpoints; pos is set directly, then update runs and 5 time
            // units are added.
            for (int k = 0; k <= suu * 2 + 1; ++k) {
                if (k == suu + 1) {
                    assertEquals(1, car.getSuuLap());
                    // The expected lap time is the suu steps of 5 added between the update at k =
                    // 0 and the one at k = suu; with suu = 40 that is getStrTime(200).
                    assertEquals(Race.getStrTime(suu * 5), car.getStrLapTime(1));
                }
                int[] a = p[k % suu], b = p[(k + 1) % suu];
                car.pos.set((a[0] + b[0]) * 1.5, (a[1] + b[1]) * 1.5, 0);
                car.update(false, false, false, false);
                car.addTime(5);
            }
            assertTrue(car.getFinished());
            assertEquals(2, car.getSuuLap());
            // After the finish an empty string is expected for lap index 2.
            assertEquals("", car.getStrLapTime(2));

            // 逆走: 回ると 1 を一度、戻ると 2 を一度
            car.init(0);
            List<Integer> ev = new ArrayList<>();
            // 45 updates with the first flag true and speed reset to 2 each time; only non-zero
            // getGyakusou results are kept.
            for (int i = 0; i < 45; ++i) {
                car.setSpeed(2);
                car.update(true, false, false, false);
                int g = car.getGyakusou();
                if (g != 0) {
                    ev.add(g);
                }
            }
            assertEquals(List.of(1, 2), ev);

            // 衝突: 当たった車は 70% に、相手はそのまま。離れていれば変わらない
            Car a = new Car(r.tamCar[0], r), b = new Car(r.tamCar[1], r);
            CarManager cm = new CarManager();
            cm.addItem(a);
            cm.addItem(b);
            // The cars start 1 apart on x; after update(5) a drops from 4 to 4 * 0.7 = 2.8 within
            // 1e-9, while b keeps 4.
            a.pos.set(0, 0, 0);
            b.pos.set(1, 0, 0);
            a.setSpeed(4);
            b.setSpeed(4);
            cm.update(5);
            assertEquals(2.8, a.getSpeed(), 1e-9);
            assertEquals(4, b.getSpeed());
            // With the cars 10 apart, a second update must leave a at 2.8.
            b.pos.set(10, 0, 0);
            cm.update(5);
            assertEquals(2.8, a.getSpeed(), 1e-9);
        } finally {
            f.close();
        }
    }
}
