/*
 * A JUnit ExternalResource used as a class rule. Before a test class runs, it picks a free local
 * port, starts the Python server script as a child process and polls the server until it answers
 * with 200. After the class, it stops the process. Tests build their server clients from url.
 */
package yo.lib.model;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.rules.ExternalResource;

/**
 * Runs the stand-in weather and location server (stubs/server/server.py) on a free local port
 * for the tests that talk to it: a class rule.
 */
public final class StandInServer extends ExternalResource {
    private Process process;
    public String url;

    @Override
    protected void before() throws IOException, InterruptedException {
        int port;
        // Binding port 0 makes the OS pick a free port; closing the socket releases it for the
        // script to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        url = "http://127.0.0.1:" + port;
        // The working directory is set to user.dir so the relative script path resolves.
        // Discarding the output keeps an unread pipe from filling up and stalling the child
        // process.
        process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "" + port)
                .directory(new File(System.getProperty("user.dir")))
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        // Connection failures are retried every 100 ms until 10 s have passed, then the last
        // failure is rethrown.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url + "/?q=lon").openConnection();
                if (connection.getResponseCode() == 200) return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) throw e;
            }
            Thread.sleep(100);
        }
    }

    @Override
    protected void after() {
        // Ends the child process once the class's tests are done.
        process.destroy();
    }
}
