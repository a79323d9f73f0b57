/*
 * Button handler that opens the editor's step menu, using the context given at construction rather
 * than the dialog; the button index is ignored.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.DialogInterface;

public class EditWalkthruListener implements DialogInterface.OnClickListener {
    public final WalkthroughEditor editor;

    @Override
    public void onClick(DialogInterface dialog, int which) {

        editor.showStepMenu(context);
    }

    public final Context context;

    public EditWalkthruListener(WalkthroughEditor editor, Context context) {

        this.editor = editor;
        this.context = context;
    }
}
