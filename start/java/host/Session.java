package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** One run of the app under Robolectric, driven by the commands on standard input. */
@RunWith(RobolectricTestRunner.class)
public class Session {
    static final String LINK_PROPERTY = "host.link";
    private static final String END = "\u0000end";

    @Test
    public void run() throws Exception {
        Host host = new Host(System.out);
        host.start(System.getProperty(LINK_PROPERTY));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception ignored) {
                // end of input
            }
            lines.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (line == null) {
                host.idle();
            } else if (line.equals(END)) {
                host.quit();
                return;
            } else if (!host.command(line)) {
                return;
            }
        }
    }
}
