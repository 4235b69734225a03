/**
 * Receives the panel's byte result: 100, 101, 103 or the cursor row.
 */
public interface ResultListener {
    // Called after panel/menu returns
    public void onResult(byte i);
}
