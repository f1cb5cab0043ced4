/* Stand-in for the Termux terminal library (com.termux.terminal), which no reachable registry
 * serves: what a session tells its owner. Written from this app's calls. */
package com.termux.terminal;

/** Told by a session when its screen changed. */
public interface TerminalSessionClient {

    /** Output was read into the session's emulator. */
    void onTextChanged(TerminalSession changedSession);

}
