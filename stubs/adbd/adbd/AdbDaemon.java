/*
 * Stand-in for the device's ADB daemon, a device: it listens on 127.0.0.1 (a free port), accepts
 * a client without authorisation, answers shell requests and hands each command to its run.
 */
package adbd;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public final class AdbDaemon implements AutoCloseable {
    static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257, CLSE = 0x45534c43;

    public final ServerSocket server;
    private final Consumer<String> onShell;

    public AdbDaemon(Consumer<String> onShell) throws IOException {
        this.onShell = onShell;
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::acceptLoop, "adbd");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                serve(new DataInputStream(client.getInputStream()), client.getOutputStream());
            } catch (IOException e) {
                // the client went away, or the daemon closed
            }
        }
    }

    private void serve(DataInputStream in, OutputStream out) throws IOException {
        int nextId = 1;
        while (true) {
            ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
            in.readFully(header.array());
            int command = header.getInt(0), arg0 = header.getInt(4);
            byte[] data = new byte[header.getInt(12)];
            in.readFully(data);
            if (command == CNXN) {
                send(out, CNXN, 0x01000000, 4096, "device::\0");
            } else if (command == OPEN) {
                String destination = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                int local = nextId++;
                send(out, OKAY, local, arg0, "");
                if (destination.startsWith("shell:")) {
                    onShell.accept(destination.substring(6));
                }
                send(out, WRTE, local, arg0, "ok\n");
                send(out, CLSE, local, arg0, "");
            }
        }
    }

    private static void send(OutputStream out, int command, int arg0, int arg1, String payload) throws IOException {
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        int sum = 0;
        for (byte b : data) sum += b & 0xff;
        ByteBuffer message = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        message.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command).put(data);
        out.write(message.array());
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
