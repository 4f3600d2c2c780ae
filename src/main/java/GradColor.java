/*
 * Precomputes a 256-entry color table and maps a brightness value to an entry, clamping values
 * outside 0..255. One constructor blends between two colors. The other ramps the flagged channels
 * from kuro to 255 and the others from 0 to shiro through setCols.
 */
import java.awt.Color;

// グラデーションカラー: 0〜255 の値から色を得る
public class GradColor {
    private static final int SUU_COL = 256;
    private Color[] col = new Color[SUU_COL];
    private boolean r, g, b;

    // 色相 (r, g, b) の暗から明へのグラデーション
    public GradColor(boolean r, boolean g, boolean b) {
        this.r = r;
        this.g = g;
        this.b = b;
        setCols(0, 0);
    }

    // c1 から c2 へのグラデーション
    public GradColor(Color c1, Color c2) {
        for (int i = 0; i < SUU_COL; ++i) {
            col[i] = new Color(mix(c1.getRed(), c2.getRed(), i),
                               mix(c1.getGreen(), c2.getGreen(), i),
                               mix(c1.getBlue(), c2.getBlue(), i));
        }
    }

    // 輝度セット: kuro は色相の成分の最低値, shiro は他の成分の最高値
    public void setCols(int kuro, int shiro) {
        for (int i = 0; i < SUU_COL; ++i) {
            int on = mix(kuro, 255, i);
            int off = mix(0, shiro, i);
            col[i] = new Color(r ? on : off, g ? on : off, b ? on : off);
        }
    }

    private static int mix(int a, int b, int v) {
        // Integer linear blend: v 0 gives a and v 255 gives b; from 0 to 255, v 128 gives 128.
        return a + (b - a) * v / (SUU_COL - 1);
    }

    public Color getColor(int v) {
        return col[Math.max(0, Math.min(SUU_COL - 1, v))];
    }
}
