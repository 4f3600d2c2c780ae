/*
 * Drives the name entry after a finished final stage through AWT components found in the Race
 * applet, first against a ScoreServer on a free local port and again after that server is stopped.
 * A second test calls ScoreList's name checks and messages directly. Button presses go through
 * oshite on the event thread, while keys and waiting go through Shiken.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Button;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import org.junit.jupiter.api.Test;

class EntryTest {
    /**
     * txt and btn search only the applet's direct children and throw when nothing matches, so a
     * missing control fails the test at once.
     */
    static TextField txt(Race r) {
        for (Component c : r.getComponents()) {
            if (c instanceof TextField) {
                return (TextField)c;
            }
        }
        throw new IllegalStateException("no name field");
    }

    static Button btn(Race r, String label) {
        for (Component c : r.getComponents()) {
            if (c instanceof Button && ((Button)c).getLabel().equals(label)) {
                return (Button)c;
            }
        }
        throw new IllegalStateException("no button " + label);
    }

    static void oshite(Button b) throws Exception {
        // invokeAndWait returns only after the event is handled on the AWT event thread, so the
        // asserts that follow see its effect.
        EventQueue.invokeAndWait(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
    }

    // 最後のステージを 1 位で終えて名前の入力を開く
    static void entry(Race r) {
        // '3' must first bring MODE_GAME before '1' is pressed; then the wait is for MODE_ENDING
        // with the name field shown, for up to 5 s.
        Shiken.osu(r, '3');
        Shiken.matsu(() -> r.mode == Race.MODE_GAME, 3000);
        Shiken.osu(r, '1');
        Shiken.matsu(() -> r.mode == Race.MODE_ENDING && txt(r).isVisible(), 5000);
    }

    // 名前を送ると順位が返り、クリックでタイトルへ。同じ名前の低い点はベストではない。
    // サーバがないと送信エラーで OK と Cancel がまた使え、Cancel でタイトルへ
    @Test
    void sendsScoreToServer() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound and
        // given to the applet as its code base.
        HttpServer s = ScoreServer.start(0, new File("target/classes"));
        URL base = new URL("http://127.0.0.1:" + s.getAddress().getPort() + "/");
        // score=0 sets the ending's MIN_SCORE, as StartTest shows for score=123.
        AppletFrame f = AppletFrame.start(base, 640, 480, "debug=1", "score=0", "wait=10");
        Race r = f.race;
        try {
            Shiken.matsu(() -> r.mode == Race.MODE_TITLE, 10000);
            entry(r);
            txt(r).setText("");
            oshite(btn(r, "OK"));
            assertTrue(btn(r, "OK").isEnabled(), "an empty name keeps the field");
            txt(r).setText("Taro Yamada");
            oshite(btn(r, "OK"));
            assertTrue(r.ending.isSended());
            // The expected text has two spaces before 1st.
            assertEquals("You are the  1st prize!", r.sl.getMessage1(1));
            // The return value of AddScore is passed to getMessage1 to get the text shown for it.
            assertEquals("Sorry, It isn't your best score.", r.sl.getMessage1(r.sl.AddScore("Taro Yamada", 2, 1)));
            assertEquals("You are the  2nd prize!", r.sl.getMessage1(r.sl.AddScore("Hanako", 2, 1)));
            // The click at (10, 10) leaves the result screen; mouseUp is sent only after the title
            // shows.
            r.mouseDown(null, 10, 10);
            Shiken.matsu(() -> r.mode == Race.MODE_TITLE, 3000);
            r.mouseUp(null, 10, 10);
            // タイトルのキーが効くように、アプレットにフォーカスが戻る
            Shiken.matsu(r::isFocusOwner, 3000);

            // With the server stopped, the next send fails.
            s.stop(0);
            entry(r);
            r.debug = false;    // 送信の失敗を送信済みにしない
            oshite(btn(r, "OK"));
            assertFalse(r.ending.isSended());
            assertTrue(btn(r, "OK").isEnabled() && btn(r, "Cancel").isEnabled(), "retry");
            oshite(btn(r, "Cancel"));
            Shiken.matsu(() -> r.mode == Race.MODE_TITLE, 3000);
            assertFalse(txt(r).isVisible());
        } finally {
            f.close();
            // Stopping again here frees the port when an assert fails before the first stop.
            s.stop(0);
        }
    }

    // 名前の誤りと送信エラーのメッセージ
    @Test
    void namesAndSendErrors() {
        AppletFrame f = Shiken.hiraku();
        try {
            ScoreList sl = f.race.sl;
            assertEquals("Please input your name.", sl.getMessage2(sl.checkName("  ")));
            assertEquals("Make it less than 12 characters.", sl.getMessage2(sl.checkName("abcdefghijklm")));
            assertEquals("The characters which you can input are", sl.getMessage1(sl.checkName("a!b")));
            assertEquals("Please wait...", sl.getMessage2(sl.checkName("Ab 1-z")));
            // file: の code base には CGI がない
            int ret = sl.AddScore("Taro", 0, 5);
            assertTrue(sl.errorTrans(ret));
            assertEquals("Data transmitting error", sl.getMessage1(ret));
        } finally {
            f.close();
        }
    }
}
