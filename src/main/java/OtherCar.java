/*
 * Computer-driven car that steers by looking ahead. Each update first drives with the flags left
 * by the previous call. It then projects a point KYORI_YOSOKU*mySpeed ahead along mvAngle. If that
 * point lies off the course, the car steers right or left depending on course1.angleCrossLeft.
 * When the crossing angle passes a limit, acceleration stops and a five-update countdown begins;
 * while drift is true during that countdown, the old flags are kept. setMaxHandle retunes the
 * look-ahead and the limits from the maximum steering angle.
 */
import java.applet.Applet;

public class OtherCar extends Car {

    private Point3d wpos = new Point3d();	//未来点

    // 何個先の未来点を見に行くか steerが0のときの値 速度で変化させる
    private int KYORI_YOSOKU=20;

    // 　ハンドルの上限の時の値をおく 傾きによって値が変わる
    private static final double BASE_HANDLE=10.0/180.0*Math.PI;
    private double LIMIT_DRIFT_L=2.2;
    private double LIMIT_DRIFT_R=Math.PI-LIMIT_DRIFT_L;

    // 傾くたびに走るズレ処理の回数
    private int cntDrift=0;
    private static final int MAX_CNT_DRIFT=5;

    private boolean flgLeft,flgRight,flgAxcel,flgBreak;

    //コンストラクタ
    public OtherCar( Tamentai tt, Applet parent ) {
        super( tt, parent);
    }

    //racecourseの場所が決まってから呼んで下さい。
    public void init(int no) {
		super.init(no);
		cntDrift=0;
		flgLeft=false;
		flgRight=false;
		flgAxcel=false;
		flgBreak=false;
	}

    /*******************************************
                 計算系
    *******************************************/

    public void update() {
        // The flags computed below take effect only on the next call.
        super.update(flgLeft,flgRight,flgAxcel,flgBreak);

        // 基本的に　未来を見てそこに曲がりを発見する線はそのままにする

        // とりあえず未来点を見る
        Point3d move=getMove2(mvAngle,KYORI_YOSOKU*mySpeed);

        //カウンターのキャンセル処理
        if (cntDrift>0) {
            // While drift is true, the method returns here, so the flags from the drift decision
            // stay in force until the count runs out.
            cntDrift--;
            //ズラシ処理が終わるまで、上記以外の処理をしない
            if (drift) return;
        }
        wpos.set(pos);
        wpos.add(move);

        int psNo=main.course1.getNoOfPos3(noOfCourse,wpos.x,wpos.y);          // 未来点を線に乗せてハンドル処理
        double angleT;
        flgLeft=false;
        flgRight=false;

        // Accelerates unless finished. Braking is never set.
        flgAxcel=!getFinished();
        flgBreak=false;
        // ハンドルで道幅内に復活の処理
        if (psNo<0) {        // 未来点が道幅に収まらなかったとき
            //「－」だったときの角度の取得　未来点とposの角
            angleT=main.course1.getAngleCross(noOfCourse,pos.x,pos.y,wpos.x,wpos.y);
            if (main.course1.angleCrossLeft) {
                flgRight=true;
                // For a left crossing, an angle below LIMIT_DRIFT_L counts as sharp. The right
                // side mirrors this with LIMIT_DRIFT_R, which equals π minus LIMIT_DRIFT_L.
                if (angleT<LIMIT_DRIFT_L) {
                    cntDrift=MAX_CNT_DRIFT;
                    flgAxcel=false;
                }
            } else {
                flgLeft=true;
                if (angleT>LIMIT_DRIFT_R) {
                    cntDrift=MAX_CNT_DRIFT;
                    flgAxcel=false;
                }
            }
        }
    }

    //置き換え　メソッド
        public void setMaxHandle(double ang) {
         super.setMaxHandle(ang);
        // A smaller maximum steering angle looks further ahead and widens the limits. With ang
        // equal to BASE_HANDLE (about 0.1745 rad), the look-ahead is 20 and LIMIT_DRIFT_L is 2.3.
        // With ang 0, they are 25 (20 + 5.236, truncated) and about 2.998.
        KYORI_YOSOKU=(int)(20+(BASE_HANDLE-ang)*30);
        LIMIT_DRIFT_L=2.3+(BASE_HANDLE-ang)*4.0;
        LIMIT_DRIFT_R=Math.PI-LIMIT_DRIFT_L;
        }

    /**
     * The empty override keeps computer cars silent.
     */
    protected void soundPlay(int no) {
        // 音の設定なし
    }

}
