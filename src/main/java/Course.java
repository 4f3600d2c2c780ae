/*
 * Builds a closed road from course centreline points. start turns the points into left and right
 * edge points and one quadrilateral per segment, and later calls use these to locate a car, find
 * where a line leaves the road, and draw. setCourse and size must be set before start, which alone
 * fills the edge arrays. Indexes wrap through mod, so the last segment joins the final point back
 * to point 0, and lookups scan a window of 16 segments ahead of a given index.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;

// コース: 中心線の点をつないだ道（区間 i は点 i から点 i+1 まで）と、ゴールと背景
public class Course {
    private static final int HABA = 8;          // 道幅 (course.dat の単位)
    private static final int SUU_SAGASU = 16;   // 区間を探す数
    private static final int NAVI_MAE = 4;      // カーブを予告する区間数
    private static final Point3d GENTEN = new Point3d();

    public int      size = 1;                   // course.dat からワールドへの倍率
    public Tamentai theTam;                     // 道のポリゴン
    public boolean  angleCrossLeft;             // getAngleCross が左の端を横切ったか

    private GradColor[] gcol;
    private Race    main;
    private String  name;
    private int[]   navi;
    private int[][] course;
    private int[]   kindHaikei;
    private int[][] posHaikei;

    private int     suu;                        // 区間の数
    private Point3d[] naka, hidari, migi;       // 中心, 左端, 右端（ワールド座標）

    public Course(GradColor[] gcol, Applet applet) {
        this.gcol = gcol;
        main = (Race)applet;
    }

    public void setCourse(String name, int[] navi, int[][] course, int[] kindHaikei, int[][] posHaikei) {
        this.name = name;
        this.navi = navi;
        this.course = course;
        this.kindHaikei = kindHaikei;
        this.posHaikei = posHaikei;
    }

    public void init() {
        size = 1;
        angleCrossLeft = false;
    }

    // size の大きさで道を作る
    public void start() {
        suu = course.length;
        naka = new Point3d[suu];
        hidari = new Point3d[suu];
        migi = new Point3d[suu];
        for (int i = 0; i < suu; ++i) {
            naka[i] = new Point3d(course[i][0] * size, course[i][1] * size, 0);
        }
        Point3d[] ten = new Point3d[suu * 2];
        int[][] men = new int[suu][];
        GradColor[] menCol = new GradColor[suu];
        for (int i = 0; i < suu; ++i) {
            // 前後の区間の左向きの平均を、道幅が変わらない長さにする
            Point3d l0 = hidariMuki(mod(i - 1)), l1 = hidariMuki(i);
            Point3d n = new Point3d(l0);
            n.add(l1);
            n.limit(HABA * size / n.size());
            hidari[i] = new Point3d(naka[i]);
            hidari[i].add(n);
            migi[i] = new Point3d(naka[i]);
            migi[i].sub(n);
            // Right edge points fill ten[0..suu-1] and left edge points fill ten[suu..2suu-1],
            // which is the layout the face indexes below assume.
            ten[i] = migi[i];
            ten[suu + i] = hidari[i];
            // The order is right i, right i+1, left i+1, left i, which is counterclockwise seen
            // from above and matches the edge order getNoOfPos3 tests.
            men[i] = new int[] {i, mod(i + 1), suu + mod(i + 1), suu + i};
            // Segments alternate between two gradient colors.
            menCol[i] = gcol[i % 2 == 0 ? 7 : 0];
        }
        theTam = new Tamentai(ten, men, menCol);
    }

    private int mod(int i) {
        // The double modulo maps negative indexes into range, e.g. -1 becomes suu - 1.
        return ((i % suu) + suu) % suu;
    }

    // 区間 i の左向きの単位ベクトル
    private Point3d hidariMuki(int i) {
        Point3d d = new Point3d(naka[mod(i + 1)]);
        d.sub(naka[i]);
        d.limit(1);
        // Rotating (dx, dy) 90 degrees counterclockwise gives (-dy, dx).
        return new Point3d(-d.y, d.x, 0);
    }

    public int getSuu() {
        return suu;
    }

    // 区間 no の向き（方位 0 が -y）
    public double getAngle(int no) {
        Point3d l = hidariMuki(mod(no));
        // For heading a, getMove2 moves along (sin a, -cos a), whose left vector is (cos a, sin
        // a), so atan2 returns a; a segment running toward -y gives 0.
        return Math.atan2(l.y, l.x);
    }

    public void getPosStart(Point3d p) {
        p.set(naka[0]);
    }

    public double getCenterX() {
        return chuushin(false);
    }

    public double getCenterY() {
        return chuushin(true);
    }

    // 中心線の点を囲む枠の中心 (x か y)
    private double chuushin(boolean y) {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (Point3d p : naka) {
            min = Math.min(min, y ? p.y : p.x);
            max = Math.max(max, y ? p.y : p.x);
        }
        return (min + max) / 2;
    }

    // (x, y) が (bx, by) から (ex, ey) へ向かう線の左（線上を含む）か
    private static boolean hidariGawa(Point3d b, Point3d e, double x, double y) {
        // The sign of the 2D cross product is positive or zero when the point is left of, or on,
        // the directed line.
        return (e.x - b.x) * (y - b.y) - (e.y - b.y) * (x - b.x) >= 0;
    }

    // 区間 no から先の数区間で (x, y) を含む区間の番号, 道の外なら -1
    public int getNoOfPos3(int no, double x, double y) {
        for (int k = 0; k < SUU_SAGASU; ++k) {
            int i = mod(no + k), j = mod(i + 1);
            // The point is inside when it is left of all four edges of the counterclockwise quad,
            // which holds only for a convex quad.
            if (hidariGawa(migi[i], migi[j], x, y) && hidariGawa(migi[j], hidari[j], x, y)
                && hidariGawa(hidari[j], hidari[i], x, y) && hidariGawa(hidari[i], migi[i], x, y)) {
                return i;
            }
        }
        return -1;
    }

    // (x1, y1) から (x2, y2) への線が道の端を出るところの、線と端の角度 (0〜PI)
    // 端は反時計回りの向き（右端は前へ, 左端は後ろへ）。左端なら angleCrossLeft
    public double getAngleCross(int no, double x1, double y1, double x2, double y2) {
        // tMin starts above the valid range 0..1, so if it stays above 1 nothing was crossed, and
        // kaku keeps its 90-degree default.
        double tMin = 2, kaku = Math.PI / 2;
        double lx = x2 - x1, ly = y2 - y1;
        for (int k = 0; k < SUU_SAGASU; ++k) {
            int i = mod(no + k), j = mod(i + 1);
            for (int hen = 0; hen < 2; ++hen) {
                Point3d b = hen == 0 ? migi[i] : hidari[j];
                Point3d e = hen == 0 ? migi[j] : hidari[i];
                double ex = e.x - b.x, ey = e.y - b.y;
                double bunbo = lx * ey - ly * ex;
                // A zero denominator means the move and the edge are parallel.
                if (bunbo == 0) {
                    continue;
                }
                // t is the fraction along the move and s the fraction along the edge; both in 0..1
                // means the two segments intersect.
                double t = ((b.x - x1) * ey - (b.y - y1) * ex) / bunbo;
                double s = ((b.x - x1) * ly - (b.y - y1) * lx) / bunbo;
                // The crossing nearest the start of the move wins.
                if (t >= 0 && t <= 1 && s >= 0 && s <= 1 && t < tMin) {
                    tMin = t;
                    angleCrossLeft = hen == 1;
                    // The angle between the move and the edge direction comes from their
                    // normalised dot product.
                    kaku = Math.acos((lx * ex + ly * ey) / Math.hypot(lx, ly) / Math.hypot(ex, ey));
                }
            }
        }
        if (tMin > 1) {
            // 端を横切らないとき（道の外から）は、次の点が線の右にあれば左の端とする
            angleCrossLeft = !hidariGawa(new Point3d(x1, y1, 0), new Point3d(x2, y2, 0), naka[mod(no + 1)].x, naka[mod(no + 1)].y);
        }
        return kaku;
    }

    // カーブの予告をメッセージにする
    public void setStrNavi(int noOfCourse) {
        for (int k = 0; k < NAVI_MAE; ++k) {
            // The first nonzero entry in the next four points decides the message, e.g. -2 shows
            // "<<" and 3 shows ">>>".
            int h = navi[mod(noOfCourse + k)];
            if (h < 0) {
                main.setMessage("<".repeat(-h), 2);
                return;
            } else if (h > 0) {
                main.setMessage(">".repeat(h), 1);
                return;
            }
        }
        // With no curve ahead, the message is cleared.
        main.setMessage("");
    }

    // 道とゴールを far まで描く
    public void clipPaint(Graphics g, Camera camera, int far) {
        theTam.paint(g, camera, GENTEN, 0, far);
        main.tamGoal.paint(g, camera, naka[0], getAngle(0), far);
    }

    // 道とゴールと背景を描く
    public void paintWithHaikei(Graphics g, Camera camera, int far) {
        clipPaint(g, camera, far);
        for (int i = 0; i < kindHaikei.length; ++i) {
            Point3d p = new Point3d(posHaikei[i][0] * size, posHaikei[i][1] * size, 0);
            main.tamHaikei[kindHaikei[i]].paint(g, camera, p, 0, far);
        }
    }

    // 地図（画面の座標は MyCar の印と同じ）
    public void paintMap(Graphics g) {
        g.setColor(Color.lightGray);
        for (int i = 0; i < suu; ++i) {
            int j = mod(i + 1);
            g.drawLine(mapX(hidari[i].x), mapY(hidari[i].y), mapX(hidari[j].x), mapY(hidari[j].y));
            g.drawLine(mapX(migi[i].x), mapY(migi[i].y), mapX(migi[j].x), mapY(migi[j].y));
        }
    }

    public void paintMapWithPoint(Graphics g, double x, double y, Color col) {
        paintMap(g);
        g.setColor(col);
        g.fillRect(mapX(x) - 2, mapY(y) - 2, 5, 5);
    }

    private static int mapX(double x) {
        // World x is halved and shifted so x 0 lands at the middle of the screen width.
        return ((int)x + Race.width) >> 1;
    }

    private static int mapY(double y) {
        // y is flipped so that +y is drawn toward the top, then halved.
        return (Race.height - (int)y) >> 1;
    }
}
