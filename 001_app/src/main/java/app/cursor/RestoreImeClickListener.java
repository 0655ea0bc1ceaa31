/*
 * Click handler that sends a restoreInputMethod JSON message over the service's WebSocket client
 * when that client's socket is in readyState 2. After sending, it marks the input as hidden and
 * hides the root layout. When there is no client or socket, or the state differs, it opens the
 * system input method picker instead. Any exception while building or sending falls back to the
 * picker as well.
 */
package app.cursor;

import android.util.Log;
import android.view.View;

import com.lanviza.valvivik.cursor.CursorInputMethodService;

import cursor.CursorWsClient;
import cursor.WsClient;

import org.json.JSONObject;

public final class RestoreImeClickListener implements View.OnClickListener {
    public final CursorInputMethodService service;

    public RestoreImeClickListener(CursorInputMethodService service) {
        this.service = service;
    }

    @Override
    public final void onClick(View view) {
        try {
            WsClient client = service.wsClient;
            if (client != null) {
                CursorWsClient socketClient = client.socket;
                // Only readyState 2 counts as connected here; any other state goes to the picker.
                if (socketClient != null && socketClient.engine.readyState == 2) {
                    // The payload is {"type":"restoreInputMethod"}.
                    JSONObject json = new JSONObject();
                    json.put("type", "restoreInputMethod");
                    service.wsClient.send(json.toString());
                    Log.i("Cursor/Ime", "还原输入法: 已发 restoreInputMethod，收窗");
                    // inputHidden is set even when rootLayout is null, so the flag does not depend
                    // on the view existing.
                    service.inputHidden = true;
                    View rootLayout = service.rootLayout;
                    if (rootLayout != null) {
                        rootLayout.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
            }
            Log.w("Cursor/Ime", "valvivik-scrcpy 未连接，弹出系统输入法选择器");
            service.showInputMethodPicker();
        } catch (Exception e) {
            Log.e("Cursor/Ime", "还原输入法失败: " + e.getMessage());
            service.showInputMethodPicker();
        }
    }
}
