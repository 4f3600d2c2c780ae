/*
 * Draws a rectangular text button with Graphics and turns a stream of pointer positions and
 * button-down samples into single press events. update must be called once per frame before paint,
 * because paint reads the hover and previous-down state that update leaves behind. A press counts
 * only on the frame where down goes from false to true while the pointer is inside and the button
 * is active. init marks the button as already pressed, so a button held down at that moment does
 * not fire.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

// オフスクリーンに描くボタン: 押した瞬間に一度だけ反応する
public class Botan {
    private static final int YOHAKU = 6;        // 文字のまわりの余白
    private int x, y;                           // ボタンの中心
    private String label;
    private Font font;
    private FontMetrics fm;
    private Color colNormal, colOn, colOshi;    // 通常, ポインタが上, 押している
    private boolean activeFlg = true;
    private boolean oshita;                     // 前回押されていたか
    private boolean ue;                         // ポインタが上にあるか

    public Botan(int x, int y, String label, Font font, FontMetrics fm,
                 Color colNormal, Color colOn, Color colOshi) {
        this.x = x;
        this.y = y;
        this.label = label;
        this.font = font;
        this.fm = fm;
        this.colNormal = colNormal;
        this.colOn = colOn;
        this.colOshi = colOshi;
        init();
    }

    public void setString(String label) {
        this.label = label;
    }

    // 押したまま始まった押下は数えない
    public void init() {
        oshita = true;
        ue = false;
    }

    public void active() {
        activeFlg = true;
    }

    public void deactive() {
        activeFlg = false;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    private int haba() {
        return fm.stringWidth(label) + YOHAKU * 2;
    }

    private int takasa() {
        return fm.getHeight() + YOHAKU;
    }

    // ポインタと押下の状態を受け取り、押された瞬間だけ true
    public boolean update(int mx, int my, boolean down) {
        // Hit test against half the box size around the centre (x, y); e.g. a label 40 wide gives
        // haba 52, so |mx - x| up to 26 counts as inside.
        ue = Math.abs(mx - x) <= haba() / 2 && Math.abs(my - y) <= takasa() / 2;
        boolean osu = activeFlg && ue && down && !oshita;
        // Stored after the test so that the next frame sees this frame's state; a button held down
        // fires only on its first frame.
        oshita = down;
        return osu;
    }

    public void paint(Graphics g) {
        if (!activeFlg) {
            g.setColor(Color.gray);
        } else if (ue && oshita) {
            g.setColor(colOshi);
        } else if (ue) {
            g.setColor(colOn);
        } else {
            g.setColor(colNormal);
        }
        int w = haba(), h = takasa();
        g.drawRect(x - w / 2, y - h / 2, w, h);
        g.setFont(font);
        // The baseline is the top edge plus half the margin plus the ascent, which places the text
        // inside the box height.
        g.drawString(label, x - fm.stringWidth(label) / 2, y - h / 2 + YOHAKU / 2 + fm.getAscent());
    }
}
