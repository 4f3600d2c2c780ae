/*
 * Simulates one car each frame. update takes the four control inputs, changes heading and speed,
 * and moves the position; kukan then finds the course segment under the car and updates the lap
 * count, rank and wrong-way state. The Race applet supplies course1, rank lookups and sound.
 * init(int) places the car on the grid and resets the lap data before a race, and addTime adds
 * time to the slot of the current lap.
 */
import java.applet.Applet;
import java.awt.Graphics;

// 車: 走り・コース上の位置・ラップと時間・順位
public class Car {
    private static final double TURN_BAI = 0.8;         // ハンドル 1 あたりの 1 フレームの回転
    private static final double DRIFT_SPEED = 0.8;      // 最高速度のこの割合を越えてハンドルを切るとドリフト
    private static final double DRIFT_OKURE = 0.3;      // ドリフト中、進む向きが車体の向きに近づく割合
    private static final double DRIFT_GENSOKU = 0.03;   // ドリフト中の減速
    private static final double BREAK = 0.15;           // ブレーキの減速
    private static final double KOROGARI = 0.02;        // アクセルを離したときの減速
    private static final double COURSE_GAI = 0.5;       // 道の外の最高速度の割合
    private static final double GRID_MAE = 6;           // スタートラインから先頭のグリッドまで
    private static final double GRID_KAN = 6;           // グリッドの前後の間隔
    private static final double GRID_YOKO = 4;          // グリッドの左右のずれ
    private static final int SUU_GRID_KUKAN = 4;        // グリッドを探す区間

    protected Race      main;
    protected Point3d   pos = new Point3d();
    protected boolean   visible = true;
    protected double    mvAngle;                // 進む向き
    protected double    mySpeed;                // 1 フレームの移動量
    protected boolean   drift;
    protected int       noOfCourse;             // 今いる区間
    public Angle3d      speAng = new Angle3d(); // 更新ごとの回転（デモ）

    private Tamentai    tam;
    private double      angZ;                   // 車体の向き
    private double      maxSpeed, axcel, maxHandle;
    private boolean     ugoku;                  // start されたか
    private boolean     hande;
    private double      handeBai = 1;
    private boolean     courseGai;              // 道の外か
    private boolean     maeAxcel;

    private int         totalNoOfCourse;        // レースで進んだ区間の数
    private int         suuLap;                 // 終わったラップの数
    private int[]       lapTime = new int[Race.SUU_TIME + 1];
    private boolean     finished;
    private boolean     rankKotei;              // ゴールした車の順位は変えない
    private int         nowRank;
    private Car         atariCar;               // 最後に当たった車
    private boolean     gyakusou;               // 逆走中か
    private int         gyakusouEvent;          // 1: 逆走を始めた, 2: 逆走をやめた

    public Car(Tamentai tt, Applet applet) {
        tam = tt;
        main = (Race)applet;
    }

    public void setParam(CarStatus status) {
        tam = status.getTamentai();
        maxSpeed = status.getMaxSpeed();
        axcel = status.getAxcel();
        setMaxHandle(status.getMaxHandle());
    }

    public void setMaxHandle(double ang) {
        maxHandle = ang;
    }

    // 原点に止める（タイトルのデモ）
    public void init() {
        pos.init();
        angZ = mvAngle = 0;
        mySpeed = 0;
        ugoku = false;
    }

    // グリッド no（0 が先頭）に、コースの向きに止める
    public void init(int no) {
        Course c = main.course1;
        int last = c.getSuu() - 1;
        angZ = mvAngle = c.getAngle(last);
        c.getPosStart(pos);
        // Grid slots lie behind the start point along the course direction: slot 0 is 6 back, slot
        // 1 is 12 back, slot 2 is 18 back.
        pos.sub(getMove2(angZ, GRID_MAE + no * GRID_KAN));
        // Angle + PI/2 points to the car's left under getMove2's convention, so even slots shift 4
        // left and odd slots shift 4 right, giving a staggered grid.
        pos.add(getMove2(angZ + Math.PI / 2, no % 2 == 0 ? GRID_YOKO : -GRID_YOKO));
        // The search starts a few segments before the last one because grid slots sit behind the
        // start line, near the end of the lap.
        noOfCourse = c.getNoOfPos3(last - SUU_GRID_KUKAN, pos.x, pos.y);
        // Subtracting suu makes the count negative before the line: with suu 20 and segment 17 it
        // is -3, reaching segment 0 gives 0, and one full lap later it gives 20.
        totalNoOfCourse = noOfCourse - c.getSuu();
        mySpeed = 0;
        drift = courseGai = maeAxcel = false;
        suuLap = 0;
        lapTime = new int[Race.SUU_TIME + 1];
        finished = rankKotei = false;
        nowRank = no + 1;
        atariCar = null;
        gyakusou = false;
        gyakusouEvent = 0;
        ugoku = false;
    }

    public void start() {
        ugoku = true;
    }

    // デモ: speAng だけ回る
    public void update() {
        if (ugoku) {
            angZ += speAng.z;
        }
    }

    public void update(boolean left, boolean right, boolean axcelOn, boolean breakOn) {
        rankKotei = finished;
        // ハンドル（左が反時計回り）
        double handle = left ? maxHandle : right ? -maxHandle : 0;
        // Turning scales with speed up to speed 2, so a stopped car does not turn and a car at
        // speed 1 turns at half rate.
        angZ += handle * TURN_BAI * Math.min(1, mySpeed / 2);

        // 速度
        double top = maxSpeed * handeBai * (courseGai ? COURSE_GAI : 1);
        if (breakOn) {
            mySpeed -= BREAK;
        } else if (axcelOn && mySpeed < top) {
            mySpeed = Math.min(top, mySpeed + axcel);
            if (mySpeed >= top) {
                soundPlay(3);
            }
        } else if (!axcelOn) {
            mySpeed -= KOROGARI;
        }
        if (axcelOn && !maeAxcel) {
            soundPlay(2);
        }
        maeAxcel = axcelOn;
        // When speed is above top, for example after top drops on leaving the road, it sheds 10%
        // of the excess each frame instead of dropping at once.
        if (mySpeed > top) {
            mySpeed -= (mySpeed - top) * 0.1;
        }

        // ドリフト: 進む向きが遅れて車体の向きについていく
        boolean d = handle != 0 && mySpeed > maxSpeed * DRIFT_SPEED;
        // Sound 0 plays only on the frame a drift begins.
        if (d && !drift) {
            soundPlay(0);
        }
        drift = d;
        if (drift) {
            mySpeed -= DRIFT_GENSOKU;
            // The travel direction lags the body: each frame it closes 30% of the gap, e.g. a gap
            // of 0.1 rad becomes 0.07.
            mvAngle += (angZ - mvAngle) * DRIFT_OKURE;
        } else {
            mvAngle = angZ;
        }
        // Clamping at zero stops braking and drift loss from reversing the car.
        mySpeed = Math.max(0, mySpeed);
        pos.add(getMove2(mvAngle, mySpeed));
        kukan();
    }

    // コース上の区間を追い、ラップ・順位・逆走を調べる
    private void kukan() {
        Course c = main.course1;
        int suu = c.getSuu();
        // The search starts one segment behind the current one, so a car that slips back across a
        // boundary is still found.
        int no = c.getNoOfPos3(noOfCourse - 1, pos.x, pos.y);
        // A result of -1 means off the road, which lowers top speed to half on the next update.
        courseGai = no < 0;
        if (no >= 0 && no != noOfCourse) {
            // Wraps the change into about -suu/2..suu/2: with suu 20, moving from 19 to 0 gives sa
            // 1, and moving from 0 to 19 gives 19, which becomes -1.
            int sa = ((no - noOfCourse) % suu + suu) % suu;
            totalNoOfCourse += sa > suu / 2 ? sa - suu : sa;
            noOfCourse = no;
            if (!finished) {
                nowRank = main.getNowRank(this, totalNoOfCourse, nowRank);
                // floorDiv keeps negative totals on negative lap numbers, so a lap counts only
                // when the total reaches the next multiple of suu.
                if (Math.floorDiv(totalNoOfCourse, suu) > suuLap) {
                    suuLap++;
                    // After SUU_TIME laps the rank, lap count and lap time stop changing.
                    finished = suuLap >= Race.SUU_TIME;
                }
            }
        }
        // The car counts as going the wrong way when its body heading differs from the segment
        // direction by more than 90 degrees.
        boolean g = Math.cos(angZ - c.getAngle(noOfCourse)) < 0;
        if (g != gyakusou) {
            // An event is recorded only when the state changes; getGyakusou reads it and then
            // clears it.
            gyakusouEvent = g ? 1 : 2;
        }
        gyakusou = g;
    }

    // 向き angle に長さ length の移動量
    public Point3d getMove2(double angle, double length) {
        // Angle 0 moves toward -y and PI/2 moves toward +x, the same heading convention that
        // Course.getAngle uses.
        return new Point3d(Math.sin(angle) * length, -Math.cos(angle) * length, 0);
    }

    // 1: 逆走を始めた, 2: 逆走をやめた, 0: 変化なし（一度だけ返す）
    public int getGyakusou() {
        int ret = gyakusouEvent;
        gyakusouEvent = 0;
        return ret;
    }

    // 走っているラップに時間（1/100 秒）を足す
    public void addTime(int t) {
        if (!finished) {
            // lapTime has SUU_TIME + 1 slots, so suuLap, which reaches SUU_TIME at the finish,
            // stays a valid index for getTime.
            lapTime[suuLap] += t;
        }
    }

    public int getTime() {
        return lapTime[suuLap];
    }

    public int getSuuLap() {
        return suuLap;
    }

    // i = 0: 走っているラップ（終わったら最後のラップ）, 1: その前
    public String getStrLapTime(int i) {
        // After the finish suuLap points one past the last lap driven, so the index steps back by
        // one.
        int no = (finished ? suuLap - 1 : suuLap) - i;
        return no < 0 ? "" : Race.getStrTime(lapTime[no]);
    }

    public int getTotalNoOfCourse() {
        return totalNoOfCourse;
    }

    public boolean atariHanteiKyori(double ox, double oy, double re) {
        double dx = pos.x - ox, dy = pos.y - oy;
        // Comparing squared distances avoids a square root.
        return dx * dx + dy * dy < re * re;
    }

    public Car getAtariCar() {
        return atariCar;
    }

    public void setAtariCar(Car car) {
        atariCar = car;
    }

    public void clearFlgAtari() {
        atariCar = null;
    }

    public Point3d getPos() {
        return pos;
    }

    public double getPosX() {
        return pos.x;
    }

    public double getPosY() {
        return pos.y;
    }

    public double getAngZ() {
        return angZ;
    }

    public double getSpeed() {
        return mySpeed;
    }

    public void setSpeed(double speed) {
        mySpeed = speed;
    }

    public int getNoOfCourse() {
        return noOfCourse;
    }

    public int getNowRank() {
        return nowRank;
    }

    public void setNowRank(int rank) {
        // rankKotei copies finished at the start of each update, so the rank can still change in
        // the frame the car finishes and is frozen from the next update on.
        if (!rankKotei) {
            nowRank = rank;
        }
    }

    public boolean getFinished() {
        return finished;
    }

    public void setFinished(boolean f) {
        finished = f;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean v) {
        visible = v;
    }

    public boolean getHande() {
        return hande;
    }

    // f: 最高速度の倍率
    public void setHande(boolean h, double f) {
        hande = h;
        // Turning the flag off resets the speed multiplier to 1.
        handeBai = h ? f : 1;
    }

    protected void soundPlay(int no) {
        main.soundPlay(no);
    }

    public void paint(Graphics g, Camera camera) {
        if (visible) {
            // A far limit of Double.MAX_VALUE means no face of the car is skipped for distance.
            tam.paint(g, camera, pos, angZ, Double.MAX_VALUE);
        }
    }
}
