package abbi.io.abbisdk;

import java.util.HashMap;

/**
 * The save step after a capture, under the name the capture presenters and the menu use: shows
 * the naming dialog for the capture type and submits it (SaveEditsAction). Types: 0 element,
 * 2 screen, 3 element recapture, 4 screen recapture, 6 smart walk-thru.
 */
public class CaptureSaveTask extends SaveEditsAction {

    /**
     * clientCtx is what gets saved: the capture task JSON, the recaptured screen id or the walk-thru
     * elements; recordName prefills the name field.
     */
    public CaptureSaveTask(SdkContext host, Object clientCtx, String recordName, int type, ElementInfo element, HashMap<String, byte[]> screenshots) {
        super(host, clientCtx, recordName, type, element, screenshots);
    }
}
