// キーで動かせるカメラ: move と direct は update で反映する
public class MoveCamera extends Camera {
    /**
     * Move input is scaled by 0.05, so move(1, 0, 0) followed by update shifts the camera 0.05
     * along its right axis.
     */
    private static final double IDOU_BAI = 0.05;    // move の値 1 あたりの移動量
    private Point3d idou = new Point3d();           // 移動量（右, 上, 前）
    private Angle3d kaiten = new Angle3d();         // 回転量

    public MoveCamera(int width, int height, double fov) {
        super(width, height, fov);
    }

    public void move(double dx, double dy, double dz) {
        idou.add(dx, dy, dz);
    }

    public void direct(double dax, double day, double daz) {
        kaiten.add(dax, day, daz);
    }

    /**
     * Movement uses the camera axes from before this update's rotation; both accumulators are then
     * cleared, so each update applies only what was added since the last one.
     */
    public void update() {
        moveLocal(idou.x * IDOU_BAI, idou.y * IDOU_BAI, idou.z * IDOU_BAI);
        setAngle(wcsAngle.x + kaiten.x, wcsAngle.y + kaiten.y, wcsAngle.z + kaiten.z);
        idou.init();
        kaiten.init();
    }
}
