/*
 * Serves the most recent JPEG frame as a multipart/x-mixed-replace HTTP stream on port 8080. start
 * runs an accept loop on its own thread and gives each accepted socket a ClientConnection thread.
 * pushFrame replaces latestJpegFrame under frameLock and wakes every waiting client, which then
 * writes that frame as one part. stop clears isRunning before closing the server and client
 * sockets, so the loops end and the resulting exceptions are treated as shutdown.
 */
package com.pelrolio;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class MJPEGServer {

    private static final String TAG = "MJPEGServer";
    private static final int PORT = 8080;

    private volatile ServerSocket serverSocket;
    private Thread serverThread;
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    /**
     * Only read and written while frameLock is held; it stays null until the first pushFrame, so
     * clients send no parts before then.
     */
    private byte[] latestJpegFrame = null;
    private final Object frameLock = new Object();
    /**
     * Copy-on-write lets stop iterate over the list while client threads remove themselves in
     * their finally blocks.
     */
    private final CopyOnWriteArrayList<ClientConnection> clients = new CopyOnWriteArrayList<>();

    public void start() {
        if (isRunning.get()) return;
        isRunning.set(true);

        serverThread = new Thread(() -> {
            try {
                serverSocket = new ServerSocket(PORT);
                // Covers stop being called before the socket existed: the socket is closed at
                // once, accept throws, and because isRunning is false the error is not logged.
                if (!isRunning.get()) serverSocket.close();
                Log.i(TAG, "MJPEG Server started on port " + PORT);

                while (isRunning.get()) {
                    Socket socket = serverSocket.accept();
                    Log.i(TAG, "Client connected: " + socket.getInetAddress().toString());
                    ClientConnection client = new ClientConnection(socket);
                    clients.add(client);
                    new Thread(client).start();
                }
            } catch (Exception e) {
                // An exception after stop cleared the flag is the expected result of closing the
                // socket; otherwise the loop died unexpectedly, and the flag is reset so start can
                // run again.
                if (isRunning.get()) {
                    Log.e(TAG, "Error in MJPEG server accept loop", e);
                    isRunning.set(false);
                }
            }
        });
        serverThread.start();
    }

    public void stop() {
        if (!isRunning.get()) return;
        // The flag is cleared first so the accept loop and client loops see shutdown before their
        // sockets are closed under them.
        isRunning.set(false);

        try {
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error closing server socket", e);
        }

        for (ClientConnection client : clients) {
            client.stop();
        }
        clients.clear();
    }

    public void pushFrame(byte[] frameData) {
        synchronized (frameLock) {
            this.latestJpegFrame = frameData;
            // Wakes all clients blocked in wait so each sends this frame; if a client is still
            // writing when two frames arrive, it sees only the later one.
            frameLock.notifyAll();
        }
    }

    private class ClientConnection implements Runnable {
        private final Socket socket;
        private AtomicBoolean clientRunning = new AtomicBoolean(true);

        public ClientConnection(Socket socket) {
            this.socket = socket;
        }

        public void stop() {
            clientRunning.set(false);
            try { socket.close(); } catch (Exception ignore) {}
        }

        @Override
        public void run() {
            try {
                // Sets a 64 KiB send buffer for this client's socket.
                socket.setSendBufferSize(65536);
                
                InputStream in = socket.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                boolean authOk = false;
                
                // Read request headers up to the blank line
                while ((line = reader.readLine()) != null && !line.isEmpty()) {
                    // Only a header line starting with this exact prefix marks the request as
                    // authorized; the request line and every other header are ignored.
                    if (line.startsWith("Authorization: Basic YWRtaW46YWRtaW4=")) {
                        authOk = true;
                    }
                }
                
                OutputStream out = socket.getOutputStream();
                
                if (!authOk) {
                    String unauthorized = "HTTP/1.1 401 Unauthorized\r\n" +
                                          "WWW-Authenticate: Basic realm=\"EmajenNDI Secure Stream\"\r\n" +
                                          "Content-Length: 0\r\n\r\n";
                    out.write(unauthorized.getBytes());
                    out.flush();
                    // Returning still runs the finally block, which removes the client from the
                    // list and closes the socket.
                    return; // Kill the connection
                }
                
                String boundary = "EmajenStreamBoundary";
                String headers = "HTTP/1.1 200 OK\r\n" +
                        "Connection: close\r\n" +
                        "Cache-Control: no-cache\r\n" +
                        "Cache-Control: private\r\n" +
                        "Pragma: no-cache\r\n" +
                        "Content-Type: multipart/x-mixed-replace; boundary=" + boundary + "\r\n\r\n";
                
                out.write(headers.getBytes());
                out.flush();

                // Ends when this client or the whole server is stopped; the one-second wait
                // timeout means either is noticed within about a second even when no new frames
                // arrive.
                while (clientRunning.get() && isRunning.get()) {
                    byte[] frame;
                    synchronized (frameLock) {
                        // After a timeout the frame read is the same as before, so an idle stream
                        // repeats its last frame about once a second.
                        frameLock.wait(1000);
                        frame = latestJpegFrame;
                    }

                    if (frame != null && clientRunning.get()) {
                        // Each part is a boundary line, two headers and a blank line, then the
                        // JPEG bytes and a CRLF; for a 50000-byte frame the header carries
                        // Content-Length: 50000.
                        String frameHeader = "--" + boundary + "\r\n" +
                                "Content-Type: image/jpeg\r\n" +
                                "Content-Length: " + frame.length + "\r\n\r\n";
                        out.write(frameHeader.getBytes());
                        out.write(frame);
                        out.write("\r\n".getBytes());
                        out.flush();
                    }
                }
            } catch (Exception e) {
                // A client closing its connection surfaces here as a write error and is logged at
                // debug level only.
                Log.d(TAG, "Client disconnected or error: " + e.getMessage());
            } finally {
                clients.remove(this);
                try { socket.close(); } catch (Exception ignore) {}
            }
        }
    }
}
