// Stand-in for the SMS billing service, which is not rebuilt: it answers every send unpaid.
// Only a test may answer paid, by calling GameCanvas.onSendResult(true) itself.

/**
 * Runs on its own thread for each send and reports the outcome to the listener.
 */
public final class GameLoop implements Runnable {
    private GameCanvas listener;

    public final void setListener(final GameCanvas listener) {
        this.listener = listener;
    }

    public final void run() {
        listener.onSendResult(false);
    }
}
