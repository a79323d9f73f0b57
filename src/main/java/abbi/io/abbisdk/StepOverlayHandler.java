/*
 * Editing overlay whose menu has two entries, one to discard edits and one to save them. Each
 * entry finishes editing and then drives the listener as a WalkthroughEditor. The header shows a
 * pink oval icon and the title "EDITING", and layout mode 1 is used. Cell events are ignored.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class StepOverlayHandler extends BaseEditingView {
    /**
     * Kept so the menu click handlers can reach the listener after construction.
     */
    public EditListener listener3;

    public interface EditListener extends EditingListener {
    }

    public StepOverlayHandler(Context context, WMPromotionObject promo, StepOverlayHandler.EditListener listener, boolean inflate) {
        super(context, promo, listener, inflate);
        this.listener3 = listener;
        ArrayList<MenuEntry> entries = new ArrayList<>();
        entries.add(new MenuEntry("DISCARD EDITS", BubbleAssetKeys.discardEditsPath, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishEditing receives true when edits are discarded and false when they are
                // saved.
                finishEditing(true);
                if (listener3 != null) {
                    // The listener must be a WalkthroughEditor or this cast throws a
                    // ClassCastException.
                    WalkthroughEditor listener = (WalkthroughEditor) listener3;
                    // The editor is closed before edits are discarded, while saving happens before
                    // closing; both end with onEditingFinished.
                    listener.closeEditor();
                    listener.discardEdits();
                    listener.onEditingFinished();
                }
            }
        }));
        entries.add(new MenuEntry("SAVE ALL EDITS", BubbleAssetKeys.saveEditsPath, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishEditing(false);
                if (listener3 != null) {
                    WalkthroughEditor listener = (WalkthroughEditor) listener3;
                    // Edits are saved while the editor is still open, then it is closed.
                    listener.saveEdits();
                    listener.closeEditor();
                    listener.onEditingFinished();
                }
            }
        }));
        // The menu is always created, but it is attached only when the base class provided a root
        // layout.
        menuView = createMenu(context, entries);
        if (rootLayout != null) {
            rootLayout.addView(menuView);
        }
    }

    @Override
    public void onCellEvent(int cellAction, String tag) {
        //no Op
    }

    @Override
    public ImageView createIconView(Context context) {
        ImageView iconView = new ImageView(context);
        // The image is loaded with a 1 dp value converted to pixels.
        ViewHelper3.loadImageInto(WindowViewUtils.dpToPx(1), BubbleAssetKeys.editWtPath, iconView);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        // The oval drawable tints the icon background, and CENTER_INSIDE keeps the image within
        // that circle.
        background.setColor(Color.parseColor(ThemeConstants.colorPinkDark));
        WindowViewUtils.setViewBackground(iconView, background);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return iconView;
    }

    @Override
    public String getMainTitle() {
        return "EDITING";
    }

    @Override
    public int getLayoutMode() {
        return 1;
    }
}
