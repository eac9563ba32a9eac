package com.pelrolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MJPEGServerTest {
    private final MJPEGServer server = new MJPEGServer();

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void clientWithoutAdminCredentialsGets401() throws Exception {
        server.start();
        assertTrue(NDIPackageTest.awaitPort(true));
        // One request carries no Authorization header and the other a header the server refuses;
        // both must get the challenge.
        for (String credentials : new String[] {"", "Authorization: Basic YWRtaW46d3Jvbmc=\r\n"}) {
            try (Socket socket = request(credentials)) {
                String head = readHead(socket.getInputStream());
                assertTrue(head, head.startsWith("HTTP/1.1 401"));
                assertTrue(head, head.contains("WWW-Authenticate: Basic"));
            }
        }
    }

    @Test
    public void authorisedClientsEachGetThePushedFramesUntilStop() throws Exception {
        server.start();
        assertTrue(NDIPackageTest.awaitPort(true));
        Socket first = request("Authorization: Basic YWRtaW46YWRtaW4=\r\n");
        Socket second = request("Authorization: Basic YWRtaW46YWRtaW4=\r\n");
        // After the part head, exactly Content-Length bytes are read and compared with what was
        // pushed.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 13, 10, (byte) 0xFF, (byte) 0xD9};
        for (Socket socket : new Socket[] {first, second}) {
            InputStream in = socket.getInputStream();
            String head = readHead(in);
            assertTrue(head, head.startsWith("HTTP/1.1 200"));
            assertTrue(head, head.contains("Content-Type: multipart/x-mixed-replace; boundary=EmajenStreamBoundary\r\n"));
            // Pushed only after this client's head is read, so the client is already registered;
            // the second push also reaches the first client, whose unread data is drained below.
            server.pushFrame(jpeg);
            String part = readHead(in);
            assertTrue(part, part.startsWith("--EmajenStreamBoundary\r\nContent-Type: image/jpeg\r\n"));
            assertTrue(part, part.contains("Content-Length: " + jpeg.length + "\r\n"));
            assertArrayEquals(jpeg, in.readNBytes(jpeg.length));
        }
        server.stop();
        for (Socket socket : new Socket[] {first, second}) {
            InputStream in = socket.getInputStream();
            while (in.read() != -1) {
                // frames sent before stop() closed the connection
            }
        }
        assertTrue(NDIPackageTest.awaitPort(false));
    }

    private static Socket request(String headers) throws IOException {
        Socket socket = new Socket("127.0.0.1", 8080);
        // The read timeout makes a reply that never comes fail the test instead of hanging it.
        socket.setSoTimeout(5000);
        socket.getOutputStream().write(("GET / HTTP/1.1\r\nHost: localhost\r\n" + headers + "\r\n").getBytes(StandardCharsets.US_ASCII));
        return socket;
    }

    /** Reads up to and including the blank line that ends a head. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Checks the whole buffer after each byte; at end of stream it returns whatever was read,
        // complete head or not.
        while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b == -1) break;
            head.write(b);
        }
        return head.toString(StandardCharsets.US_ASCII);
    }
}
