/*
 * Full-screen loading screen: onCreate builds a click-absorbing layout with the overlay color and
 * a centered, indeterminate large spinner. onCreateView returns that same layout, which relies on
 * the platform calling onCreate before onCreateView.
 */
package abbi.io.abbisdk;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class LoadingFragment extends Fragment {

    public RelativeLayout layout;
    public Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken from the activity here; onAttach, which runs earlier, also stores the context it
        // receives.
        context = getActivity();
        Point dimnensions = WindowViewUtils.getScreenSize();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dimnensions.x, dimnensions.y);


        layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(lp);
        layout.setBackgroundColor(ThemeConstants.colorOverlay);

        RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // These match-parent params replace the screen-sized ones set just above, so the layout
        // ends up filling its parent.
        layout.setLayoutParams(lp0);

        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // The spinner keeps its natural size and sits at the center of the layout.
        lp1.addRule(RelativeLayout.CENTER_IN_PARENT);

        layout.addView(progressBar, lp1);

        // Clickable, so touches stop at this layout instead of reaching the views beneath it.
        layout.setClickable(true);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return layout;
    }
}
