// カメラ: ワールド座標（z が上）から画面への透視投影
// 角度 (0, 0, a) は真下を向き、方位 a が画面の上。(PI/2, 0, a) は方位 a を水平に見る。
// 方位 0 は -y の向き。
public class Camera {
    public Point3d  wcsPos = new Point3d();     // カメラの位置
    protected Angle3d wcsAngle = new Angle3d(); // カメラの角度
    // カメラの右・上・前の向き（ワールド座標）
    private Point3d migi = new Point3d();
    private Point3d ue = new Point3d();
    private Point3d mae = new Point3d();
    private int     width, height;
    private double  shouten;                    // 焦点距離（ピクセル）

    public Camera(int width, int height, double fov) {
        this.width = width;
        this.height = height;
        shouten = (width / 2) / Math.tan(fov / 2);
        init();
    }

    public void init() {
        setPos(0, 0, 0);
        setAngle(0, 0, 0);
    }

    public void setPos(double x, double y, double z) {
        wcsPos.set(x, y, z);
    }

    public void setAngle(double ax, double ay, double az) {
        wcsAngle.set(ax, ay, az);
        double cx = Math.cos(ax), sx = Math.sin(ax);
        double cy = Math.cos(ay), sy = Math.sin(ay);
        // 真下向き (前 (0,0,-1), 上 (0,-1,0), 右 (-1,0,0)) を x で起こし、前の軸で y だけ傾ける
        migi.set(-cy, -sy * cx, sy * sx);
        ue.set(sy, -cy * cx, cy * sx);
        mae.set(0, -sx, -cx);
        // z 軸まわりに方位 az だけ回す
        rotZ(migi, az);
        rotZ(ue, az);
        rotZ(mae, az);
    }

    // z 軸まわりの回転
    public static void rotZ(Point3d p, double a) {
        double c = Math.cos(a), s = Math.sin(a);
        p.set(p.x * c - p.y * s, p.x * s + p.y * c, p.z);
    }

    public Point3d getPos() {
        return wcsPos;
    }

    public Angle3d getAngle() {
        return wcsAngle;
    }

    // ワールド座標 w をカメラ座標（右, 上, 奥行き）にする
    public void toCamera(Point3d w, Point3d c) {
        double dx = w.x - wcsPos.x, dy = w.y - wcsPos.y, dz = w.z - wcsPos.z;
        c.set(dx * migi.x + dy * migi.y + dz * migi.z,
              dx * ue.x + dy * ue.y + dz * ue.z,
              dx * mae.x + dy * mae.y + dz * mae.z);
    }

    // カメラ座標から画面座標（奥行き > 0 のとき）
    public int screenX(Point3d c) {
        return (int)Math.round(width / 2 + shouten * c.x / c.z);
    }

    public int screenY(Point3d c) {
        return (int)Math.round(height / 2 - shouten * c.y / c.z);
    }

    // カメラの座標系で動かす (右, 上, 前)
    protected void moveLocal(double dx, double dy, double dz) {
        wcsPos.add(migi.x * dx + ue.x * dy + mae.x * dz,
                   migi.y * dx + ue.y * dy + mae.y * dz,
                   migi.z * dx + ue.z * dy + mae.z * dz);
    }
}
