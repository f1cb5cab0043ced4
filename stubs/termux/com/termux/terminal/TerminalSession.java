/* Stand-in for the Termux terminal library (com.termux.terminal), which no reachable registry
 * serves: a session with no local process. Written from this app's calls. */
package com.termux.terminal;

/**
 * A terminal session with no process of its own: a subclass feeds it output through {@link #append}
 * and takes its input by overriding {@link #write(byte[], int, int)}, which every input goes through.
 */
public class TerminalSession {

    private final int mTranscriptRows;
    private final TerminalSessionClient mClient;
    private TerminalEmulator mEmulator;

    public TerminalSession(int transcriptRows, TerminalSessionClient client) {
        mTranscriptRows = transcriptRows;
        mClient = client;
    }

    /** Null until the session is first sized. */
    public TerminalEmulator getEmulator() { return mEmulator; }

    /** The view's grid size in cells, and a cell's size in pixels. */
    public void updateSize(int columns, int rows, int cellWidthPixels, int cellHeightPixels) {
        sizeEmulator(columns, rows, cellWidthPixels, cellHeightPixels);
    }

    /** Makes the emulator at this size on first use, and resizes it after. */
    protected final void sizeEmulator(int columns, int rows, int cellWidthPixels, int cellHeightPixels) {
        if (mEmulator == null) {
            mEmulator = new TerminalEmulator(this, columns, rows, mTranscriptRows);
        } else {
            mEmulator.resize(columns, rows);
        }
    }

    /** Input for the program: keys, pastes and the emulator's replies. With no process here, it is dropped. */
    public void write(byte[] data, int offset, int count) {}

    public final void write(byte[] data) {
        write(data, 0, data.length);
    }

    /** Reads the program's output into the emulator and tells the client. */
    protected final void append(byte[] data, int length) {
        if (mEmulator == null) {
            sizeEmulator(80, 24, 0, 0);
        }
        mEmulator.append(data, length);
        mClient.onTextChanged(this);
    }

}
