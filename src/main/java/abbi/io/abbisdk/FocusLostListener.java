/*
 * Focus listener put on the anchor's input field. When the field loses focus on an input step
 * whose element sets focusLost, it performs the step action unless an editor action already did.
 */
package abbi.io.abbisdk;

import android.view.View;

public class FocusLostListener implements View.OnFocusChangeListener {
    public final PromotionOverlayView2 owner;

    public FocusLostListener(PromotionOverlayView2 owner) {
        this.owner = owner;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(!hasFocus && owner.inputMode && owner.promotionMeta != null && owner.promotionMeta.getElement() != null && owner.promotionMeta.getElement().focusLost) {
            if (!owner.editorActionHandled) {
                owner.performAction();
            }
        }
    }
}
