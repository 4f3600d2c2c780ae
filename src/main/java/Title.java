import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.util.Date;

public class Title
{
	private static final String	titleStr	= "BATTLE";
	private static final String	strSub		= "Fastest Lap";
	private static final String STR_COPY	= "Copyright ";
	private static final String	STR_HN		= " EXAMPLESOFT";
	private String				strCopyright;				// コピーライト
	private static final int	YEAR		= 2001;			// 開始年
	private int mode;	// 遷移モード
	private static final int        MODE_TITLE    = 0;
	private static final int        MODE_LIST     = 5;
	private static final int CNT_MAX			= 20;	// カウンターマックス
	private int count;								// カウンター
	private boolean flgBlink;						// 点滅のフラグ

	// タイトルの表示位置
	private int titleX;
	private int titleY;
	private int titleIndex;
	private int titleLen;
	private int subX;
	private int subY;
	private int mh;

	// ボタン
	private Botan btnStart;
	private Botan btnPrev;
	private Botan btnNext;

	private Race main;

	/**
	 * コンストラクタ
	 */
	public Title(Applet applet)
	{
		// The applet must be a Race, or the cast throws ClassCastException; Race's static fonts
		// and size are read right away for button placement.
		main = (Race)applet;
		mh = Race.smallFm.getHeight();
		// START sits three small-font lines above the bottom edge; PREV and NEXT sit five lines
		// up, at a quarter and three quarters of the width.
		btnStart = new Botan(Race.width / 2, Race.height - mh * 3, "START", Race.smallFont, Race.smallFm, Color.green, Color.cyan, Color.white);
		btnPrev = new Botan(Race.width / 4, Race.height - mh * 5, "PREV", Race.mediumFont, Race.mediumFm, Color.green, Color.cyan, Color.white);
		btnNext = new Botan(Race.width * 3 / 4, Race.height - mh * 5, "NEXT", Race.mediumFont, Race.mediumFm, Color.green, Color.cyan, Color.white);
	}

	public void Start()
	{
		mode = MODE_TITLE;
		count = CNT_MAX;
		// Shifting right by one halves the spare width, which centres the text; the subtitle is
		// placed one title-font line above the title.
		titleX = (Race.width - Race.titleFm.stringWidth(titleStr)) >> 1;
		titleY = (Race.height >> 1) - Race.titleFm.getHeight();
		subX = (Race.width - Race.titleFm.stringWidth(strSub)) >> 1;
		subY = titleY - Race.titleFm.getHeight();
		titleIndex = 0;
		titleLen = titleStr.length();
		flgBlink = true;
		btnStart.init();
		btnPrev.init();
		btnNext.init();
		// Syncs PREV/NEXT with the current selection, so a choice already at a list end starts
		// with that button disabled.
		btnActive();
		int year = getYYYY();
		strCopyright = STR_COPY + String.valueOf(YEAR);
		if(year > YEAR) {
			strCopyright += "-" + String.valueOf(year);
		}
		strCopyright += STR_HN;
	}

	/**
	 * 現在の西暦を取得
	 */
	private int getYYYY()
	{
		// Date.getYear counts from 1900, so adding 1900 gives the calendar year.
		return new Date().getYear() + 1900;
	}

	public void Stop()
	{
	}

	public boolean EndOk(boolean f)
	{
		Stop();
		return true;
	}

	public void paint(Graphics g)
	{
		switch (mode) {
			case MODE_TITLE:
				g.setFont(Race.titleFont);
				g.setColor(Race.col_yellow);
				g.drawString(titleStr, titleX, titleY);

				g.setColor(Color.cyan);
				g.drawString(strSub, subX, subY);

				g.setFont(Race.smallFont);
				g.setColor(Race.col_white);
				g.drawString(strCopyright, (Race.width - Race.smallFm.stringWidth(strCopyright)) >> 1, Race.height - mh);
				btnStart.paint(g);
				btnPrev.paint(g);
				btnNext.paint(g);
				break;
			default:
		}
	}

	/**
	 * PREV serves as the left target and NEXT as the right target.
	 */
	public int getMouseLeftX()
	{
		return btnPrev.getX();
	}
	public int getMouseLeftY()
	{
		return btnPrev.getY();
	}
	public int getMouseRightX()
	{
		return btnNext.getX();
	}
	public int getMouseRightY()
	{
		return btnNext.getY();
	}
	public int getStartX()
	{
		return btnStart.getX();
	}
	public int getStartY()
	{
		return btnStart.getY();
	}

	public void update(int mouseX, int mouseY, boolean mouseDown)
	{
		switch (mode) {
			case MODE_TITLE:
				// Each button is polled on every call, and a true result triggers its action.
				if(btnStart.update(mouseX, mouseY, mouseDown)) {
					main.startGame();
				}
				if(btnPrev.update(mouseX, mouseY, mouseDown)) {
					main.selectCar(-1);
					// Re-evaluates the enabled state after the selection changes.
					btnActive();
				}
				if(btnNext.update(mouseX, mouseY, mouseDown)) {
					main.selectCar(1);
					btnActive();
				}
				// The count runs from CNT_MAX down past zero, so flgBlink flips once every 21
				// updates.
				count--;
				if (count < 0) {
					count = CNT_MAX;
					if(flgBlink == true) {
						flgBlink = false;
					} else {
						flgBlink = true;
					}
				}
				break;
		}
	}

	/**
	 * PREV is disabled when Race reports the selection at its minimum, and NEXT when it is at its
	 * maximum; otherwise each is enabled.
	 */
	protected void btnActive()
	{
		if(main.isMinPrev()) {
			btnPrev.deactive();
		} else {
			btnPrev.active();
		}
		if(main.isMaxNext()) {
			btnNext.deactive();
		} else {
			btnNext.active();
		}
	}
}
