/*
 * Checks that when nothing listens at the endpoint, the run still finishes and every base reports
 * its single request as a failure. A free loopback port is found by binding a server socket and
 * closing it again, so nothing is listening there when the run starts.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The populate run against an endpoint on which nothing listens. Its own class, so its counts are
 * those of a JVM of its own.
 */
class AppPeuplementUnreachableTest {

    @Test
    void countsEveryRequestOfEveryBaseAsAFail(@TempDir Path dir) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Path input = Files.writeString(dir.resolve("papers.json"), AppPeuplementTest.papers("paper-1", "First paper", "Alice Martin"));

        String printed = AppPeuplementTest.run("-e", "http://localhost:" + port, input.toString());

        for (String base : AppPeuplementTest.BASES) {
            assertTrue(printed.contains("**** " + base + " ****\nrequests : 1\nsuccess : 0\nfails : 1\n"), printed);
        }
        // The run must still reach its closing banner rather than stop at the first failed
        // request.
        assertTrue(printed.endsWith("*** END ***\n"), printed);
    }
}
