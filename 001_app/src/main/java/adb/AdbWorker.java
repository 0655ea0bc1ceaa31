package adb;

import cursor.CursorWsClient;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Runs one of several small tasks on a target and an argument, selected by {@code type}:
 * 2 is the client's write thread.
 */
public final class AdbWorker implements Runnable {
    public final int type;
    public final Object target;
    public final Object argument;

    public AdbWorker(Object target, Object argument, int type) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (type) {
            case 2: {
                CursorWsClient client = (CursorWsClient) target;
                try {
                    // Writes until a() interrupts this thread on close, then flushes what is still
                    // queued, such as the close frame.
                    try {
                        while (!Thread.interrupted()) {
                            write(client, client.engine.outQueue.take());
                        }
                    } catch (InterruptedException e) {
                        // closing
                    }
                    ByteBuffer rest;
                    while ((rest = client.engine.outQueue.poll()) != null) {
                        write(client, rest);
                    }
                } catch (IOException e) {
                    CursorWsClient.logConnectionError(e);
                } finally {
                    try {
                        client.socket.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private static void write(CursorWsClient client, ByteBuffer buffer) throws IOException {
        client.outputStream.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
        client.outputStream.flush();
    }
}
