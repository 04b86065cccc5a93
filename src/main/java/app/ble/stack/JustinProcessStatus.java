package app.ble.stack;

/**
 * Flags of one device run, shared by the flow and its version handler. "Started" is the run
 * itself, so it reads and sets the running flag.
 */
public class JustinProcessStatus {
    private volatile boolean running;
    private volatile boolean connected;
    private volatile boolean completed;

    public boolean isRunning() { return running; }
    public void setRunning(boolean running) { this.running = running; }
    public void setProcessRunning(boolean running) { this.running = running; }
    public boolean isStarted() { return running; }
    public void setStarted(boolean started) { this.running = started; }
    public boolean isConnected() { return connected; }
    public boolean getConnected() { return connected; }
    public void setConnected(boolean connected) { this.connected = connected; }
    public void setCompleted(boolean completed) { this.completed = completed; }
}
