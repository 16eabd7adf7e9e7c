/*
 * Builds TorDaemon from a torrc whose control and SOCKS ports are Unix sockets in a temporary
 * folder, then opens a connection through the SOCKS connector to an echo server on loopback.
 * Robolectric runs the test so that Android's LocalSocket, shadowed over Java Unix-domain sockets,
 * can reach that socket. The test checks that five bytes make the round trip, that the daemon
 * recorded exactly one isolation credential made from the run's secret and the target host, and
 * that a host off this machine is refused with a SOCKS error.
 */
package org.melrano.core.socks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.melrano.transport.TorDaemon;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Set;

/** Sockets through the Tor daemon stand-in's SOCKS port, isolated by the run's secret. */
@RunWith(RobolectricTestRunner.class)
public class TorSocketFactoryTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private TorDaemon daemon;

    @After
    public void tearDown() {
        // The daemon is stopped only if start() succeeded.
        if (daemon != null) daemon.stop();
    }

    @Test
    public void reachesLoopbackServerWithIsolationCredentialsAndNothingElse() throws Exception {
        File socks = new File(folder.getRoot(), "socks");
        File torrc = folder.newFile("torrc");
        // IsolateSOCKSAuth asks Tor to keep streams with different SOCKS credentials on separate
        // circuits, which is what makes the recorded credentials meaningful.
        Files.write(torrc.toPath(), ("ControlPort unix:" + new File(folder.getRoot(), "control")
                + "\nSocksPort unix:" + socks + " IsolateSOCKSAuth\n")
                .getBytes(StandardCharsets.UTF_8));
        daemon = TorDaemon.start(torrc);
        SocksIsolationSecret secret = new SocksIsolationSecret(new SecureRandom());
        TorSocketFactory factory =
                new TorSocketFactory(new LocalTorSocksConnector(socks), secret);

        // Port 0 picks a free port, with a backlog of one, bound only to the loopback address.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread echo = new Thread(() -> {
                try (Socket s = server.accept()) {
                    // Echoes exactly five bytes and then closes; an IOException just ends the
                    // thread.
                    s.getOutputStream().write(s.getInputStream().readNBytes(5));
                } catch (IOException ignored) {
                }
            });
            echo.start();
            try (Socket s = factory.createSocket("127.0.0.1", server.getLocalPort())) {
                s.getOutputStream().write("hello".getBytes(StandardCharsets.US_ASCII));
                byte[] back = new byte[5];
                // readFully blocks until all five bytes are back, since a single read may return
                // fewer.
                new DataInputStream(s.getInputStream()).readFully(back);
                assertArrayEquals("hello".getBytes(StandardCharsets.US_ASCII), back);
            }
            // Joining before the assertions ensures the echo side has finished before the daemon's
            // credentials are read.
            echo.join();
        }
        // One connection gives one credential: the secret's value and the target host joined by a
        // colon.
        assertEquals(Set.of(secret.value() + ":127.0.0.1"), daemon.getIsolationCredentials());

        try {
            // There is no route off this machine, so the test expects an IOException instead of a
            // connection.
            factory.createSocket("example.com", 443).close();
            fail();
        } catch (IOException e) {
            // Reply 2: not allowed; there is no network beyond this machine.
            assertTrue(e.getMessage(), e.getMessage().endsWith("SOCKS reply 2"));
        }
    }
}
