/**
 * A canvas the MIDlet tells when the platform hides it (pauseApp) and shows it again (startApp).
 */
public interface Lifecycle {
    void onShow();

    void onHide();
}
