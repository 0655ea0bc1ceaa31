package cursor;

import java.util.function.Supplier;

// 是否已连接：socket 存在且引擎状态为 2
public final class ConnectedSupplier implements Supplier<Object> {
    public final WsClient session;

    public ConnectedSupplier(WsClient session) {
        this.session = session;
    }

    @Override
    public final Object get() {
        CursorWsClient ws = session.socket;
        // True only with a live socket whose engine.readyState equals 2; returned as a boxed Boolean.
        return ws != null && ws.engine.readyState == 2;
    }
}
