/*
 * Draws a polyhedron with flat-shaded faces. paint places copies of the model vertices at a
 * position and heading, converts them to camera coordinates, and skips faces that point away or
 * lie entirely beyond far. It shades each remaining face by its angle to a fixed light, orders the
 * faces through narabu, and fills them clipped at the NEAR plane. Because only copies are
 * transformed, one model can be drawn at several positions.
 */
import java.awt.Graphics;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.util.Arrays;

// 多面体: 面ごとに光の当たり方で塗る。面は奥から順に描き、遠すぎる面は省き、
// カメラの手前の面 (NEAR) で切り取る
public class Tamentai {
    public static final double NEAR = 0.1;
    // 光の向き（面の法線との内積で明るさを決める）
    private static final double[] HIKARI = {0.5 / 0.877, 0.4 / 0.877, 0.6 / 0.877};

    public Angle3d   speAng = new Angle3d();    // 更新ごとの回転
    protected Point3d[] ten;                    // 頂点
    protected int[][]   men;                    // 面の頂点番号（外から見て反時計回り）
    protected GradColor[] menCol;               // 面の色

    public Tamentai(Point3d[] ten, int[][] men, GradColor[] menCol) {
        this.ten = ten;
        this.men = men;
        this.menCol = menCol;
    }

    // ストリームから一つ読む: 頂点数 面数, 頂点 (x y z), 面 (色番号 頂点数 頂点番号...)
    public Tamentai(InputStream in, GradColor[] gcol) throws IOException {
        StreamTokenizer st = new StreamTokenizer(in);
        st.commentChar('#');
        // The vertex count comes first, then the face count.
        ten = new Point3d[yomu(st)];
        men = new int[yomu(st)][];
        menCol = new GradColor[men.length];
        for (int i = 0; i < ten.length; ++i) {
            ten[i] = new Point3d(yomuD(st), yomuD(st), yomuD(st));
        }
        for (int i = 0; i < men.length; ++i) {
            menCol[i] = gcol[yomu(st)];
            men[i] = new int[yomu(st)];
            for (int j = 0; j < men[i].length; ++j) {
                men[i][j] = yomu(st);
            }
        }
    }

    private static double yomuD(StreamTokenizer st) throws IOException {
        if (st.nextToken() != StreamTokenizer.TT_NUMBER) {
            throw new IOException("number expected: " + st);
        }
        return st.nval;
    }

    private static int yomu(StreamTokenizer st) throws IOException {
        return (int)yomuD(st);
    }

    // 位置 pos, 向き angZ で描く。奥行きが far を越える面は描かない
    public void paint(Graphics g, Camera cam, Point3d pos, double angZ, double far) {
        Point3d[] w = new Point3d[ten.length];
        Point3d[] c = new Point3d[ten.length];
        for (int i = 0; i < ten.length; ++i) {
            w[i] = new Point3d(ten[i]);
            Camera.rotZ(w[i], angZ);
            w[i].add(pos);
            c[i] = new Point3d();
            cam.toCamera(w[i], c[i]);
        }
        double[][] mieru = new double[men.length][];   // {奥行き, 面番号, 明るさ}
        int suu = 0;
        for (int i = 0; i < men.length; ++i) {
            int[] m = men[i];
            // The normal comes from the first three vertices, so faces need at least three
            // vertices in outward counterclockwise order for culling and shading.
            Point3d n = housen(w[m[0]], w[m[1]], w[m[2]]);
            Point3d e = new Point3d(w[m[0]]);
            e.sub(cam.wcsPos);
            double okuMin = far, okuSum = 0;
            for (int j = 0; j < m.length; ++j) {
                okuMin = Math.min(okuMin, c[m[j]].z);
                okuSum += c[m[j]].z;
            }
            // 裏向きの面と、全部が far より奥の面は描かない
            if (n.x * e.x + n.y * e.y + n.z * e.z >= 0 || okuMin >= far) {
                continue;
            }
            // The normalised dot with the light lies between -1 and 1, so brightness runs from 40
            // to 200 and faces turned away from the light still get 40.
            double naiseki = (n.x * HIKARI[0] + n.y * HIKARI[1] + n.z * HIKARI[2]) / n.size();
            // The sort key is the average camera depth of the face's vertices.
            mieru[suu++] = new double[] {okuSum / m.length, i, 40 + 160 * Math.max(0, naiseki)};
        }
        // Trims the slots left unused by skipped faces.
        mieru = Arrays.copyOf(mieru, suu);
        narabu(mieru);
        for (double[] f : mieru) {
            g.setColor(menCol[(int)f[1]].getColor((int)f[2]));
            nuru(g, cam, c, men[(int)f[1]]);
        }
    }

    // 奥の面から描くように並べる
    protected void narabu(double[][] mieru) {
        // Sorts by descending average depth.
        Arrays.sort(mieru, (a, b) -> Double.compare(b[0], a[0]));
    }

    // 面の法線 (p1-p0)x(p2-p0)
    private static Point3d housen(Point3d p0, Point3d p1, Point3d p2) {
        double ax = p1.x - p0.x, ay = p1.y - p0.y, az = p1.z - p0.z;
        double bx = p2.x - p0.x, by = p2.y - p0.y, bz = p2.z - p0.z;
        return new Point3d(ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx);
    }

    // カメラ座標の面を NEAR で切り取って塗る
    private static void nuru(Graphics g, Camera cam, Point3d[] c, int[] m) {
        // Each edge adds at most two points, so twice the vertex count is enough.
        int[] xs = new int[m.length * 2];
        int[] ys = new int[m.length * 2];
        int suu = 0;
        for (int j = 0; j < m.length; ++j) {
            Point3d a = c[m[j]], b = c[m[(j + 1) % m.length]];
            if (a.z >= NEAR) {
                xs[suu] = cam.screenX(a);
                ys[suu++] = cam.screenY(a);
            }
            // 辺が NEAR をまたぐときは交点を加える
            if ((a.z >= NEAR) != (b.z >= NEAR)) {
                // t is the fraction along the edge where depth equals NEAR, e.g. a.z 0.05 and b.z
                // 0.25 give 0.25.
                double t = (NEAR - a.z) / (b.z - a.z);
                Point3d p = new Point3d(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, NEAR);
                xs[suu] = cam.screenX(p);
                ys[suu++] = cam.screenY(p);
            }
        }
        // Fewer than three points remain when the face lies wholly behind the NEAR plane, so
        // nothing is filled.
        if (suu >= 3) {
            g.fillPolygon(xs, ys, suu);
        }
    }
}
