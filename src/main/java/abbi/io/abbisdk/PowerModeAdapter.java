/*
 * Renders list rows for screen entries: each row shows the entry's title, an icon chosen by the
 * entry's flag, and a button that reads "recapture" only when the adapter was built in recapture
 * mode.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fr.minetor.pro.R;

import java.util.List;

public class PowerModeAdapter extends SearchableAdapter {

  public boolean recapture;

  public PowerModeAdapter(Context context, List<? extends ScreenEntry> items, boolean recapture) {
    super(context, items);
    this.recapture = recapture;
  }


  @Override
  public View getView(int position, View parentView, ViewGroup parent) {

    try {
      // For a recycled row the view fields are looked up again by id, so the updates below go to
      // the row being returned.
      if (parentView == null) {
        parentView = createLayout();
      } else {
        titleView = (TextView) parentView.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
        imageView = (ImageView) parentView.findViewById(R.id.abbi_walk_power_mode_image_view);
        showButton = (Button) parentView.findViewById(R.id.abbi_walk_power_mode_show_button_view);
      }

      ScreenEntry item = items.get(position);

      boolean show = item.flag;

      // A true flag loads the visible asset and a false flag the invisible one, into this row's
      // image view.
      ImageCache.getInstance().loadImage(show? BubbleAssetKeys.visiblePath : BubbleAssetKeys.invisiblePath, new ImageViewTarget(imageView));

      if (titleView != null) {
        titleView.setText(item.title);
      }

      if (showButton != null) {
        if (recapture) {
          showButton.setText("recapture");
        } else {
          showButton.setVisibility(View.INVISIBLE);
        }
      }

    } catch (Exception e) {
      // Failures are only logged, and the row is still returned even if it was filled only in
      // part.
      SynoTorLog.error(e.getMessage());
    }

    return parentView;
  }
}
