package eu.ixtetro.NativeMedAbbrev;

/**
 * Runtime receiver that AdWebViewer registers for the "eu.ixtetro.NativeMedAbbrev.AWVReceiver"
 * action (for example "ShowSnack" from SnackService). It is the same hand-over as BBAReceiver; only
 * the action it is registered for differs.
 */
public class AWVReceiver extends BBAReceiver {

    public AWVReceiver() {
        // It has no state of its own; all the handling comes from BBAReceiver.
        super();
    }
}
