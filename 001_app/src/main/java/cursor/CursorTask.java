package cursor;

public final class CursorTask implements Runnable {
    public final int mode; // 0 = connect, otherwise stop beacon
    public final WsClient session;

    public CursorTask(WsClient session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public final void run() {
        // Mode 0 connects the session; every other value, including 1, stops the beacon.
        switch (mode) {
            case 0: session.connect(); break;
            case 1: session.stopBeacon(); break;
            default: session.stopBeacon(); break;
        }
    }
}
