package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import socialmedia.SocialMediaServer;

/**
 * The start program: bin/bliss [--link URI] [--social PACKAGE:CHANNEL:KOL]...
 * It starts the stand-in servers on loopback, then the app under Robolectric (Session), which
 * reads commands from standard input.
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws Exception {
        SocialMediaServer social = new SocialMediaServer();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--link") && i + 1 < args.length) {
                System.setProperty(Session.LINK_PROPERTY, args[++i]);
            } else if (args[i].equals("--social") && i + 1 < args.length) {
                String[] record = args[++i].split(":", 3);
                if (record.length != 3) {
                    usage();
                }
                social.addRecord(record[0], record[1], record[2]);
            } else {
                usage();
            }
        }
        // the setting that points the app's SocialMediaClient at the stand-in server
        System.setProperty("social.media.url", social.url());
        System.out.println("server social-media " + social.url());
        Result result = new JUnitCore().run(Session.class);
        social.close();
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void usage() {
        System.err.println("usage: bin/bliss [--link URI] [--social PACKAGE:CHANNEL:KOL]...");
        System.exit(2);
    }
}
