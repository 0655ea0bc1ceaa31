package adb;

/**
 * Receives the outcome of a {@link RepairTask}.
 */
public interface AdbConnector {
    void onSuccess();

    void onFailure(String message);
}
