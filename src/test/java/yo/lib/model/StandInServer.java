package yo.lib.model;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/**
 * Runs the stand-in weather and location server (stubs/server/server.py) on a free local port
 * for the tests that talk to it.
 */
public final class StandInServer {
    private final Process process;
    public final String url;

    public StandInServer() throws IOException, InterruptedException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        url = "http://127.0.0.1:" + port;
        process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "" + port)
                .directory(new File(System.getProperty("user.dir")))
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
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

    public void stop() {
        process.destroy();
    }
}
