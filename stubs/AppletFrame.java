// Stand-in for the web browser / applet viewer that hosted the Race applet:
// it shows the applet in a window and plays the host's part (AppletStub and
// AppletContext), nothing more.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("removal") // java.applet is deprecated for removal since 9
public class AppletFrame extends Frame {
    public final Race race;
    private final URL codeBase;
    private final Map<String, String> params = new HashMap<>();
    private volatile boolean active;

    // args: code base URL, width, height, then name=value applet parameters
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: AppletFrame CODEBASE_URL WIDTH HEIGHT [name=value ...]");
            System.exit(2);
        }
        String[] params = new String[args.length - 3];
        System.arraycopy(args, 3, params, 0, params.length);
        AppletFrame f = start(new URL(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), params);
        f.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                f.close();
                System.exit(0);
            }
        });
    }

    private AppletFrame(Race race, URL codeBase, String[] params) {
        super("Race");
        this.race = race;
        this.codeBase = codeBase;
        for (String p : params) {
            int i = p.indexOf('=');
            if (i < 0) {
                throw new IllegalArgumentException("parameter is not name=value: " + p);
            }
            this.params.put(p.substring(0, i), p.substring(i + 1));
        }
    }

    // Shows a new Race at exactly width x height, then runs its init() and start().
    public static AppletFrame start(URL codeBase, int width, int height, String... params) {
        AppletFrame f = new AppletFrame(new Race(), codeBase, params);
        Dimension size = new Dimension(width, height);
        f.race.setStub(f.new Host());
        f.race.setPreferredSize(size);
        f.race.setSize(size);
        f.add(f.race);
        f.setResizable(false);
        f.pack();
        f.setLocationRelativeTo(null);
        f.setVisible(true);
        // The frame's insets are known for sure only once it shows: pack again until they fit.
        for (int i = 0; i < 20 && !f.race.getSize().equals(size); i++) {
            f.pack();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (!f.race.getSize().equals(size)) {
            f.dispose();
            throw new IllegalStateException("applet is " + f.race.getSize() + ", not " + size);
        }
        f.race.init();
        f.active = true;
        f.race.start();
        return f;
    }

    // Stops and destroys the applet, then closes the window.
    public void close() {
        active = false;
        race.stop();
        race.destroy();
        dispose();
    }

    // The applet's stub and context. (A separate class because Window has its own isActive().)
    private class Host implements AppletStub, AppletContext {
        public boolean isActive() { return active; }
        public URL getDocumentBase() { return codeBase; }
        public URL getCodeBase() { return codeBase; }
        public String getParameter(String name) { return params.get(name); }
        public AppletContext getAppletContext() { return this; }
        public void appletResize(int width, int height) { }

        public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
        public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
        public Applet getApplet(String name) { return null; }
        public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.<Applet>singletonList(race)); }
        public void showDocument(URL url) { }
        public void showDocument(URL url, String target) { }
        public void showStatus(String status) { setTitle(status); }
        public void setStream(String key, InputStream stream) { }
        public InputStream getStream(String key) { return null; }
        public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
    }
}
