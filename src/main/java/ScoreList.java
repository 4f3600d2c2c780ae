/*
 * Checks the player's name, sends the score to a server CGI, and maps each outcome to a message
 * code that Ending shows as two text lines. checkName returns a negative code for a bad name and
 * the wait code for a good one. AddScore sends the score, reads the reply's first line into rank,
 * and returns a success or error code; errorTrans marks the two retryable errors. getMessage1 and
 * getMessage2 give the upper and lower lines, and the success text uses rank as the last AddScore
 * left it.
 */
import java.applet.Applet;
import java.io.DataInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/******************************************************************************
 *
 *	ScoreList
 *	CGIを実行し、ランクインできたか調べる
 *
 ******************************************************************************/
public class ScoreList {
	public boolean enabled;
// ゲーム終了時のランクに乗っかっているかどうかのメッセージ

	//メッセージコード
	//0以上：成功
	//0よりしたは失敗
	private static final int MSGNO_OK =1;
	private static final int MSGNO_OUT =3;
	private static final int MSGNO_WAIT =2;
	private static final int MSGNO_NOTBEST = 4;
	//-1以下・・・主にデータ入力編
	private static final int MSGNO_OVER = -1;
	private static final int MSGNO_ANY = -2;
	private static final int MSGNO_SEND = -3;
	private static final int MSGNO_ZERO = -4;
	private static final int MSGNO_TIMEOUT = -5;

	//メッセージ文とかの定義
	//成功時に送る文字
	private static final String STR_OK = "You are the ";
	private static final String STR_OK2 = " prize!";
	private static final String STR_OUT = "Sorry. You didn't win a prize.";
	private static final String STR_NOTBEST = "Sorry, It isn't your best score.";
	private static final String STR_CLICK = "Click to return";
	private static final String STR_WAIT = "Please wait...";

	private static final String STR_BADNAME1 = "Make it less than ";
	private static final String STR_BADNAME2 = " characters.";
	private static final String STR_BADNAME3 = "The characters which you can input are";
	private static final String STR_BADNAME4 = "a-z or A-Z or 0-9 or blank or hyphen.";
	private static final String STR_BADNAME5 = "Please input your name.";

	private static final String STR_SENDERR1 = "Data transmitting error";
	private static final String STR_SENDERR2 = "Please try it one more time.";
	private static final String STR_SENDERR3 = "It's time out.";

	//CGIを指定する
	private static final String CGI_SCORE = "cgi/addScoreFL.cgi";

	//総合評価のためのスコア表の数
	private static final int SC_SUU = 300;	// ランクのサイズ
	private static final int NAME_LEN = 12;		// 名前の最大文字数

	/**
	 * Indexed by main.lang to fill p3. Only indices 0 and 1 exist; any other index throws inside
	 * AddScore's try and ends as MSGNO_SEND.
	 */
	private String[] LANG = { "", "e" };
	/**
	 * Starts at SC_SUU (300). Only AddScore changes it.
	 */
	protected int rank = SC_SUU;

	//メインアプリケーションを指す。
	private Race main;

	//コンストラクタ
	ScoreList( Applet nm ) {
		main = (Race)nm;
	}
	
    protected static String GetLankLayout( int no ) {
    	// Only exactly 1, 2 and 3 get st, nd and rd. For example, 1 gives " 1st" and 12 gives "
    	// 12th".
    	String ret = " " + no;
        switch ( no ) {
        case 1:
            ret += "st";
            break;
        case 2:
            ret += "nd";
            break;
        case 3:
            ret += "rd";
            break;
        default:
            ret += "th";
        }
        return ret;
    }


	//文字列チェック
    public int checkName( String nameOrg ) {
    	char[] nameTmp = new char[ NAME_LEN ];

    	// Surrounding whitespace is ignored for both the length check and the character check, so
    	// "  Bob  " is checked as "Bob".
    	String trimed = nameOrg.trim();
    	// １：１２文字を超えるとき怒られる
    	if ( trimed.length() > NAME_LEN ) {
    		return MSGNO_OVER;
    	}
    	// ２：未入力のとき 
    	if ( trimed.length() == 0 ) {
    		return MSGNO_ZERO;
    	}

    	// The buffer has room because the length was already limited to NAME_LEN.
    	trimed.getChars( 0, trimed.length(), nameTmp, 0 );

    	for ( int i = 0; i < trimed.length(); i++ ) {
    		char twoByte = nameTmp[i];
    		// Letters, digits, space and hyphen always pass. When main.lang is 0, characters at or
    		// above 0x100 also pass. The first character that fails returns MSGNO_ANY.
    		if ( ( twoByte >= 'a' ) && ( twoByte <= 'z' )) continue; 
    			else if ( ( twoByte >= 'A' ) && ( twoByte <= 'Z' )) continue;
    			else if ( ( twoByte >= '0' ) && ( twoByte <= '9' )) continue;
    			else if ( twoByte == ' ' ) continue;	// 1バイトの空白
    			else if ( twoByte == '-' ) continue;
    			else if ( main.lang == 0 ) {
    				// 言語0では2バイト文字も許可
    				if ( twoByte >= 0x100 ) continue;
    			}
    		return MSGNO_ANY;
    	}
    	return MSGNO_WAIT;
    }

    //文字列下側ラインの文字列
    public String getMessage2( int no ) {
    	// Unknown codes give an empty line.
    	switch ( no ) {
    	// 成功時
    	case MSGNO_OK:
    		return STR_CLICK;
    	case MSGNO_WAIT:
    		return STR_WAIT;
    	case MSGNO_OUT:
    		return STR_CLICK;
    	case MSGNO_NOTBEST:
    		return STR_CLICK;

    	// 各種エラーメッセージ
    	case MSGNO_OVER:
    		return STR_BADNAME1 + NAME_LEN + STR_BADNAME2;
    	case MSGNO_ANY:
    		return STR_BADNAME4;
    	case MSGNO_ZERO:
    		return STR_BADNAME5;
    	case MSGNO_SEND:
    		return STR_SENDERR2;
    	case MSGNO_TIMEOUT:
    		return STR_SENDERR2;
    	default:
        	return "";
    	}
    }

    //文字列上側ラインの文字列　
    public String getMessage1( int no ) {
    	switch ( no ) {
    	// 成功時
    	case MSGNO_WAIT:
    		return "";
    	case MSGNO_OUT:
    		return STR_OUT;
    	case MSGNO_NOTBEST:
    		return STR_NOTBEST;
    	case MSGNO_OK:
    		// Builds the place from the rank field, so it matches the last reply.
    		return STR_OK + GetLankLayout( rank ) + STR_OK2;

    	// 各種エラーメッセージが表示される
    	case MSGNO_OVER:
    		return "";
    	case MSGNO_ANY:
    		return STR_BADNAME3;
    	case MSGNO_ZERO:
    		return "";
    	case MSGNO_SEND:
    		return STR_SENDERR1;
    	case MSGNO_TIMEOUT:
    		return STR_SENDERR3;
    	default:
    		return "";
    	}
    }

    //ランキングの待ち画面の文字の表示
    public String getWaitMsg2() {
    	return getMessage2( MSGNO_WAIT );
    }

    public String getWaitMsg1() {
    	return getMessage1( MSGNO_WAIT );
    }


	// 1文字ずつURLエンコードし、"\" と "?" は別のバイト列に置き換える
	public String  encode2( String s){

		String s2 ="";
		String sTemp;
		int i;
		for (i=0;i<s.length();i++){
			// Each character is encoded on its own with the one-argument URLEncoder.encode, which
			// uses the platform default charset and turns a space into '+'.
			sTemp = URLEncoder.encode( s.substring( i, i + 1 ) );
			if ( sTemp.equals( "%5C" ) )
				sTemp = "%81%95";
			if ( sTemp.equals("%3F") )
				sTemp = "%81%60";
			s2 += sTemp;
		}

		return s2;
  	}

	public int AddScore( String name, int carNo, int highPoint ) {
		main.showStatus( "NOW SENDING ..." );

		// 長すぎる名前は切り詰める
		if (name.length()> NAME_LEN) {
			// The name is cut to NAME_LEN characters before trimming.
			name = name.substring(0, NAME_LEN);
		}

		try {
			String p;
			//body 本体を作る
			p="p0=SCORE_KEY&p1=" + highPoint + "&p2=" + carNo + "&p3=" + LANG[main.lang] + "&nm=" + encode2( name.trim() );

			//パスを作る
			URL url = new URL(main.getCodeBase(),CGI_SCORE+"?"+p);

			//URLコネクションを得る = URL接続を開く
			URLConnection urlc = url.openConnection();

			urlc.setDoInput(true);		//入力を使う
			// Turning caches off makes every send reach the server.
			urlc.setUseCaches(false);	//キャッシュは不要

			// The first reply line must be an integer. A missing line or non-numeric text throws,
			// and that ends as MSGNO_SEND; the stream is closed either way.
			try (DataInputStream fromServer = new DataInputStream(urlc.getInputStream())) {
				rank = Integer.parseInt( fromServer.readLine() );
			}

			main.showStatus( " " );

			// サーバからの返り値
			if ( rank > SC_SUU ) return MSGNO_OUT;
			if ( rank == 0 ) return MSGNO_NOTBEST;
			if ( rank == -1 ) return MSGNO_TIMEOUT;

			return MSGNO_OK;

		} catch ( Exception e ) {
			// The exception text is printed and shown in the status bar only in debug mode.
			if ( main.debug ) {
				System.out.println( "ScoreList: error" + e );
				main.showStatus( "ScoreList: error" + e );
			} else {
				System.out.println( "ScoreList: error" );
				main.showStatus( "ScoreList: error" );
			}
		}

		//テスト動作のために・・・
		if ( main.debug ) {
			// In debug mode a failed send still reports success, and the message uses whatever
			// rank was last stored.
			return MSGNO_OK;
		}
		return MSGNO_SEND;
	}

	public boolean errorTrans( int no ) {
		// Only MSGNO_SEND and MSGNO_TIMEOUT count as transfer errors, and for these Ending
		// re-enables OK and Cancel.
		if ( no == MSGNO_SEND ) return true;
		if ( no == MSGNO_TIMEOUT ) return true;

		return false;
	}

}
