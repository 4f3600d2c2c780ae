/*
 * Holds up to ten cars and draws them far to near each frame, so nearer cars are drawn over
 * farther ones. addItem ignores cars beyond ten, and initItems empties the list by resetting the
 * count.
 */
import java.awt.Graphics;

// 3D オブジェクト（車）のマネージャ: 遠くの車から描く
public class D3SManager {
    private static final int SUU_MAX = 10;      // 管理する総数
    private Car[] item = new Car[SUU_MAX];      // 管理するアイテム
    private int count;                          // 実際の総数

    public D3SManager() {
        initItems();
    }

    public void initItems() {
        count = 0;
    }

    public void addItem(Car car) {
        if (count < SUU_MAX) {
            item[count++] = car;
        }
    }

    public void paint(Graphics g, Camera camera) {
        Car[] jun = new Car[count];
        double[] kyori = new double[count];
        // カメラからの距離で遠い順に並べる（挿入ソート）
        for (int i = 0; i < count; ++i) {
            Point3d d = new Point3d(item[i].getPos());
            d.sub(camera.wcsPos);
            int j = i;
            // Insertion keeps kyori in descending order: each new car moves left past every closer
            // car, so index 0 is the farthest and is painted first.
            for (; j > 0 && kyori[j - 1] < d.size2(); --j) {
                jun[j] = jun[j - 1];
                kyori[j] = kyori[j - 1];
            }
            jun[j] = item[i];
            kyori[j] = d.size2();
        }
        for (int i = 0; i < count; ++i) {
            jun[i].paint(g, camera);
        }
    }
}
