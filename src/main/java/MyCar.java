/*
 * Player-controlled car. keyboardEvent stores the press or release state of keys in a 20-slot
 * boolean buffer, and update passes four of those slots to Car.update each frame. init must run
 * after the course position is set; it clears the buffer and records the current rank. paint adds
 * a 3x3 marker on top of Car's drawing, and a collision plays sound 1.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;

public class MyCar extends Car {
	private final static int SUU_KEY_BUF=20;
    private boolean[] keybuf = new boolean[SUU_KEY_BUF];
    private int svRank; // 現在の順位を記録

    public static final String MSG_GYAKUSOU = "WRONG WAY !";

    //コンストラクタ
    public MyCar( Tamentai tt, Applet parent ) {
        super( tt, parent );
        }

        // racecourseの場所が決まってから呼んで下さい。
        public void init( int number ) {
        super.init( number );
        clearKeybuf();
        svRank = getNowRank();
        }

        // キー入力の状態で車を動かす
        public void update() {
        // The slot order is left (3), right (1), accelerate (16) and brake (17), the same as
        // keyboardEvent writes them.
        super.update( keybuf[3], keybuf[1], keybuf[16], keybuf[17] );
                }

    // ２次元表示
    public void paint( Graphics g, Camera vmtc ) {
        super.paint( g, vmtc );
                if (visible) {
                  // The marker is red when getHande() is true and white otherwise.
                  if (getHande()) g.setColor(Color.red);
                  else    g.setColor( Race.col_white );
        // Halves the coordinates around the screen centre and negates y, so positive y points up.
        // For example, with width 400 and height 300, position (0,0) gives (199,150).
        g.drawRect( ((int)pos.x-1+Race.width)>>1, (-(int)pos.y+1+Race.height)>>1 ,3,3);
                }
    }

    // 車の衝突処理をする
    public boolean atariHanteiKyori(double ox ,double oy ,double re) {
        boolean badCar;
                badCar = super.atariHanteiKyori(ox,oy,re);
                if ( badCar ) {
            main.soundPlay(1);
        }
                return badCar;
        }

        /*******************************************
                ハンドル系
        *******************************************/

    public boolean getRight() { return keybuf[1]; }
        public boolean getLeft() { return keybuf[3]; }
        public boolean getAxel() { return keybuf[16]; }
        public boolean getBreak() { return keybuf[17]; }

    // キー入力
        protected void keyboardEvent(int i, boolean flg) {
                // flg is true on press and false on release. Comma or the left arrow, period or
                // the right arrow, space or X, and Z each set one slot; any other key is ignored.
                switch(i){
          case ',':
          case Event.LEFT:
                keybuf[3]=flg;break;
          case '.':
          case Event.RIGHT:
                keybuf[1]=flg;break;
          case ' ':
          case 'X':
          case 'x':
                keybuf[16]=flg;break;
          case 'Z':
          case 'z':
                keybuf[17]=flg;break;
                }
          }
    public void clearKeybuf() {
      // Resets all 20 slots, including the ones no key uses.
      for (int i=0;i<SUU_KEY_BUF;i++) keybuf[i]=false;
                }

}
