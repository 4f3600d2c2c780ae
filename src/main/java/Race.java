/*
 * Runs a 3D car race as an applet. init reads page parameters, builds fonts, colors and an
 * off-screen image, reads polygon bodies from tamentai.txt and course data from course.dat, and
 * creates the cars plus the title, ending and score screens. run then drives a fixed-rate loop on
 * its own thread: each frame reads the key flags set by the AWT event handlers, advances the
 * current mode and requests a repaint, which draws into the off-screen image and copies it to the
 * window. The mode field sequences play: title, a stage start with a camera fly-in, racing with a
 * countdown and a finish delay, the stage result, and optional score entry, then the next stage or
 * the title again. Messages, key flags, the mouse position and scores are plain fields shared by
 * the event handlers, the loop thread and the paint path.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

public class Race extends Applet implements Runnable {
    /**
     * Loop thread created by start and cleared by stop; while it is non-null, start won't create a
     * second loop.
     */
    Thread           animation = null;

    // Work for double-buffering
    Graphics    offscreen;    // オフスクリーン描画領域
    /**
     * Back buffer created once in init from the applet bounds; paint copies it to the screen every
     * frame, and it keeps that size even if the applet is resized later.
     */
    Image       offImage;     // オフスクリーン描画イメージ
    // Double-buffering parameters
    static int  width, height;
    /**
     * Milliseconds per frame, from the wait parameter or 50. It also fixes speedBai and timeAdd in
     * init, so it must be at least 10 for timeAdd to be nonzero, because the countdown divides by
     * timeAdd.
     */
    long WAIT_TIME;        // アニメーションの待ち時間

    //
    // Skip Graphics Paint
    //
    boolean         paintSkip = false;
    /**
     * Flips between 1 and 0 each frame while paintSkip is on; repaint is requested only on the 0
     * frames, which halves the drawing rate.
     */
    int             cntPaintSkip;

    public int      lang;       // LANGUAGE
    /**
     * True only when the debug parameter is exactly "1". It keeps the chosen stageNo in startGame,
     * enables the digit and a/b keys, and makes run skip sound loading.
     */
    public boolean  debug;      // DEBUG MODE

    // -----------------------------------------------------------------------
    //
    // ゲームモード
    //
    // -----------------------------------------------------------------------
    static final int MODE_TITLE       = 0;
    static final int MODE_GAME        = 5;
    static final int MODE_ENDING      = 9;

    /**
     * MODE_READY is -1 so that run can spot the very first start with mode < 0; the stage modes
     * sit two either side of MODE_GAME, giving the values -1, 0, 3, 5, 7 and 9.
     */
    static final int MODE_READY       = MODE_TITLE - 1;
    static final int MODE_STAGE_START = MODE_GAME - 2;
    static final int MODE_STAGE_END   = MODE_GAME + 2;

    /**
     * Written by both the loop thread and the key handler; keyDown and keyUp ignore keys only
     * while it equals MODE_ENDING.
     */
    int             mode = MODE_READY;

    // -----------------------------------------------------------------------
    //
    // Stage
    //
    // -----------------------------------------------------------------------
    private static final int MAX_CNT_STAGE = 20;
    /**
     * Frames left in the stage-start camera fly-in. startStage sets it to 40, and run counts it
     * down and switches to MODE_GAME once it drops below zero.
     */
    private int     cntStage;           // Time remaining on Stage
                                        // 残り時間

    boolean         loadedSound = false;
    /**
     * Set in init right after readPolygon; paint shows loading text until both this flag and
     * loadedSound are true.
     */
    boolean         loadedPolygon = false;

    // Font
    static FontMetrics  smallFm, mediumFm, bigFm, messageFm, titleFm, lankingFm;
    /**
     * Fonts and the metrics measured from them in init fix every text position this class computes
     * from string widths, such as the speed, the time panel and centered messages.
     */
    static Font         smallFont = new Font("TimesRoman", Font.BOLD, 16);
    static Font         mediumFont = new Font("TimesRoman", Font.BOLD, 24);
    static Font         bigFont = new Font("TimesRoman", Font.BOLD, 32);
    static Font         messageFont = new Font("Helvetica", Font.BOLD, 32);
    static Font         titleFont = new Font("TimesRoman", Font.BOLD | Font.ITALIC, 50);
    static Font         lankingFont = new Font("Times New Roman", Font.ITALIC, 20);

    // Color
    static Color    col_cyan, col_yellow, col_pink;
    static Color    col_white, col_lightGray, col_black;
    static Color    col_red, col_magenta, col_orange;
    static Color    col_green, col_darkGreen, col_darkGray, col_gray, col_blue;

    // Gordaud Color
    // 初期グラデーションカラー3色セット
    static GradColor[]   gcol = new GradColor[8];

    /**
     * Green-to-white gradient built in init; paintStatus takes one color from it per bar, using a
     * value that rises by 20 for each bar.
     */
    private static GradColor    gcolStatus;

    // -----------------------------------------------------------------------
    //
    // 3D Object
    //
    // -----------------------------------------------------------------------

    // Sound
    boolean         soundOn = false;
    /**
     * The clips stay null when run skips loading in debug mode; soundPlay and soundStop check each
     * clip for null before using it.
     */
    AudioClip       soundDori = null;
    AudioClip       soundBaku = null;
    AudioClip       soundEngin1 = null;
    AudioClip       soundEngin2 = null;

    // 3D オブジェクト
    MoveCamera      camera;

    /**
     * Number of rival cars; it is also the column index of the course number in each carOfStage
     * row.
     */
    private static final int SUU_OTHER_CAR = 4;

    // 自分を操作している自車
    MyCar           myCar;
    // 相手の車
    OtherCar[]      otherCar = new OtherCar[SUU_OTHER_CAR];
    // 他の車のポリゴン
    private static final int SUU_TAM_CAR = 4;
    /**
     * Filled by readPolygon. myCar, otherCar[0] and demoCar are all constructed with tamCar[0],
     * and otherCar[i] with tamCar[i].
     */
    TotsuTamentai[]         tamCar = new TotsuTamentai[SUU_TAM_CAR];

    private int       winner;           // 1着の車No
    /**
     * Car shown on the title screen; selectCar reloads its status and restarts it whenever the
     * selection is applied.
     */
    private Car       demoCar;          // タイトル用のデモ車

    // ステータス項目の数
    private static final int SUU_STATUS = 4;
    // 車のステータス
    private CarStatus[]   status = new CarStatus[SUU_STATUS];
    // 3Dとかのマネージャ
    private D3SManager    msMan = new D3SManager();   // 3Dオブジェクト全て
    /**
     * Holds only the cars, in the order startStage adds them: myCar first, then the rivals. That
     * order is why target index 0 in setTarget is the player.
     */
    private CarManager    carMan = new CarManager();  // 車オブジェクトのみ
    // 背景のオブジェクト数
    private static final int SUU_HAIKEI = 2;
    TotsuTamentai         tamGoal;                    // ゴール
    TotsuTamentai         tamKanban1;                 // 看板
    /**
     * Background bodies read after the goal in readPolygon; SUU_HAIKEI sets how many are read from
     * the stream.
     */
    TotsuTamentai[]       tamHaikei = new TotsuTamentai[SUU_HAIKEI];
    Course          course1;
    
    CourseData      cd;                         // コースデータ
    /**
     * Index into the course data. startStage sets it from carOfStage, and selectCourse keeps it
     * between 0 and the course count minus one for steps of ±1.
     */
    int             courseNo;                   // コースNo

    /**
     * Row of carOfStage used for the current stage; it must be 0 to 3 when startStage reads it.
     */
    private int     stageNo;                    // ステージNo
    /**
     * Index into status, 0 to 3. It starts at 2 in init and changes only through selectCar.
     */
    private int     carNo;                      // 車No

    // Title
    Title           title;

    // Ending
    Ending          ending;

    // Score List
    ScoreList       sl;

    //
    // Game State
    //
    boolean         pause = false;

    // GO! Message on Start
    int             cntDown;
    /**
     * Frames since the last countdown step; startStage sets it very high so that the first game
     * frame steps at once.
     */
    int             cntDownWk;
    /**
     * -1 while racing. It is set to 200 / timeAdd frames when the player finishes (40 at the
     * default 50 ms), and endStage runs when it counts down to 0.
     */
    int             cntFinish;
    /**
     * Indexed by cntDown + 1: cntDown values 3, 2, 1, 0 and -1 show < 3 >, < 2 >, < 1 >, GO! and
     * then the empty string.
     */
    String[] strCountDown = {"","GO!"," < 1 > "," < 2 > "," < 3 > "};
    String   STR_PAUSE    = " PAUSE ";

    String   MSG_FINISH  = "FINISH!";
    String   MSG_WIN     = "YOU WIN!";
    String   MSG_LOSE    = "YOU LOSE";
    /**
     * Finish text that paintTime re-applies on every frame after the finish; run sets it to the
     * rank string, and debug key b sets it to DEBUG.
     */
    private String  msgFinish;
    private Color   colFinish;
    // Sound Message or SKIP
    static final String   STR_SOUNDON   = "Sound:on  ";
    static final String   STR_SOUNDOFF  = "Sound:off ";
    static final String   STR_SKIPON    = " sKip:on";
    static final String   STR_SKIPOFF   = " sKip:off";

    // わき上がってくるメッセージ
    String          strRank = "";   // 順位の文字
    /**
     * Computed by setPaintRank. The rank, points and total lines are centered horizontally on rows
     * 4, 5 and 6 of the time font height.
     */
    int             rankX, rankY;   // 順位の座標
    String          msgStr;         // メッセージ文字列
    Color           msgCol;         // メッセージColor
    Font            msgFont;        // メッセージFont
    int             msgX, msgY;     // メッセージ座標

    /**
     * Displayed speed; it is recomputed only while cars move after the countdown, and paintSpeed
     * shows its integer part as three digits.
     */
    double          speed;          // 速度
    /**
     * Scales myCar.getSpeed() into the km/h figure as (1000 / WAIT_TIME) * 1.8, with the division
     * done on longs: 50 ms gives 20 * 1.8 = 36, and 30 ms gives 33 * 1.8 = 59.4.
     */
    double          speedBai;       // 速度倍率
    String          strSpeed;       // 速度文字
    static final String strKmParH     = " km/h ";
    /**
     * Width of "000" in the big font, which reserves room for three speed digits to the left of
     * the km/h label.
     */
    int             lenStrSpeed;    // 速度文字長さ
    int             lenStrKmParH;   // "km/h"文字長さ

    /**
     * Game-clock step per frame, set in init to WAIT_TIME / 10; that is the frame time in
     * hundredths of a second, the unit getStrTime formats, so 50 ms gives 5.
     */
    int             timeAdd;
    /**
     * 59999 formats as 9'59"99. It also marks a course with no best record and is the default
     * minimum score when the score parameter is absent.
     */
    static final int LIMIT_TIME = 59999;
    String  strTime;                // ゲームの時間の文字
    int     lenStrTime;             // ゲームの時間の文字長さ
    int     heightStrTime;          // ゲームの時間のフォントの高さ
    int     lenStrLap;              // Lap文字の文字長さ
    /**
     * One entry per course, all LIMIT_TIME after init; setStrBest formats the entry at courseNo.
     */
    int[]   bestRecord;             // コースごとのベストレコード
    String  strBest;                // コースのベストレコード
    String  strBestPoint;           // Best Point
    static final String STR_BEST = "Your best record: ";
    static final String STR_BEST_POINT = "Your best points: ";
    int     lenStrBest;
    int     lenStrBestPoint;

    public static final int SUU_TIME = 2;
    // 相手の車ごとのハンデの増分
    private static final double HANDE_ZOUBUN = 0.03;

    /**
     * Runs once before start. The order of the steps matters: the cars and CarStatus objects need
     * tamCar from readPolygon, readPolygon and Course need the filled gcol array, and bestRecord
     * needs the course data.
     */
    public void init() {

        // ロード中ステータスを表示
        showStatus("NOW LOADING ...");

        // ゲームモード
        mode = MODE_READY;
        // オーディオ
        soundBaku = null;
        soundDori = null;
        soundEngin1 = null;
        soundEngin2 = null;

        //
        // HTMLのPARAMタグを解析
        //

        // アニメーション速度
        String wk = getParameter("wait");
        // Integer.valueOf throws both on a missing parameter (null) and on non-numeric text, so
        // each catch supplies that parameter's default.
        try {
            WAIT_TIME = Integer.valueOf(wk).intValue();
        } catch(Exception e) {
            WAIT_TIME = 50;
        }
        // スコア
        wk = getParameter("score");
        // Copied into ending.MIN_SCORE. Without a score parameter it is LIMIT_TIME, and endStage
        // offers score entry only when totalPoint exceeds it.
        int min_score;
        try {
            min_score = Integer.valueOf(wk).intValue();
        } catch(Exception e) {
            min_score = LIMIT_TIME;
        }
        // 言語
        wk = getParameter("lang");
        try {
            lang = Integer.valueOf(wk).intValue();
        } catch(Exception e) {
            lang = 0;
        }
        // DEBUG MODEの設定
        wk = getParameter("debug");
        if (wk != null && wk.equals("1")) {
            debug = true;
        } else {
            debug = false;
        }
        // ステージ
        wk = getParameter("stage");
        try {
            // Starting stage; startGame resets it to 0 unless debug is on, so this parameter only
            // takes effect in debug mode.
            stageNo = Integer.valueOf(wk).intValue();
        } catch(Exception e) {
            stageNo = 0;
        }
        // for Double-buffering バッファ作成
        width = bounds().width;
        // The bounds are read once. The size goes into the static width and height used by the
        // layout code and by the back buffer created below.
        height = bounds().height;

        // 物体色
        col_cyan = new Color(0,255,255);
        col_yellow = new Color(255,255,0);
        col_pink = new Color(255,156,156);
        col_white = new Color(255,255,255);
        col_lightGray = new Color(192,192,192);
        col_black = new Color(0,0,0);
        col_red = new Color(255,0,0);
        col_magenta = new Color(255,0,255);
        col_orange = new Color(255,198,0);
        col_green = new Color(0,255,0);
        col_darkGreen = new Color(0,128,0);
        col_darkGray = new Color(66,66,66);
        col_gray = new Color(115,115,115);
        col_blue = new Color(0,0,255);

        // 初期グラデーションカラー3色セット
        gcol[0] = new GradColor(true,true,true);
        // gcol must be filled before readPolygon and new Course further down, because both receive
        // this array.
        gcol[1] = new GradColor(true,false,false);
        gcol[2] = new GradColor(false,true,false);
        gcol[3] = new GradColor(false,false,true);
        gcol[4] = new GradColor(true,true,false);
        gcol[5] = new GradColor(false,true,true);
        gcol[6] = new GradColor(true,false,true);
        gcol[7] = new GradColor(true,true,true);

        // 輝度セット
        gcol[0].setCols(75,75);
        gcol[1].setCols(75,75);
        gcol[2].setCols(75,75);
        gcol[3].setCols(75,75);
        gcol[4].setCols(75,75);
        gcol[5].setCols(75,75);
        gcol[6].setCols(75,75);

        // Status - Gordaud Color
        gcolStatus = new GradColor(Color.green, Color.white);

        // バッファ用イメージを作成し、そのグラフィックスを取得
        offImage = createImage(width,height);
        offscreen = offImage.getGraphics();

        //
        // フォント・メトリクスを取得
        //
        smallFm = getFontMetrics(smallFont);
        mediumFm = getFontMetrics(mediumFont);
        bigFm = getFontMetrics(bigFont);
        messageFm = getFontMetrics(messageFont);
        titleFm = getFontMetrics(titleFont);
        lankingFm = getFontMetrics(lankingFont);

        //
        // マルチメディアをロードせずに
        // 処理を先に進める
        //
        if (!loadedPolygon) {
            // Only the polygon data is read here, and sounds are loaded later in run; the flag
            // keeps a repeated init from reading the file a second time.
            readPolygon();
            loadedPolygon = true;
            InitSprite();
        }

        //
        // 定数をセットする
        //

        // スピードの倍率
        speedBai = (1000 / WAIT_TIME ) * 1.8;

        // スピード文字の開始位置と文字の長さを求める
        lenStrSpeed = bigFm.stringWidth("000");
        lenStrKmParH = smallFm.stringWidth(strKmParH);

        // ゲーム内時間の増分値
        timeAdd = (int)WAIT_TIME / 10;

        // 経過時間・ラップタイムの開始位置を求める
        lenStrTime = mediumFm.stringWidth("0'00\"00 ");
        // Row height of the time panel; the lap rows and the rank, points and total lines are
        // placed at multiples of it.
        heightStrTime = mediumFm.getHeight();
        lenStrLap = smallFm.stringWidth("lap0: ");
        lenStrBest = smallFm.stringWidth(STR_BEST);
        lenStrBestPoint = smallFm.stringWidth(STR_BEST_POINT);

        // Status BAR Pos
        statusX = width >> 1;
        // The status bars start at the screen center, and the handling row sits statusH lower,
        // which is twice the small font height.
        statusY = height >> 1;
        statusH = smallFm.getHeight() << 1;

        // Best Point すべて０に初期化
        for (int i = 0; i < SUU_STATUS; ++i) {
            highPoint[i] = 0;
        }

        //
        // 3D オブジェクトを作成
        //

        // カメラの位置と向き
        camera = new MoveCamera(width, height, Math.PI/4);

        // 車を作成する
        myCar = new MyCar(tamCar[0], this);
        // Each rival uses the body with its own index. The same OtherCar objects are reset by
        // startStage for every stage rather than being built again.
        for (int i = 0; i < SUU_OTHER_CAR; ++i) {
            otherCar[i] = new OtherCar(tamCar[i], this);
        }

        // タイトル用デモ車作成
        demoCar = new Car(tamCar[0], this);

        // 車の性能を作成
        for (int i = 0; i < SUU_STATUS; ++i) {
            // One CarStatus per selectable car; carNo and the carOfStage entries index this array.
            status[i] = new CarStatus(i, tamCar);
        }

        // コースのデータを読み込む
        try (InputStream istream = (new URL(getCodeBase(), "course.dat")).openStream()) {
                // If course.dat can't be opened or parsed, the exception is printed and the course
                // data stays unset.
                cd = new CourseData(istream);
        } catch (Exception e) {
                e.printStackTrace();
        }

        // ベストラップを確保する
        bestRecord = new int[cd.getSuuCourse()];
        for (int i = 0; i < bestRecord.length; ++i) {
            // setStrBest shows dashes until a faster time is stored.
            bestRecord[i] = LIMIT_TIME;
        }

        // コースを作成する
        course1 = new Course(gcol, this);

        // 初めの車を設定
        carNo = 2;

        // タイトルを作成
        title = new Title(this);

        // エンディングを作成
        ending = new Ending(this);
        // Threshold the ending screen uses for score entry; endStage compares totalPoint against
        // it.
        ending.MIN_SCORE = min_score;

        // スコアリストを作成
        sl = new ScoreList(this);

        // デバッグ情報を初期化
        initDebug();
        // Clears every key flag before the first frame, so handleKeyboard sees no stale presses or
        // releases.
        initKey();

	   //
	   // AWTイベント在ディスパッチスレッド
       // マウスとキーボードのウィンドウイベントが
	   // 処理されるように制御を移す
	   //
       requestFocus();
    }

    /**
     * Empty; init calls it once, right after the polygons are read.
     */
    public void InitSprite() {
    }

    /**
     * Called once from run on the loop thread, and not at all in debug mode; soundPlay and
     * soundStop skip any clip left null.
     */
    public void loadSound() {
        soundDori = getAudioClip(getCodeBase(), "dori.au");
        soundBaku = getAudioClip(getCodeBase(), "baku.au");
        soundEngin1 = getAudioClip(getCodeBase(), "engin1.au");
        soundEngin2 = getAudioClip(getCodeBase(), "engin2.au");
    }

    //
    // Polygon Object read
    //
    public void readPolygon() {
        // tamentai.txt is read in sequence, the four car bodies first, then the goal and the
        // background bodies, so the file order must match. The stream is closed either way.
        try (InputStream istream2 = (new URL(getCodeBase(), "tamentai.txt")).openStream()) {
            for (int i = 0; i < SUU_TAM_CAR; ++i) {
                tamCar[i] = new TotsuTamentai(istream2, gcol);
            }
            tamGoal = new TotsuTamentai(istream2, gcol);
            for (int i = 0; i < SUU_HAIKEI; ++i) {
                tamHaikei[i] = new TotsuTamentai(istream2, gcol);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //
    // ステージごとの設定
    // 0〜3: 相手の車のステータスNo, 4: コースNo
    //
    private static final int[][] carOfStage =  {{1,0,2,3,0},
                                                {2,1,1,0,3},
                                                {0,1,3,1,1},
                                                {0,1,0,1,2}
                                             };

    // ----------------------------------------------------------
    //      Title
    // ----------------------------------------------------------
    private void startTitle() {
        // キーボードにフォーカスを移す
        requestFocus();

        // カメラを最初の位置に設定
        camera.init();
        // Fixed title camera pose. camera.init runs first, so any position left over from a race
        // is replaced.
        camera.setPos(0.0, 21.0, 5.0);
        camera.setAngle(1.4, -0.13, -0.13);

        // デモカーの車設定
        selectCar(0);

        // サウンドを止める
        soundStop();

        // タイトルをスタート
        title.Start();

        // モード・タイトルにする
        mode = MODE_TITLE;
    }

    // ----------------------------------------------------------
    //      Course Init
    // ----------------------------------------------------------
    private void courseInit() {
        // コースの初期化
        course1.init();
        // Sets the course scale to 3 and starts the course; getPosStart fills camPos, which only
        // paintDebug reads in this class.
        course1.size = 3;
        course1.start();
        course1.getPosStart(camPos);
        course1.theTam.speAng.z = Math.PI / 60;
    }

    // ----------------------------------------------------------
    //      Game Start & End
    // ----------------------------------------------------------
    public void startGame() {

        // キーボードにフォーカスを移す
        requestFocus();

        // ポーズ解除
        pause = false;

        // ステージを初期化（通常）
        if (!debug) {
            // Debug mode keeps the stageNo chosen by the stage parameter or a digit key; otherwise
            // every game starts on the first row of carOfStage.
            stageNo = 0;
        }
        // 点数を初期化
        totalPoint = 0;
    
        // ステージを開始
        startStage();
    }

    // カメラから到達位置
    private Point3d     camFromPos = new Point3d();
    private Angle3d     camFromAngle = new Angle3d();
    // カメラが最終到達する位置
    private Point3d     camToPos = new Point3d();
    private Angle3d     camToAngle = new Angle3d();
    // 移動距離
    private Point3d     camAddPos = new Point3d();
    private Angle3d     camAddAngle = new Angle3d();
    
    public static final int END_STG_LOSE = 0;
    public static final int END_STG_NEXT = 1;
    public static final int END_STG_ALL  = 2;
    
    // ランキングが何位まで許されるか
    private static final int CLEAR_RANK = 3;

    // ----------------------------------------------------------
    //      Stage Start
    // ----------------------------------------------------------
    public void startStage() {
        // Called for the first stage and again for each following one. It resets all per-stage
        // state, registers the same car objects in both managers again, and ends in
        // MODE_STAGE_START for the camera fly-in.
        speed = 0;
        pause = false;
        // デバッグ情報の初期化
        initDebug();
        // スキップするペイントのカウンタを初期化
        cntPaintSkip = 0;
        // 終了カウンタを初期化
        cntFinish = -1;
        // 中心メッセージ
        setMessage("");
        // カウントダウンスタート
        cntDown = 4;
        // With cntDown at 4 and an oversized cntDownWk, the first MODE_GAME frame steps straight
        // to 3 and shows < 3 >.
        cntDownWk = 99999;

        // オブジェクトを初期化
        msMan.initItems();
        // Both managers are emptied first because the same car objects are added again on every
        // stage.
        carMan.initItems();

        // コースのステージNoを取得
        courseNo = carOfStage[stageNo][SUU_OTHER_CAR];
        // コース設定
        selectCourse(0);
        
        // 自分を主人公を初期化
        myCar.setParam(status[carNo]);
        // myCar.init receives SUU_OTHER_CAR (4) and rival i receives i, so the five cars get the
        // distinct values 0 to 4.
        myCar.init(SUU_OTHER_CAR);
        // 自分行動開始
        myCar.start();
        // 自分を可視化
        myCar.setVisible(true);

        // 自車をマネージャに登録
        msMan.addItem(myCar);
        // myCar is added first, which is why carMan.setTarget(0) below selects the player.
        carMan.addItem(myCar);

        //
        //ハンデは、ナンバー0から順番に上乗せする
        //
        double maki = 1;
        // maki drops by HANDE_ZOUBUN before each rival, so rivals 0 to 3 get 0.97, 0.94, 0.91 and
        // 0.88. Rival i takes the status in column i of this stage's carOfStage row, and column 4
        // of that row holds the course number.
        for (int i = 0; i < SUU_OTHER_CAR; ++i) {
            maki   -= HANDE_ZOUBUN;
            otherCar[i].setParam(status[carOfStage[stageNo][i]]);
            otherCar[i].init(i);
            otherCar[i].start();
            otherCar[i].setHande(true, maki);
            msMan.addItem(otherCar[i]);
            carMan.addItem(otherCar[i]);
        }
        // 自分を登録する -> キャメラも自分に向くようになる
        carMan.setTarget(0);

        // キーをリセット
        initKey();
        // マウスをリセット
        initMouse();
        
        // コースを初期化
        course1.init();
        course1.size = 3;
        course1.start();

        // カウンタスタート
        cntStage = 40;

        // カメラを中心に設定
        camera.init();
        // The fly-in starts 1000 units above the course center, turned π/3 past the car's heading;
        // setCamera then puts the camera in its race pose, which is read next as the target.
        camFromPos.set(course1.getCenterX(), course1.getCenterY(), 1000);
        camFromAngle.set(0,0, myCar.getAngZ() + Math.PI/3);
        carMan.setCamera(camera, false);

        // カメラの設定
        camToPos.set(camera.getPos());
        // The target has to be read before setPos and setAngle below overwrite the camera with the
        // starting pose.
        camToAngle.set(camera.getAngle());
        // カメラを中心位置にセット
        camera.setPos(camFromPos.x, camFromPos.y, camFromPos.z);
        camera.setAngle(camFromAngle.x, camFromAngle.y, camFromAngle.z);
        // 移動量を設定
        camAddPos.set(camToPos.x, camToPos.y, camToPos.z + 10);
        camAddPos.sub(camFromPos);
        camAddPos.div(cntStage, cntStage, cntStage);
        // Only z changes in the angle step: it goes from heading + π/3 to heading, so −π/3 / 40 =
        // −π/120 per frame. camToAngle itself is applied when the fly-in ends.
        camAddAngle.set(0, 0, myCar.getAngZ());
        camAddAngle.sub(camFromAngle);
        camAddAngle.div(cntStage, cntStage, cntStage);

        // 今のステージを設定（中央寄せ）
        setMessage("STAGE-" + (stageNo+1), 0);
        
        // ラウンド・ポイント
        point = 0;

        // モード・ステージにする
        mode = MODE_STAGE_START;
    }

    // 順位ごとの点数
    private static final int    POINT[] = {5,3,1};
    // 自分の順位
    private int     myRank;
    // 自分のポイント
    private int     point;
    /**
     * Running total for the current game: reset in startGame, increased in endStage, and compared
     * with highPoint in endStage and endGame.
     */
    private int     totalPoint;
    /**
     * Best total for each car, indexed by carNo; it is zeroed in init and raised only in endGame.
     */
    private int[]   highPoint = new int[SUU_STATUS];
    
    // ポイント表示を位置決め
    private int pointX, pointY;
    private int totalX, totalY;
    private String   strPoint, strTotal;
    private int endStgMode;
    
    /**
     * Runs once per stage when the finish delay reaches zero. It decides the outcome, adds points,
     * and passes the result to ending.start before choosing the next mode.
     */
    private void endStage() {
        // サウンドを止める
        soundStop();
        // 順位を取得
        myRank = myCar.getNowRank();
        // Ranks 1 to 3 clear the stage, and ranks 4 and 5 lose it. A cleared stage leads to NEXT,
        // unless it used the last carOfStage row, in which case it leads to ALL.
        if (myRank > CLEAR_RANK) {
            endStgMode = END_STG_LOSE;
        } else if (stageNo < carOfStage.length - 1) {
            endStgMode = END_STG_NEXT;
        } else {
            endStgMode = END_STG_ALL;
        }
        
        // クリアする必要がある
        if (myRank <= CLEAR_RANK) {
            // 順位が良いほどポイントは多い
            // 順位ごとのポイント
            point += POINT[myRank-1];
            // 累計ポイント
            totalPoint += point;
        }

        // 順位を表示
        strPoint = "+ " + point + " points";
        // point was zeroed in startStage, so it equals POINT[rank − 1]: 5, 3 or 1 for ranks 1 to
        // 3, or 0 on a loss. Winning the first two stages therefore gives totals of 5 and then 10.
        strTotal = "Total " + totalPoint + " points";
        // 位置を決め
        pointX = (width - mediumFm.stringWidth(strPoint)) >> 1;
        // Rows 5 and 6 of the time font height, below the rank that setPaintRank puts on row 4.
        pointY = heightStrTime * 5;
        totalX = (width - mediumFm.stringWidth(strTotal)) >> 1;
        totalY = heightStrTime * 6;
        
        //
        // ベストポイントを出していれば
        // スコアエントリに移動
        //
        boolean bestParam = totalPoint >= highPoint[carNo] && totalPoint > ending.MIN_SCORE && endStgMode != END_STG_NEXT;
        ending.start(endStgMode, bestParam, carNo, totalPoint);
        if (bestParam) {
            mode = MODE_ENDING;
        } else {
            mode = MODE_STAGE_END;
        }
    }

    // ----------------------------------------------------------
    //      Set Paint Rank
    // ----------------------------------------------------------
    private void setPaintRank() {
        // 順位
        int rank = getRank();
        strRank = "" + rank;
        // Ordinal suffix by rank: 1st, 2nd, 3rd, and th for any other value, so 4 and 5 become 4th
        // and 5th.
        switch (rank) {
        case 1:
            strRank += "st";
            break;
        case 2:
            strRank += "nd";
            break;
        case 3:
            strRank += "rd";
            break;
        default:
            strRank += "th";
            break;
        }
        // 位置
        rankX = (width - mediumFm.stringWidth(strRank)) >> 1;
        rankY = heightStrTime * 4;
    }

    // ----------------------------------------------------------
    //      End Game
    // ----------------------------------------------------------
    public void endGame() {
        // ベストポイントを算出
        if (totalPoint > highPoint[carNo]) {
            // The best is stored only here, after any score entry, so the comparison in endStage
            // used the previous best; the title then shows the new value through paintBest.
            highPoint[carNo] = totalPoint;
        }
        startTitle();
    }

    // ----------------------------------------------------------
    //      SELECT COURSE
    // ----------------------------------------------------------
    public void selectCourse(int delta) {
        // A step is taken only in a direction that has room: from course 0 a −1 is ignored, and
        // from the last course a +1 is ignored. A delta of 0 simply reloads the current course.
        if ((courseNo > 0 && delta < 0) || 
            (courseNo < cd.getSuuCourse()-1 && delta > 0)) {
            courseNo += delta;
        }
        course1.setCourse(cd.getName(courseNo),
                          cd.getNavi(courseNo),
                          cd.getCourse(courseNo), 
                          cd.getKindHaikei(courseNo), 
                          cd.getPosHaikei(courseNo));
        // courseInit and setStrBest must follow setCourse, so that the course restarts and the
        // best-time text matches the new courseNo.
        courseInit();
        setStrBest();
    }

    // ----------------------------------------------------------
    //      SELECT CAR
    // ----------------------------------------------------------
    public void selectCar(int delta) {
        // Same edge rule as selectCourse, using isMinPrev and isMaxNext, so carNo stays between 0
        // and 3 for ±1 steps. The demo car is reset and restarted even when the index doesn't
        // move.
        if ((!isMinPrev() && delta < 0) ||
            (!isMaxNext() && delta > 0)) {
            carNo += delta;
        }
        // 車を設定
        demoCar.setParam(status[carNo]);
        // ポジション初期化
        demoCar.init();
        // 少し傾ける
        demoCar.speAng.z = Math.PI/60;
        // デモカーの動きをスタートさせる
        demoCar.start();
    }

    // ----------------------------------------------------------
    //      BACK or NEXT
    // ----------------------------------------------------------
    public boolean isMaxNext() {
        // Compared with status.length, so the upper limit follows the size of the status array.
        return carNo == status.length - 1;
    }
    public boolean isMinPrev() {
        return carNo == 0;
    }

    // マウスクリックが押されたかどうか
    private boolean flgClick = false;
    // Click位置記録
    private int clickX, clickY;
    // マウス座標
    private int mouseX, mouseY;

    // Mouse EVENT
    public boolean mouseMove(java.awt.Event event, int x, int y) {
        // Keeps the latest pointer position for the title and stage-end buttons; mouseDrag reuses
        // this method, so a held button still tracks the pointer.
        mouseX = x;
        mouseY = y;
        return true;
    }

    // Mouse EVENT
    public boolean mouseDrag(java.awt.Event event, int x, int y) {
        return mouseMove(event, x, y);
    }

    // Mouse EVENT
    public boolean mouseDown(java.awt.Event event, int x, int y) {
        // ポーズのとき
        if (pause) {
            // Clicks are dropped while paused, so flgClick isn't set.
            return false;
        }

        // flgClick stays true until mouseUp or initMouse clears it, so the loop sees the button as
        // held across frames.
        flgClick = true;
        clickX = x;
        clickY = y;
        return true;
    }

    // Mouse EVENT
    public boolean mouseUp(java.awt.Event event, int x, int y) {
        flgClick = false;
        return false;
    }

    // KEYBOARD EVENT
    public boolean keyDown(java.awt.Event event, int key) {
        // エンディング画面以外ではキーが有効
        if (mode != MODE_ENDING) {
                // キーフラグ設定
                keyboardEvent(event.key, true);
                // Every key goes both to this applet's key table and to the player's car. That is
                // why the car's getLeft, getRight and getAxel also drive the title and stage-end
                // buttons in run.
                myCar.keyboardEvent(event.key, true);

                // デバッグモードの場合，有効なキー
                if (debug) {
                        // Debug-only keys. a moves the camera target to the next car (it also sets
                        // key 7 in keyboardEvent). b finishes the race at once, with a 10-frame
                        // delay and the finish text DEBUG.
                        switch(event.key) {
                        case 'a':
                            // カメラの対象を次の車に切り替える
                            carMan.setNextTarget();
                            break;
                        case 'b':
                            //
                            // 強制的にゴールさせる
                            //
                            myCar.setFinished(true);
                            cntFinish = 10;
                            winner = 0;
                            msgFinish = "DEBUG";
                            break;
                        default:
                            break;
                        }
                }
                return true;
        } else {
            // In MODE_ENDING the key isn't claimed here.
            return false;
        }
    }

    // KEYBOARD EVENT
    public boolean keyUp(java.awt.Event event, int key) {
        // エンディング画面以外ではキーが有効
        if (mode != MODE_ENDING) {
            // A release clears the same flags; handleKeyboard's toggles depend on seeing false
            // here after a frame in which the key was true.
            keyboardEvent(event.key, false);
            myCar.keyboardEvent(event.key, false);
            return true;
        } else {
            return false;
        }
    }

    private void initMouse() {
        // Moves the stored pointer to −100, −100, outside the applet area, and drops any held
        // click.
        mouseX = -100;
        mouseY = -100;
        flgClick = false;
    }

    // キースキャン用
    static    final int    SUU_KEY = 20;
    /**
     * Indexed 0 to 16 by keyboardEvent: 0 to 3 are i, l, m and j, and the higher slots hold the
     * camera, toggle and exit keys.
     */
    boolean[] key = new boolean[SUU_KEY];
    /**
     * The value each toggle key had on the previous frame, saved at the end of handleKeyboard; a
     * toggle fires when its key is up now but was down then.
     */
    boolean   svKeyPause, svKeySound, svKeyView, svKeySkip, keyEnter;
    protected void initKey() {
        for (int i = 0; i < SUU_KEY; ++i) {
            key[i] = false;
        }
        svKeyPause = false;
        svKeySound = false;
        svKeyView  = false;
        svKeySkip  = false;
        keyEnter = false;
    }

    // キー割り当て　0:up, 1:right, 2:down, 3:left
    protected void keyboardEvent(int keyVal, boolean bool) {
        // デバッグモード時によるゲームスタート
        if (debug && mode == MODE_TITLE
            && keyVal >= '0' && keyVal <= '9') {
            // In debug mode a digit on the title screen starts that stage directly and returns
            // before the key table is touched; only digits 0 to 3 match rows of carOfStage.
            stageNo = keyVal - '0';
            startGame();
            return;
        }
        // Upper-case letters are mapped only for s, k, e, p and v; every other key counts only in
        // lower case.
        switch(keyVal) {
        case 'w':
            key[4] = bool;
            break;
        case 'a':
            key[7] = bool;
            break;
        case 's':
        case 'S':
            key[13] = bool;
            break;
        case 'd':
            key[5] = bool;
            break;
        case 'i':
            key[0] = bool;
            break;
        case 'j':
            key[3] = bool;
            break;
        case 'k':
        case 'K':
            key[16] = bool;
            break;
        case 'l':
            key[1] = bool;
            break;
        case 'm':
            key[2] = bool;
            break;
        case 'z':
            key[6] = bool;
            break;
        case 'e':
        case 'E':
            key[15] = bool;
            break;
        case 'p':
        case 'P':
            key[12] = bool;
            break;
        case 'q':
            key[10] = bool;
            break;
        case 'u':
            key[8] = bool;
            break;
        case 'o':
            key[9] = bool;
            break;
        case 'v':
        case 'V':
            key[14] = bool;
            break;
        case '\n':
            keyEnter = bool;
            break;
        // Outside the title screen, debug digits 1 to 5 force a finish at that rank when the key
        // is pressed; the release is ignored, so each press sets the rank only once.
        case '1':
            if (debug) {
                if (!bool)
                    break;
                // １位で終わらせる
                myCar.setFinished(true);
                myCar.setNowRank(1);
            }
            break;
        case '2':
            if (debug) {
                if (!bool)
                    break;
                // ２位で終わらせる
                myCar.setFinished(true);
                myCar.setNowRank(2);
            }
            break;
        case '3':
            if (debug) {
                if (!bool)
                    break;
                // ３位で終わらせる
                myCar.setFinished(true);
                myCar.setNowRank(3);
            }
            break;
        case '4':
            if (debug) {
                if (!bool)
                    break;
                // ４位で終わらせる
                myCar.setFinished(true);
                myCar.setNowRank(4);
            }
            break;
        case '5':
            if (debug) {
                if (!bool)
                    break;
                // ５位で終わらせる
                myCar.setFinished(true);
                myCar.setNowRank(5);
                winner = 1;
            }
            break;
        }
    }

    // キーで特別に処理する入力
    protected void handleKeyboard() {

        // S (サウンド ON, OFF)
        if (!key[13] && svKeySound) {
            // Sound toggles on the release of S, in the same way as the K toggle below; switching
            // sound off also stops any clip that is playing.
            if (soundOn) {
                soundOn = false;
                soundStop();
            } else {
                soundOn = true;
            }
        }

        // K (画面飛ばし ON, OFF)
        if (!key[16] && svKeySkip) {
            // Fires on the release of K (key[16]): up now, down in the previous
            // frame as saved at the end of this method.
            if (paintSkip) {
                paintSkip = false;
            } else {
                paintSkip = true;
            }
        }

        switch (mode) {
        case MODE_TITLE:
                // On the title screen these keys move and turn the camera while held. i, l, m and
                // j move 10 units per frame along y and x, u and o move along z, and z, a, w, d, q
                // and e rotate by 1.5 degrees (about 0.026 rad) per frame.
                if (key[0]) {
                    camera.move( 0.0,  10.0, 0.0);
                }
                if (key[1]) {
                    camera.move( 10.0,  0.0,  0.0);
                }
                if (key[2]) {
                    camera.move( 0.0,  -10.0,  0.0);
                }
                if (key[3]) {
                    camera.move( -10.0,  0.0,  0.0);
                }
                if (key[9]) {
                    camera.move( 0,  0.0,  10.0);
                }
                if (key[8]) {
                    camera.move( 0,  0.0,  -10.0);
                }
                // Rotate Vector
                if (key[6]) {
                    camera.direct(1.5/180*Math.PI, 0.0, 0.0);
                }
                if (key[7]) {
                    camera.direct(0.0, 1.5/180*Math.PI, 0.0);
                }
                if (key[4]) {
                    camera.direct(-1.5/180*Math.PI, 0.0, 0.0);
                }
                if (key[5]) {
                    camera.direct(0.0, -1.5/180*Math.PI, 0.0);
                }
                if (key[10]) {
                    camera.direct(0.0, 0.0, 1.5/180*Math.PI);
                }
                if (key[15]) {
                    camera.direct(0.0, 0.0, -1.5/180*Math.PI);
                }
                break;

        case MODE_GAME:

            // P でポーズ
            if (!key[12] && svKeyPause) {
                // Pause toggles on the release of P. Pausing saves the current message and shows
                // PAUSE; resuming restores the saved message.
                if (pause) {
                    pause = false;

                    // メッセージ復元
                    loadMessage();
                } else {
                    pause = true;

                    // メッセージセーブ
                    saveMessage();

                    // メッセージセット
                    setMessage(STR_PAUSE);

                    // サウンドの停止
                    soundStop();
                }
            }

            // V で視点切り換え
            if (!key[14] && svKeyView) {
                // V toggles myCar's visibility, which both paintOffscreen and carMan.setCamera use
                // to pick the view.
                if (myCar.isVisible()) {
                    myCar.setVisible(false);
                } else {
                    myCar.setVisible(true);
                }
            }

            // E でタイトルに戻る
            if (key[15] && pause) {
                // E returns to the title only while paused, and it acts on the press rather than
                // the release; the early return skips the key-state save below.
                pause = false;
                startTitle();
                return;
            }
            break;
        default:
                break;
        }

        // Key State Save
        svKeyPause = key[12];
        // Saved last, so the next frame compares against this frame's keys.
        svKeySound = key[13];
        svKeyView  = key[14];
        svKeySkip  = key[16];
    }

    // GUIでのイベント処理
    public boolean action(java.awt.Event event, Object arg) {
        // Only the ending screen uses GUI action events; they are forwarded to ending.action, and
        // every other mode reports them as unhandled.
        switch (mode) {
        case MODE_TITLE:
                break;
        case MODE_GAME:
                break;
        case MODE_ENDING:
            return ending.action(event, arg);
        }
        return false;
    }

    public void start() {
        // Keeps a running loop as it is; a new thread is made only after stop has cleared
        // animation.
        if (animation != null) return;
        animation = new Thread(this);
        if (animation != null) animation.start();
        else System.out.println("Out of memory!");
    }

    public void stop() {
        // Clearing the field lets a later start create a fresh loop; run's mode < 0 check keeps
        // that new loop from reopening the title.
        if (animation != null) {
                animation.stop();  // Thread.stop()を呼ぶ
                animation = null;
        }
    }

    // for Double-buffering
    public void update(Graphics g) {
        // Calls paint directly, without the background clear the default update performs. The
        // whole frame comes from the back buffer, so a clear would only add flicker.
        paint(g);
    }

    /**
     * Makes paint request keyboard focus once, on its first full frame.
     */
    public boolean sumiRequest = false;
    public void paint(Graphics g) {

        // Until the loop thread has loaded the sounds, only the first loading line is drawn.
        // loadedPolygon is already true from init, so full frames begin as soon as loadedSound is
        // set.
        if (!loadedSound || !loadedPolygon) {

            g.setColor(col_black);

            g.drawString("Loading... Sound data", 20,20);

            if (!loadedSound) {
                return;
            }
            g.drawString("Ok", 20,40);

            g.drawString("Loading... Polygon data", 20,60);

            if (!loadedPolygon) {
                return;
            }
        }
        //
        // オフスクリーン更新
        //
        paintOffscreen();

        // オフスクリーンをアプレットウィンドウに反映
        g.drawImage(offImage,0,0,this); 

        if (!sumiRequest) {
            //
            // AWTイベント在ディスパッチスレッド
            // イベントが処理されるように制御を移す
            //
            sumiRequest = true;
            requestFocus();
        }
    }

    // オフスクリーンの更新
    private void paintOffscreen() {
        // MODE_READY has no case here, so in that mode the back buffer is copied to the screen
        // unchanged.
        switch (mode) {
        case MODE_GAME:
            // With myCar visible, the whole area is filled green and course1 paints with its
            // background at camera z + 200. With myCar hidden, sky and ground halves are filled
            // and clipPaint draws at 200.
            if (myCar.isVisible()) {
                // 空部分を画面上部まで塗る
                offscreen.setColor(col_darkGreen);
                offscreen.fillRect(0, 0,
                                   width, height); 
                course1.paintWithHaikei(offscreen, camera, (int)(camera.wcsPos.z+200));
            } else {
                //
                // コースを指定カメラ、中心した平行投影で描画
                //
                offscreen.setColor(col_blue);
                offscreen.fillRect(0, 0,
                                   width, height >> 1); 
                offscreen.setColor(col_darkGreen);
                offscreen.fillRect(0, height >> 1,
                                   width, height); 
                course1.clipPaint(offscreen, camera, 200);
            }
            // 航海図の描画
            course1.paintMapWithPoint(offscreen, myCar.getPos().x, myCar.getPos().y, Color.cyan);
            // The map marks the player in cyan and every rival in red.
            for (int i = 0; i < SUU_OTHER_CAR; ++i) {
                course1.paintMapWithPoint(offscreen, otherCar[i].getPos().x, otherCar[i].getPos().y, Color.red);
            }

            //
            // マネージャから3Dオブジェクトを描画
            //
            msMan.paint(offscreen, camera);

            // The text overlays are drawn last, so they sit above the 3D scene.
            paintTime(offscreen);
            paintSpeed(offscreen);
            paintMessage(offscreen);
            break;
        // Stage end and score entry share one result screen: the time panel and map, the rank in
        // yellow, the points and total from endStage, and then the ending screen's own drawing.
        case MODE_STAGE_END:
        case MODE_ENDING:
            //
            // 空とフィールドを新たにペイントする
            //
            offscreen.setColor(col_blue);
            offscreen.fillRect(0, 0, width, height);

            paintTime(offscreen);
            course1.paintMap(offscreen);
            
            offscreen.setColor(col_yellow);
            offscreen.setFont(mediumFont);
            offscreen.drawString(strRank, rankX, rankY);
            
            offscreen.setColor(col_white);
            offscreen.drawString(strPoint, pointX, pointY);
            offscreen.drawString(strTotal, totalX, totalY);
            ending.Paint(offscreen);
            break;
        case MODE_TITLE:
            //
            // 中心にデモカーを表示
            //
            offscreen.setColor(Color.darkGray);
            offscreen.fillRect(0, 0, width, height);
            demoCar.paint(offscreen, camera);
            paintStatus(offscreen);
            title.paint(offscreen);
            paintBest(offscreen, 0);

            // Sound:on/off, sKip:on/off の表示
            offscreen.setColor(Color.pink);
            offscreen.setFont(smallFont);
            // Both sound labels start at the x measured from the off text, so they share one left
            // edge.
            if (soundOn) {
                offscreen.drawString(STR_SOUNDON, width - smallFm.stringWidth(STR_SOUNDOFF),
                                     height - 4);
            } else {
                offscreen.drawString(STR_SOUNDOFF, width - smallFm.stringWidth(STR_SOUNDOFF),
                                     height - 4);
            }
            if (paintSkip) {
                offscreen.drawString(STR_SKIPON, 0, height - 4);
            } else {
                offscreen.drawString(STR_SKIPOFF, 0, height - 4);
            }
            break;
        // Draws the same scene as MODE_GAME; it is used during the fly-in while the stage title is
        // shown.
        case MODE_STAGE_START:
            //
            // マネージャから3Dオブジェクトを描画
            //
            if (myCar.isVisible()) {
                // 空部分を画面上部まで塗る
                offscreen.setColor(col_darkGreen);
                offscreen.fillRect(0, 0,
                                   width, height); 
                course1.paintWithHaikei(offscreen, camera, (int)(camera.wcsPos.z+200));
            } else {
                //
                // コースを指定カメラ、中心した平行投影で描画
                //
                // 空部分を画面上部まで塗る
                offscreen.setColor(col_blue);
                offscreen.fillRect(0, 0,
                                   width, height >> 1); 
                offscreen.setColor(col_darkGreen);
                offscreen.fillRect(0, height >> 1,
                                   width, height); 
                course1.clipPaint(offscreen, camera, 200);
            }
            // 航海図の描画
            course1.paintMapWithPoint(offscreen, myCar.getPos().x, myCar.getPos().y, Color.cyan);
            for (int i = 0; i < SUU_OTHER_CAR; ++i) {
                course1.paintMapWithPoint(offscreen, otherCar[i].getPos().x, otherCar[i].getPos().y, Color.red);
            }
            msMan.paint(offscreen, camera);
            paintTime(offscreen);
            paintSpeed(offscreen);
            paintMessage(offscreen);
            break;
        }
    }

    // for Game Start, <g>o, Pause, <s>top and Game Finish
    private void paintMessage(Graphics g) {
        // Draws whatever setMessage stored last; an empty message shows nothing.
        g.setColor(msgCol);
        g.setFont(msgFont);
        g.drawString(msgStr, msgX, msgY);
    }

    // Paint Speed
    private void paintSpeed(Graphics g) {
        // Pads the value to at least three characters and keeps the last three: 7 gives 007, 123
        // stays 123, and 1234 shows 234.
        strSpeed = "00" + (int)speed;
        strSpeed = strSpeed.substring(strSpeed.length() - 3);
        g.setColor(col_red);
        g.setFont(bigFont);
        // The digits end where the km/h label begins, and both positions are measured from the
        // right edge.
        g.drawString(strSpeed, width - lenStrSpeed - lenStrKmParH,
                     height - 8);
        g.setFont(smallFont);
        g.drawString(strKmParH, width - lenStrKmParH,
                     height - 8);
    }

    private void paintNowRank(Graphics g) {
        g.setColor(col_white);
        g.setFont(bigFont);
        g.drawString(" " + myCar.getNowRank(), width >> 1, 20);
    }

    // ----------------------------------------------------------
    //      Paint Time and Rap : EndingのとRACEの時
    // ----------------------------------------------------------
    private void paintTime(Graphics g) {
        g.setColor(col_white);
        g.setFont(mediumFont);
        if (cntFinish < 0) {
                for (int i = 1; i > 0; --i) {
                        g.drawString(myCar.getStrLapTime(i),
                                          width - lenStrTime,
                                          heightStrTime * (2 - i));
                }
                g.setColor(col_yellow);
                strTime = getStrTime(myCar.getTime());
                g.drawString(strTime,
                                  width - lenStrTime,
                                  heightStrTime * 2);
        } else {
                for (int i = 1; i >= 0; --i) {
                        g.drawString(myCar.getStrLapTime(i),
                                          width - lenStrTime,
                                          heightStrTime * (2 - i));
                }
                setMessage(msgFinish);
        }
        g.setFont(smallFont);
        // Lap labels go upward from row 2. A getSuuLap of 3 becomes 2, which gives lap3 on row 2,
        // lap2 on row 1 and lap1 on row 0; values 0 and 1 are used as they are.
        int suuLap = myCar.getSuuLap();
        // 最後のLAPタイムは表示しない
        if (suuLap >= 2) {
            suuLap--;
        }

        for (int i = 0; i <= suuLap; ++i) {
                g.drawString("lap" + (suuLap - i + 1) + ": ",
                                  width - lenStrTime - lenStrLap,
                                  heightStrTime * (2 - i));
        }
    }

    // "0'12"34"の表示形式にする
    public static String getStrTime(int time) {
        // time is in hundredths of a second. For 12345 the minutes are 2, the seconds are 123 % 60
        // = 3 and the hundredths are 45, which formats as 2'03"45. Only the last digit of the
        // minutes is kept.
        String minStr = "0" + (time / 6000);
        String minDigit = minStr.substring(minStr.length() - 1);

        String secStr = "00" + ((time / 100) % 60);
        String secTwo = secStr.substring(secStr.length() - 2);

        String csStr = "00" + (time % 100);
        String csTwo = csStr.substring(csStr.length() - 2);
        return minDigit + "'" + secTwo + "\"" + csTwo;
    }

    /**
     * Shows highPoint for the selected car: the label at x 0, then the number just after the
     * label's width, with y shifting both down.
     */
    public void paintBest(Graphics g, int y) {

        g.setColor(col_white);
        g.setFont(mediumFont);
        g.drawString(" " + highPoint[carNo], lenStrBestPoint,
                     heightStrTime + y);
        
        g.setFont(smallFont);
        g.drawString(STR_BEST_POINT, 0,
                     heightStrTime + y);
    }

    /**
     * Each bar is 15 pixels wide with a 1-pixel gap, a 16-pixel step, and 8 pixels high;
     * STATUS_COL_ZOUBUN raises the gradient value by 20 per bar.
     */
    private static final int    STATUS_BAR_W = 16;
    private static final int    STATUS_BAR_H = 8;
    private static final int    STATUS_COL_ZOUBUN = 20;
    private int     statusX, statusY;
    private int     statusH;

    /**
     * Bar counts come from the selected car's speed and handling levels. A level of 3 draws bars
     * at x = statusX, +16 and +32 with gradient values 20, 40 and 60. Each label is drawn at its
     * row's y, so its baseline sits on the top edge of its bars.
     */
    private void paintStatus(Graphics g) {
        g.setFont(smallFont);

       //
       // スピードバーを描画
       //
       int x = statusX, y = statusY;
       int num = status[carNo].getLevelSpeed();
       int colValue;
       for (int i = colValue = 0; i < num; ++i) {
                // 色の配置
                colValue += STATUS_COL_ZOUBUN;
                g.setColor(gcolStatus.getColor(colValue));
           // 現在のステータスバー
           g.fillRect(x, y, STATUS_BAR_W-1, STATUS_BAR_H);
                // 次のステータスバーの位置
           x += STATUS_BAR_W;
       }
       g.setColor(Color.white);
       g.drawString("[Speed]", statusX, statusY);

       //
       // ハンドリングバーを描画
       //
       x = statusX; y += statusH;
       num = status[carNo].getLevelHandling();
       for (int i = colValue = 0; i < num; ++i) {
            // カラーの配置
            colValue += STATUS_COL_ZOUBUN;
            g.setColor(gcolStatus.getColor(colValue));
           // 現在のステータスバー
           g.fillRect(x, y, STATUS_BAR_W-1, STATUS_BAR_H);
           // 次のステータスバーの位置
           x += STATUS_BAR_W;
       }
       g.setColor(Color.white);
       g.drawString("[Handling]", statusX, y);
    }

// for DEBUG 
    // Camera Real Pos
    private Point3d     camPos = new Point3d();
    // Camera Real Angle
    private Angle3d     camAngle = new Angle3d();

    // 時間を取得計算
    Date      today;
    /**
     * Frame start time in milliseconds; run subtracts it after the frame's work to work out the
     * sleep.
     */
    long      startTime;
    // 処理にかかる時間とスレッドが停止する時間
    long      pathTime, sleepTime;

    //                                       //
    // ------------ [ RACE MODE ] -----------//
    //                                       //
    public void run() {

        //
        // Animation Loop
        //
        repaint();

        // Sounds load once, here on the loop thread. In debug mode they are skipped, but
        // loadedSound is still set so that paint stops showing the loading text.
        if (!loadedSound) {
            if (!debug) {
                loadSound();
            }
            loadedSound = true;
            repaint();
        }
        showStatus(" ");

        // Only the first run, from MODE_READY, opens the title; after a stop and a new start, the
        // loop carries on in whatever mode it was in.
        if (mode < 0) {
            // ------------------ [ TITLE ] -----------------
            startTitle();
        }

        for (;;) {
                // マウスとキーボードをチェック
            // 時間を取得
            today = new Date();
            startTime = today.getTime();
            // Key toggles are applied before the mode step, so a pause or a view change takes
            // effect in the same frame.
            handleKeyboard();

            // ゲームモードごとに
            switch (mode) {
            case MODE_TITLE:
                    //
                    // 車を置いて演技させる
                    //
                    demoCar.update();

                    //
                    // カメラを中心から回す
                    //
                    camera.update();

                    // マウス入力の処理
                    {
                        boolean flgRepaint;
                        flgRepaint = true;
                        // On the title screen the player's car input stands in for the mouse:
                        // left, right, and accelerate or Enter move the pointer to a title button
                        // and press it.
                        if (myCar.getLeft()) {
                                // マウス入力に変えて、左クリックがされた
                                mouseX = title.getMouseLeftX();
                                mouseY = title.getMouseLeftY();
                        } else if (myCar.getRight()) {
                                // マウス入力に変えて、右クリックがされた
                                mouseX = title.getMouseRightX();
                                mouseY = title.getMouseRightY();
                        } else if (myCar.getAxel() || keyEnter) {
                                // START/STOPボタンが押された
                            mouseX = title.getStartX();
                            mouseY = title.getStartY();
                        } else {
                            flgRepaint = false;
                        }
                        // マウスorキーが押されている
                        if (flgRepaint) {
                            title.update(mouseX, mouseY, true);
                        } else {
                            // With none of those keys held, the real pointer and click state are
                            // passed through.
                            title.update(mouseX, mouseY, flgClick);
                        }
                    }
                    break;
            case MODE_STAGE_START:
                    //
                    // カメラ映像のみで、ステージタイトルを表示
                    // 
                    --cntStage;
                    if (cntStage < 0) {
                        camera.setPos(camToPos.x, camToPos.y, camToPos.z);
                        camera.setAngle(camToAngle.x, camToAngle.y, camToAngle.z);
                        // The race opens with myCar hidden, which is the view that paintOffscreen
                        // draws with sky and ground halves.
                        myCar.setVisible(false);
                        mode = MODE_GAME;
                    } else {
                        camFromPos.add(camAddPos);
                        camFromAngle.add(camAddAngle);
                        camera.setPos(camFromPos.x, camFromPos.y, camFromPos.z);
                        camera.setAngle(camFromAngle.x, camFromAngle.y, camFromAngle.z);
                    }
                    break;
            case MODE_GAME:
                    //
                    // 車を動かしてゲーム状態を把握する
                    //
                    if (pause) {
                            // While paused, nothing advances: the cars, the countdown and the
                            // finish timer all wait.
                            break;
                    }

                    //
                    // カメラの計算
                    //
                    carMan.setCamera(camera, myCar.isVisible());

                    //
                    // カウントダウン
                    //
                    if (cntDown > -1) {
                            // With timeAdd at 5, each countdown step takes 21 frames (cntDownWk
                            // must exceed 100 / 5 = 20), about one second at 50 ms per frame.
                            cntDownWk++;
                            if (cntDownWk > 100/timeAdd) {
                                cntDown--;
                                cntDownWk = 0;
                                setMessage(strCountDown[cntDown+1]);
                            }
                    }

                    // The cars move from the GO! step onward; before that, updateZero is called
                    // instead.
                    if (cntDown <= 0) {
                            //
                            // カウントダウンが発生して
                            // キーを送り、オブジェクトを更新
                            //
                            carMan.update(timeAdd);
                            speed = myCar.getSpeed() * speedBai;
                    } else {
                            carMan.updateZero();
                    }
                    // Wrong Way?
                    switch(myCar.getGyakusou()) {
                    // Code 1 shows the wrong-way warning and code 2 clears it; any other value
                    // leaves the message alone.
                    case 1:
                            setMessage(MyCar.MSG_GYAKUSOU);
                            break;
                    case 2:
                            // 走行再開
                            setMessage("");
                            break;
                    }

                    // Draw Navi?
                    int noOfCourse = myCar.getNoOfCourse();
                    // The course's navigation text is updated only when the center message is
                    // empty or starts with < or >. In the else branch msgStr is never empty, so
                    // the substring stays in range.
                    if (msgStr.length() == 0) {
                        course1.setStrNavi(noOfCourse);
                    } else {
                        String s = msgStr.substring(0,1);
                        if (s.equals("<")
                         || s.equals(">")) {
                            course1.setStrNavi(noOfCourse);
                        }
                    }

                    //
                    // 終わっているかをチェック FINISH
                    //
                    if (cntFinish < 0 && myCar.getFinished()) {
                            // Runs once at the finish, because cntFinish is no longer negative
                            // afterwards. 200 / timeAdd is 40 frames, two seconds at 50 ms, before
                            // endStage runs.
                            cntFinish = 200 / timeAdd;
                            colFinish = Color.cyan;
                            setPaintRank();
                            msgFinish = strRank;
                    }
                    if (cntFinish > 0) {
                            --cntFinish;
                            if (cntFinish <= 0) {
                                //
                                // Stage End
                                //
                                endStage();
                            }
                    }

                    break;
            case MODE_STAGE_END:

                    // マウス入力の処理
                    boolean flgRepaint, flgUpdate;
                    flgRepaint = true;
                    // Accelerate or Enter presses the ending button through its coordinates, as on
                    // the title screen.
                    if ( (myCar.getAxel() || keyEnter) ) {
                            // インスタートキーが押しされた
                        mouseX = ending.getBtnX();
                        mouseY = ending.getBtnY();
                    } else {
                        flgRepaint = false;
                    }
                    // マウスorキーが押されている
                    // ボタンがクリックされた
                    if (flgRepaint) {
                        flgUpdate = ending.update(mouseX, mouseY, true);
                    } else {
                        flgUpdate = ending.update(mouseX, mouseY, flgClick);
                    }
                    // After the button is pressed, stageNo advances first. NEXT then starts that
                    // stage, while LOSE or ALL returns to the title through endGame, and startGame
                    // later resets stageNo unless debug is on.
                    if ( flgUpdate ) {
                        ending.endEntry();

                        // マウスをリセット
                        initMouse();

                        // 次のステージへ
                        ++stageNo;

                        // エンディングモード
                        switch (endStgMode) {
                        case END_STG_NEXT:
                            startStage();
                            break;
                        case END_STG_LOSE:
                        case END_STG_ALL:
                            endGame();
                            break;
                        }
                    }
                    break;
            
            // The ending screen is updated each frame with a dummy position and no click; the game
            // leaves it once entry ends, or on a click after the score has been sent.
            case MODE_ENDING:
                    //
                    // エンディングの状態、サウンドを動かす
                    //
                    ending.update(0, 0, false);

                    // Scoreを入力し、クリックでタイトルに戻る
                    if (ending.isEndEntry() || (flgClick && ending.isSended())) {
                        ending.endEntry();
                        endGame();
                    }
                    break;
            }
            
            //
            // 描画ルーチンを呼び出す
            //
            if (paintSkip) {
                cntPaintSkip++;
                cntPaintSkip = cntPaintSkip % 2;
                if ( cntPaintSkip == 0) {
                    repaint();
                }
            } else {
                repaint();
            }

            //
            // 他のスレッドを実行する
            //
            Thread.yield();

            //
            // WAIT_TIME ミリ秒の休憩
            //
            today = new Date();
            // Keeps a fixed frame rate: with WAIT_TIME at 50 and 12 ms of work, the thread sleeps
            // 38 ms, and a frame that overruns sleeps 0 rather than a negative time.
            pathTime = today.getTime() - startTime;
            sleepTime = WAIT_TIME - pathTime;
            try {
                    Thread.sleep(sleepTime < 0 ? 0 : sleepTime);
            } catch (Exception ex) {
                    System.out.println("G3: Thread Sleep Error ");
            }
        }
    }

    //
    // 各車の順位取得
    //
    public int getNowRank(Car car, int posX, int posY) {
        // Delegates the rank of any car to carMan, which holds all five cars during a stage.
        return carMan.getNowRank(car, posX, posY);
    }

    //
    // 自車の順位取得
    //
    public int getRank() {
        return myCar.getNowRank();
    }
    
    // コースのベストタイムをセット
    public void setStrBest() {
        // Reads bestRecord at the current courseNo, so it has to run after every course change, as
        // selectCourse does.
        int time = bestRecord[courseNo];
        if (time < LIMIT_TIME) {
            strBest = getStrTime(time);
        } else {
            strBest = "------- ";
        }
    }

    // メッセージセンターのセット系の関数
    // option 1: 画面中央から書き出し, 2: 画面中央で書き終わり, その他: 中央寄せ
    public void setMessage(String str) {
        setMessage(str, 0);
    }
    /**
     * y is always one message-font height above the vertical middle, and the color and font are
     * reset on every call. For example, a width of 400 and a text 100 wide give a centered x of
     * 150.
     */
    public void setMessage(String str, int option) {
        msgStr = str;
        msgCol = col_yellow;
        msgFont = messageFont;
        switch (option) {
        case 1:
            msgX = width >> 1;
            break;
        case 2:
            msgX = ((width >> 1) - messageFm.stringWidth(msgStr));
            break;
        default:
            msgX = (width - messageFm.stringWidth(msgStr)) >> 1;
            break;
        }
        msgY = (height >> 1) - messageFm.getHeight();
    }

    // メッセージの保存・復元
    private String  svMsgStr;
    private int     svMsgX;
    /**
     * Only the text and x are saved, because every setMessage call sets the same y, color and
     * font.
     */
    public void saveMessage() {
        svMsgStr = msgStr;
        svMsgX = msgX;
    }
    public void loadMessage() {
        msgStr = svMsgStr;
        msgX = svMsgX;
    }


    /**
     * Plays clip 0 to 3 only while soundOn is set; any other number, or a null clip, does nothing.
     */
    public void soundPlay(int no) {
        if (!soundOn) {
            return;
        }
        // サウンド
        switch (no) {
        case 0:
            if (soundDori != null) {
                soundDori.play();
            }
            break;
        case 1:
            if (soundBaku != null) {
                soundBaku.play();
            }
            break;
        case 2:
            if (soundEngin1 != null) {
                soundEngin1.play();
            }
            break;
        case 3:
            if (soundEngin2 != null) {
                soundEngin2.play();
            }
            break;
        }
    }

    /**
     * Stops all four clips regardless of soundOn, so switching sound off cuts a clip that is
     * already playing.
     */
    public void soundStop() {
        if (soundDori != null) {
            soundDori.stop();
        }
        if (soundBaku != null) {
            soundBaku.stop();
        }
        if (soundEngin1 != null) {
            soundEngin1.stop();
        }
        if (soundEngin2 != null) {
            soundEngin2.stop();
        }
    }

// for DEBUG
    double  dbgFrame;
    double  maxFrame, minFrame, avgFrame;
    int     suuFrame;
    long    sumFrame;

    /**
     * minFrame starts at 1000 so that the first sample replaces it.
     */
    private void initDebug() {
        dbgFrame = 0;
        maxFrame = 0;
        minFrame = 1000;
        avgFrame = 0;
        suuFrame = 0;
        sumFrame = 0;
    }

    private void updateDebug() {
        // Frames per second from the last frame's work time, using long division: 12 ms gives 83,
        // and 0 ms counts as 1000.
        if (pathTime > 0) {
                dbgFrame = 1000 / pathTime;
        } else {
                dbgFrame = 1000;
        }
        // A sample either lowers the minimum or raises the maximum, never both, so the first
        // sample only sets the minimum.
        if (minFrame > dbgFrame) {
                minFrame = dbgFrame;
        } else if (maxFrame < dbgFrame) {
                maxFrame = dbgFrame;
        }
        suuFrame++;
        sumFrame += dbgFrame;
        // Integer division of the running sum, so the fractional part of the average is dropped.
        avgFrame = sumFrame / suuFrame;
    }

    private void paintDebug(Graphics g) {
        g.setColor(col_white);
        g.setFont(smallFont);
        // The frame statistics go near the bottom, and camPos and camAngle near the top.
        g.drawString(" min:" + minFrame + " max:" + maxFrame + " avg:" + avgFrame + " F:" + dbgFrame,
            16, height - smallFm.getHeight());

        g.drawString(" camPos:"
                                + "(" + camPos.x
                                + " , " + camPos.y
                                + " , " + camPos.z + ")"
                      + " camAngle:" 
                                + "(" + camAngle.x
                                + " , " + camAngle.y
                                + " , " + camAngle.z + ")", 16, smallFm.getHeight());
    }

}
