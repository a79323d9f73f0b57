package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;

/**
 * Step grid panel used while editing a walkthrough (StepOverlayHandler): the promotion's steps as
 * in the preview toolbar, with a menu to save or discard the edits. The listener is the editor
 * controller.
 */
public abstract class BaseEditingView extends PromotionView2 {

    public interface EditingListener extends PromotionView2.PromotionListener {
    }

    public EditingListener editingListener;

    public BaseEditingView(Context context, WMPromotionObject promotion, EditingListener listener, boolean interactive) {
        super(context, promotion, listener, interactive);
        this.editingListener = listener;
    }

    /**
     * Ends the editing session in the panel before the editor saves or discards: the selection is
     * cleared and the panel goes away, at once when the edits are discarded, animated when they
     * are saved.
     */
    public void finishEditing(boolean discarded) {
        clearSelection();
        dismiss(!discarded);
    }
}
