/*
 * Builds the views for dialogs: a styled text field, that field wrapped in a padded row, and a
 * progress layout with a logo, a message and an optional progress bar. createEditText looks up the
 * current activity through AppInspector and returns null when there is none, and createInputField
 * passes that null on. createProgressDialog moves the caller's views into a new layout and returns
 * an AlertDialog.Builder, so creating and showing the dialog is left to the caller.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

public class ViewDialogs {

    public interface Callback2 {
    }

    /**
     * A dialog text field (editText) inside its padded container (layout), as set on a dialog.
     */
    public static class InputFieldHolder {
        public LinearLayout layout;
        public EditText editText;
    }

    /**
     * A single-line field with the hint, prefilled with text when not empty. Null when there is no
     * current activity.
     */
    public static InputFieldHolder createInputField(Activity activity, String hint, String text) {
        // The input type is fixed to plain text. The EditText's context comes from the current
        // activity found inside createEditText, not from the activity argument, which only backs
        // the wrapping layout.
        EditText editText = createEditText(text, hint, android.text.InputType.TYPE_CLASS_TEXT);
        if (editText == null) {
            return null;
        }
        InputFieldHolder holder = new InputFieldHolder();
        holder.editText = editText;
        holder.editText.setSingleLine(true);
        holder.layout = new LinearLayout(activity);
        // The same padding goes on the left and right, with none on the top or bottom, so the
        // field is inset only horizontally.
        int padding = WindowViewUtils.dpToPx(20);
        holder.layout.setPadding(padding, 0, padding, 0);
        // MATCH_PARENT width makes the field fill the row inside its side padding.
        holder.layout.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return holder;
    }

    public static EditText createEditText(String body, String placeHolder, int inputType) {
        EditText passwordInput = null;
        // Without a current activity nothing is built and null is returned, which createInputField
        // checks for.
        final Activity activity = AppInspector.getInstance().findCurrentActivity();
        if (activity != null) {
            passwordInput = new AppCompatEditText(ViewHelper2.themedContext(activity), null);
            passwordInput.setInputType(inputType);
            passwordInput.setTextColor(Color.BLACK);
            passwordInput.setHintTextColor(Color.GRAY);

            // A failure while setting the hint or text is only logged, and the field is still
            // styled and returned. An empty or null body leaves the field blank so that the hint
            // shows.
            try {
                passwordInput.setHint(placeHolder);
                if (!TextUtils.isEmpty(body)) {
                    passwordInput.setText(body);
                }
            } catch (Exception e) {
                SynoTorLog.error(e.toString());
            }
            // mutate() gives this field its own drawable state, so the tint does not spread to
            // other views that share the same background drawable.
            passwordInput.getBackground().mutate().setColorFilter(Color.parseColor(ThemeConstants.colorGraphite), PorterDuff.Mode.SRC_ATOP);
            passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The background is blue while focused and graphite otherwise, matching the
                    // initial tint set above.
                    v.getBackground().mutate().setColorFilter(Color.parseColor(hasFocus ? ThemeConstants.colorBlue : ThemeConstants.colorGraphite), PorterDuff.Mode.SRC_ATOP);
                }
            });
            WindowViewUtils.setCursorColor(passwordInput, Color.GRAY);
        }
        return passwordInput;
    }

    public static AlertDialog.Builder createProgressDialog(final TextView bodyView, final ProgressBar progressBar) {
        // Falls back to bodyView's own context when there is no current activity. bodyView must
        // not be null, because it is styled and added below without a check.
        Context context = AppInspector.getInstance().findCurrentActivity();
        if (context == null)
            context = bodyView.getContext();

        final LinearLayout root = new LinearLayout(context);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayoutParams.gravity = Gravity.CENTER;
        root.setLayoutParams(linearLayoutParams);
        // setPadding takes raw pixels, so this 100 and the topMargin of 70 below are plain pixel
        // counts, unlike the WindowViewUtils.dpToPx value used in createInputField.
        root.setPadding(100, 100, 100, 100);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams logoLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logoLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        ImageView brandLogoImageView = new ImageView(context);
        brandLogoImageView.setLayoutParams(logoLayoutParams);
        ViewHelper3.loadImageInto(0, BubbleAssetKeys.synotorLogoTitlePath, brandLogoImageView);

        LinearLayout.LayoutParams childLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        childLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        childLayoutParams.topMargin = 70;

        LinearLayout childRoot = new LinearLayout(context);
        childRoot.setOrientation(LinearLayout.HORIZONTAL);
        childRoot.setLayoutParams(childLayoutParams);

        bodyView.setTextSize(18);
        bodyView.setLineSpacing(1, 1);
        bodyView.setTextColor(Color.BLACK);
        // A view can have only one parent, and addView on a view still attached elsewhere throws
        // IllegalStateException, so both views are detached first.
        if (bodyView.getParent() != null) {
            ((ViewGroup) bodyView.getParent()).removeView(bodyView);
        }
        if (progressBar != null && progressBar.getParent() != null) {
            ((ViewGroup) progressBar.getParent()).removeView(progressBar);
        }
        childRoot.addView(bodyView);

        // With a null progressBar the row holds only the text.
        if (progressBar != null) {
            childRoot.addView(progressBar);
        }

        root.addView(brandLogoImageView);
        root.addView(childRoot);

        // Only the builder is returned, so the caller must create and show the dialog.
        return new AlertDialog.Builder(context, ThemeConstants.dialogAlertTheme).setView(root);
    }
}
