/*
 * Runs the end-of-race screen for the applet. start resets the state for a round, and update is
 * then called repeatedly. After ctrEnd counts down, update either shows the name-entry widgets
 * through StartEntry or goes straight to MODE_LIST with sended set. In MODE_LIST, Paint draws the
 * two message lines and the Botan button, and update forwards pointer input to that button. action
 * handles the OK and Cancel clicks: OK validates and sends the score through main.sl, and Cancel
 * sets sendEnd. setMessage re-centres both message lines after each result.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.TextField;

//class Ending
public class Ending {
	/**
	 * Holds the last name taken by OK. StartEntry puts it back into the text field, so a repeat
	 * entry starts with focus on OK rather than on the field.
	 */
	protected String strName;
	private static final int TIME_END = 30;	//ゲーム終了モード移行時間（少し待った方がいいかも？）
	public int MIN_SCORE = 0;

	private boolean needEntry;			// Entryが必要かどうか

	//トータルタイム表示
	protected int totalTime;
	protected String strTotalTime;
	private static final String strTotalRec = "Total: ";
	private int lenStrTotal;

	private boolean flgNewRecord;				// 記録更新か

	//新記録出来た場合のメッセージ
	private static final String STR_NEWREC = "It's new record !";
	private int lenStrNew;
	private static final String STR_LANKING = "Nice play !";
	private static final String STR_NAMEIN = "Please input your name.";

	private static final String strClick = "Click to return";

	private String strLank;
	private String strNameIn;

	private int counter;						// タイマー・カウンター
	private int ctrEnd;							// ゲーム終了カウンター
	private int lankX;
	private int lankY;
	private int nameX;
	private int nameY;

	private int lank;				// ゲームのランク

	//ゲーム終了時の各モード定義（ランキング表示も）
	private int mode;
	/**
	 * mode starts at MODE_END in start and changes to MODE_LIST once ctrEnd reaches 0. No other
	 * value is ever assigned.
	 */
	private static final int MODE_END = 0;
	private static final int MODE_LIST = 5;

	/**
	 * Used for layout, the ScoreList in sl, myCar and repaint. The constructor's cast means the
	 * Applet passed in must be a Race.
	 */
	private Race main;

	// ランキング入力用のエディットボタン
	private TextField txtName;
	// ランキング入力用のボタン
	private Button btnOk;
	private Button btnCancel;

	// ランキング送信フラグ
	private boolean sended;
	// ランキング入力終了フラグ
	private boolean sendEnd;

	/**
	 * carNo and highPoint are only stored by start and passed on to AddScore when OK is clicked.
	 */
	private int carNo;				// 車の種類
	private int highPoint;

	// リスタートボタン
	private final static String[] STR_BTN_LABEL
			= { "GAME OVER", "NEXT STAGE", "ALL STAGE CLEAR!" };
	/**
	 * Its label is set per round by start. It is painted and polled only in MODE_LIST.
	 */
	private Botan btnNext;			// ボタン

	// コンストラクタ
	public Ending( Applet ap ) {
		main =  (Race)ap;

		// FlowLayoutを設定
		main.setLayout
			( new FlowLayout( FlowLayout.CENTER, 10, Race.height/2 ) );


		// ランキング入力用の文字列入力ボタンを生成
		txtName = new TextField( 16 );
		// 同ボタン
		btnOk = new Button( "OK" );
		//ランキング入力用のボタン
		btnCancel = new Button( "Cancel" );


		// ランキング入力エレメントを配置
		main.add( txtName );
		// The three widgets are added to the applet once here. Later rounds only show, hide,
		// enable and disable them.
		main.add( btnOk );
		main.add( btnCancel );


		strName = new String();			//ヌルだとダメ！

		// Hides the widgets at once, so they appear only after StartEntry.
		StopEntry();

		// The shifts halve width and height, which centres the button on the screen.
		btnNext = new Botan( Race.width>>1, Race.height>>1,"NEXT", Race.mediumFont, Race.mediumFm, Color.green, Color.cyan, Color.white );

	}

	/**
	 * endStgMode picks the button label and must be 0 to 2. ctrEnd = 1 means the first update call
	 * already leaves MODE_END.
	 */
	public void start( int endStgMode, boolean entry, int carNo, int totalPoint ) {
		mode =  MODE_END;
		ctrEnd = 1;
		counter = 0;
		// Clears MyCar's key buffer so that keys held when the race ended do not stay set.
		main.myCar.clearKeybuf();

		needEntry = entry ;
		this.carNo = carNo;
		highPoint = totalPoint;

		btnNext.setString( STR_BTN_LABEL[ endStgMode ] ); // モードでラベルを変える
		btnNext.init();
	}

	public void Stop(){
	}

	//ランキングの入力を開始する
	public void StartEntry() {
		mode = MODE_LIST;
		//ランキング入力モード
		strLank = "";
		strNameIn = STR_NAMEIN;
		// Centres each line horizontally and places it one or two font heights above the text
		// field at three quarters of the height. For example, width 400, string width 100, height
		// 480 and font height 20 give lankX 150, lankY 320 and nameY 340, with the field at y 360.
		lankX = ( Race.width -
			Race.lankingFm.stringWidth( strLank ) ) / 2;
		lankY = Race.height*6/8 -
			Race.lankingFm.getHeight()*2;
		nameX = ( Race.width -
			Race.lankingFm.stringWidth( strNameIn ) ) / 2;
		nameY = Race.height*6/8 -
			Race.lankingFm.getHeight();

		// 各コンポーネントの色指定
		txtName.setBackground( Race.col_white );
		txtName.setForeground( Race.col_black );
		btnOk.setBackground( Race.col_gray );
		btnOk.setForeground( Race.col_black );
		btnCancel.setBackground( Race.col_gray );
		btnCancel.setForeground( Race.col_black );

		// 各コンポーネントのサイズ指定
		txtName.resize( Race.width/2, Race.height*3/32 );
		btnOk.resize( Race.width/4, Race.height/16 );
		btnCancel.resize( Race.width/4, Race.height/16 );

		// 各コンポーネントの移動
		txtName.move( Race.width/2 - Race.width/4, Race.height*6/8 );
		// With width 400, OK goes to x 50 and Cancel to x 250, each 100 wide, on either side of
		// centre at seven eighths of the height. The text field spans x 100 to 300.
		btnOk.move( Race.width/2 -
				Race.width/8 - Race.width/4,
				Race.height*7/8 );
		btnCancel.move( Race.width/2 - Race.width/8 + Race.width/4,
				Race.height*7/8 );

		// コンポーネントの各種フラグの設定
		txtName.show();
		btnOk.show();
		btnCancel.show();
		txtName.enable();
		btnOk.enable();
		btnCancel.enable();

		// An empty preloaded name puts focus in the field so the player can type; otherwise focus
		// goes to OK.
		txtName.setText( strName );
		if ( txtName.getText().equals( "" ) ) {
			txtName.requestFocus();
		} else {
			btnOk.requestFocus();
		}

		// Both flags are reset for every new entry round.
		sended = false;
		sendEnd = false;
	}

	// ランキングの入力を終了する
	public void StopEntry() {
		txtName.hide();
		btnOk.hide();
		btnCancel.hide();
	}

	// 入力終了後に、終了処理してもらう
	public void endEntry() {
		// Hides the widgets only after a successful send during entry. In any other state it does
		// nothing.
		if ( mode == MODE_LIST && sended ) {
			StopEntry();
			Stop();
		}
	}

	// ゲームが終了したか？
	public boolean isEndEntry() {
		// Becomes true only when a Button other than OK is clicked.
		return sendEnd;
	}

	// データは、送信されたか？
	public boolean isSended() {
		// True after an accepted send, or right away when no entry was needed.
		return sended;
	}



	public void Paint( Graphics g ){
		switch ( mode ) {
		case MODE_END:
			break;
		case MODE_LIST:			//ランキングの表示モード
			// 変数needEntryでランキング入力のメッセージを表示するかしないかを決める
			if ( needEntry ) {
				// The two message lines are drawn only when entry is needed, but the button is
				// drawn in both cases.
				g.setFont( Race.lankingFont );
				g.setColor( Color.white );
				g.drawString( strLank, lankX, lankY );
				g.drawString( strNameIn, nameX, nameY );
			}
			btnNext.paint( g );
			break;
		}
	}

	/**
	 * Returns btnNext's result only in MODE_LIST and false otherwise. Because start sets ctrEnd to
	 * 1, the first call decrements it to 0 and switches mode.
	 */
	public boolean update( int x, int y, boolean flg ) {
		switch ( mode ) {
		case MODE_END:
			counter++;
			ctrEnd--;
			if ( ctrEnd <= 0 ) {
				// ランキング入力フラグが設定されている場合
				if ( needEntry ) {
					//ランキングはここでスタート
					StartEntry();
					return false;
				} else {
					//次エフェクトモードへ
					mode = MODE_LIST;
					// With no entry needed, sended is set so callers treat the round as already
					// sent.
					sended = true;
					return false;
				}
			}
			return false;

		case MODE_LIST:					//ランキング待機モードにおいて
			return btnNext.update( x, y, flg );
		}
		return false;
	}

	// ボタンが押されたときの処理
	// trueならイベントを処理できた？
	public boolean action( Event evt, Object what ) {

		// イベントが、ボタンオブジェクトなら
		if ( evt.target instanceof Button ) {
			// A disabled OK means a send has been made or is in progress. Clicks are then
			// swallowed but reported as handled.
			if ( !btnOk.isEnabled() ) {
				// ボタンが無効状態なら無視
				return true;
			}
			// 変数 btnOk がクリックされた
			if ( ( ( String ) what ).equals( btnOk.getLabel() ) ) {

				strName =  txtName.getText();

                // A negative code rejects the name and leaves the widgets enabled. A valid name
                // yields the wait code, so the wait message is set before sending.
                int ret = main.sl.checkName( strName );
				setMessage( ret );
				// 未入力などの場合
				if ( ret < 0 ) {
					txtName.requestFocus();// 文字入力コンポーネントにフォーカスを合わせる
					return true;
				}

				// Disabling all three widgets before the send stops a second click from sending
				// again.
				txtName.disable(); // ボタンを使用禁止
				btnOk.disable();
				btnCancel.disable();

				main.repaint();

				// 得点をまず　ＣＧＩに送る
				ret = main.sl.AddScore( strName, carNo, highPoint );
				setMessage( ret );
				// On a retryable error, only OK and Cancel are re-enabled; the text field stays
				// disabled. On success everything stays disabled until endEntry hides it.
				if ( !main.sl.errorTrans( ret )) {
					sended = true; // 送信の成功をメインルーチンに伝える
				} else {
					btnOk.enable(); // ボタンを再活性化
					btnCancel.enable();
					btnOk.requestFocus();
				}
			} else {

				StopEntry();

				sendEnd = true; // 入力の終了をメインルーチンに伝える
				Stop();			//ゲーム終了時の処理へ
			}
			return true;
		}
		// Events not from a Button are left unhandled.
		return false;			//何もしない場合
	}

	// 文字列に設定
	private void setMessage( int msgNo ) {

		// Both lines come from ScoreList by code, and their x positions are recomputed for the new
		// widths. The y positions are kept.
		strNameIn = main.sl.getMessage2( msgNo );
		nameX = (Race.width - Race.lankingFm.stringWidth( strNameIn )) / 2;

		strLank = main.sl.getMessage1( msgNo );
		lankX = ( Race.width - Race.lankingFm.stringWidth( strLank )) / 2;

	}

	/**
	 * Both getters delegate to btnNext.
	 */
	public int getBtnX() {
		return btnNext.getX();
	}

	public int getBtnY() {
		return btnNext.getY();
	}

}
