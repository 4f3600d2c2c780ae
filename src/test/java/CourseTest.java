/*
 * Builds one Course from the first course in r.cd and tests it with points placed at segment
 * midpoints: which segment a point lies on, the side and angle of a crossing, and what clipPaint
 * and a Camera draw into an offscreen image. The frame, race and course are static and made once
 * in hiraku before all tests, so every test shares them, and getAngleCross leaves its side in the
 * shared angleCrossLeft field. The last two tests build their own Camera scenes and need none of
 * the shared objects.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CourseTest {
    static AppletFrame f;
    static Race r;
    static Course c;

    @BeforeAll
    static void hiraku() {
        // Opens a running game at the title screen; it stays open until tojiru closes it after the
        // last test.
        f = Shiken.hiraku();
        r = f.race;
        // The course is set up by hand in the order setCourse, init, then start, with size set to
        // 3 just before start; 3 is also the factor naka scales by.
        c = new Course(Race.gcol, r);
        c.setCourse(r.cd.getName(0), r.cd.getNavi(0), r.cd.getCourse(0), r.cd.getKindHaikei(0), r.cd.getPosHaikei(0));
        c.init();
        c.size = 3;
        c.start();
    }

    @AfterAll
    static void tojiru() {
        f.close();
    }

    // 区間 k の中ほど（ワールド座標）
    static double[] naka(int k) {
        int[][] p = r.cd.getCourse(0);
        // The modulo wraps the last index back to point 0, so naka(getSuu() - 1) gives the segment
        // that closes the loop.
        int[] a = p[k % p.length], b = p[(k + 1) % p.length];
        // (a + b) * 1.5 is three times the midpoint: points (10, 20) and (14, 20) give (36, 60).
        return new double[] {(a[0] + b[0]) * 1.5, (a[1] + b[1]) * 1.5};
    }

    // course.dat の 4 コースを Race が読み、それぞれ違う形の閉じた道になる
    @Test
    void loadsFourCourses() {
        assertEquals(4, r.cd.getSuuCourse());
        for (int i = 1; i < 4; ++i) {
            // Courses 1 to 3 must each differ from course 0 in point count and have as many navi
            // entries as points; course 0's navi length is not checked.
            assertNotEquals(r.cd.getCourse(0).length, r.cd.getCourse(i).length);
            assertEquals(r.cd.getCourse(i).length, r.cd.getNavi(i).length);
        }
        assertEquals(r.cd.getCourse(0).length, c.getSuu());
    }

    // 道の上・外・スタートラインをまたぐ区間
    @Test
    void findsSegmentOnRoad() {
        double[] p = naka(10);
        // A search that starts at the segment itself or three before it finds 10, but one that
        // starts at 12 does not look back, so it gives -1.
        assertEquals(10, c.getNoOfPos3(10, p[0], p[1]));
        assertEquals(10, c.getNoOfPos3(7, p[0], p[1]));
        assertEquals(-1, c.getNoOfPos3(12, p[0], p[1]), "behind the search");
        assertEquals(-1, c.getNoOfPos3(10, p[0], p[1] + 3 * 8), "off the road");
        int last = c.getSuu() - 1;
        p = naka(0);
        // Starting at last - 1, the search runs past the last segment and wraps to 0.
        assertEquals(0, c.getNoOfPos3(last - 1, p[0], p[1]));
        p = naka(last);
        assertEquals(last, c.getNoOfPos3(last, p[0], p[1]));
    }

    // 前へ浅く左に出ると左の端で PI に近く、右に出ると右の端で 0 に近い
    @Test
    void angleCrossTellsSideAndAngle() {
        double[] p = naka(2);   // スタートの直線は +x 向き、左が +y
        // The target is 100 ahead and 20 to the left, about atan(20 / 100) ≈ 0.197 off the road
        // direction; the expected left value is near PI - 0.197 ≈ 2.94.
        double a = c.getAngleCross(2, p[0], p[1], p[0] + 100, p[1] + 20);
        assertTrue(c.angleCrossLeft);
        assertTrue(a > 2.9, "left " + a);
        a = c.getAngleCross(2, p[0], p[1], p[0] + 100, p[1] - 20);
        assertFalse(c.angleCrossLeft);
        assertTrue(a < 0.3, "right " + a);
        // A step of 5 forward and 40 to the right is steep: atan(40 / 5) ≈ 1.446, inside the 1.3
        // to 1.5 window.
        a = c.getAngleCross(2, p[0], p[1], p[0] + 5, p[1] - 40);
        assertFalse(c.angleCrossLeft);
        assertTrue(a > 1.3 && a < 1.5, "steep " + a);
    }

    // 車からの視点で、カメラの真下から道が描かれる（NEAR で切り取る）
    @Test
    void drawsRoadUnderCamera() {
        double[] p = naka(2);
        Camera cam = new Camera(640, 480, Math.PI / 4);
        cam.setPos(p[0], p[1], 1.6);
        cam.setAngle(Math.PI / 2, 0, c.getAngle(2));
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        // Green fills the frame first, so any pixel still green was not drawn by clipPaint.
        g.setColor(Color.green);
        g.fillRect(0, 0, 640, 480);
        c.clipPaint(g, cam, 200);
        // Row 479 is the bottom edge and row 250 is just below the centre row 240; row 100, above
        // the centre, must stay green.
        assertNotEquals(Color.green.getRGB(), img.getRGB(320, 479));
        assertNotEquals(Color.green.getRGB(), img.getRGB(320, 250));
        assertEquals(Color.green.getRGB(), img.getRGB(320, 100), "the sky part stays");
    }

    // 前方の点は画面の中央に、車の右の点は画面の右に
    @Test
    void projectsAheadToCentre() {
        Camera cam = new Camera(640, 480, Math.PI / 4);
        cam.setPos(0, 0, 1.6);
        cam.setAngle(Math.PI / 2, 0, 0);
        Point3d k = new Point3d();
        // A point 10 in -y at eye height must land on the centre pixel (320, 240) of the 640 x 480
        // screen.
        cam.toCamera(new Point3d(0, -10, 1.6), k);
        assertEquals(320, cam.screenX(k));
        assertEquals(240, cam.screenY(k));
        cam.toCamera(new Point3d(-2, -10, 1.6), k);
        assertTrue(cam.screenX(k) > 320);
    }

    // 裏向きの面は描かない
    @Test
    void cullsBackFaces() {
        // A 10 x 10 square in the z = 0 plane, its corners listed counterclockwise as seen from
        // +z.
        Point3d[] ten = {new Point3d(-5, -5, 0), new Point3d(5, -5, 0), new Point3d(5, 5, 0), new Point3d(-5, 5, 0)};
        Tamentai t = new Tamentai(ten, new int[][] {{0, 1, 2, 3}}, new GradColor[] {Race.gcol[1]});
        Camera cam = new Camera(640, 480, Math.PI / 4);
        // Two passes: ue = 1 looks from 20 above with angle 0, ue = -1 from 20 below with angle
        // PI; ue then becomes -3 and the loop ends.
        for (int ue = 1; ue >= -1; ue -= 2) {
            cam.setPos(0, 0, 20 * ue);
            cam.setAngle(ue > 0 ? 0 : Math.PI, 0, 0);
            // A new TYPE_INT_RGB image starts all black, so a non-black centre pixel means the
            // face was drawn.
            BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            t.paint(img.getGraphics(), cam, new Point3d(), 0, 1000);
            assertEquals(ue > 0, img.getRGB(320, 240) != Color.black.getRGB(), "seen from " + (ue > 0 ? "above" : "below"));
        }
    }
}
