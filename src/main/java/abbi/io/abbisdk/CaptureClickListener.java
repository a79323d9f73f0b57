/*
 * Capture button handler: dismisses the dialog, swaps the editor's current presenter for a capture
 * step presenter on the stored step when a promotion is loaded, then dismisses all campaigns.
 */
package abbi.io.abbisdk;

import android.content.DialogInterface;

public class CaptureClickListener implements DialogInterface.OnClickListener {
    public final int stepId;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        WMPromotion promotionLocal = editor.promotion;
        if (promotionLocal != null) {
            // Same arguments as the editor's recapture menu entry: one step id twice, mode 1.
            editor.replaceCurrent(new CaptureStepPresenter(
                    editor.host,
                    promotionLocal,
                    stepId,
                    stepId,
                    1,
                    editor.screenshots));
        }

        editor.dismissAllCampaigns();
    }

    public final WalkthroughEditor editor;

    public CaptureClickListener(WalkthroughEditor editor, int stepId) {

        this.editor = editor;
        this.stepId = stepId;
    }
}
