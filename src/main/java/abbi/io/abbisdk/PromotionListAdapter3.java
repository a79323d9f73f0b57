/*
 * List adapter for promotion screen entries. An item whose key is "-1" becomes a section header;
 * any other item becomes a row with a title, an image and a button labeled Find. The shared view
 * fields from the base adapter are reassigned on each getView call and then filled with the item's
 * title.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.minetor.pro.R;

import java.util.List;

public class PromotionListAdapter3 extends SearchableAdapter {

	public TextView otherHeaderView;

	public PromotionListAdapter3(Context context, List<ModelHolder> data) {
		super(context, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			// the row is rebuilt on every call, also when a view is passed in
			if (this.items.get(position).key != null && this.items.get(position).key.equals("-1")) {
				convertView = createHeaderView();
				// The lookup returns the header itself, because createHeaderView gave it this id.
				this.otherHeaderView = convertView.findViewById(R.id.abbi_walk_power_mode_list_header_view);
			} else {
				convertView = createLayout();
				this.titleView = convertView.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
				this.imageView = convertView.findViewById(R.id.abbi_walk_power_mode_image_view);
				this.showButton = convertView.findViewById(R.id.abbi_walk_power_mode_show_button_view);
				if (this.showButton != null) {
					this.showButton.setText("Find");
				}
			}

			ScreenEntry holder = this.items.get(position);
			if (holder.key != null && holder.key.equals("-1")) {
				// The item's title replaces the default header text set in createHeaderView.
				this.otherHeaderView.setText(holder.title);
			} else {
				this.titleView.setText(holder.title);
			}
		} catch (Exception e) {
			SynoTorLog.error(e.getMessage());
		}

		return convertView;
	}

	/**
	 * Builds a new header TextView with default text, a fixed id and 15 dp padding on every side.
	 * getView then sets the text to the item's title.
	 */
	public final TextView createHeaderView() {
		final int PADDING_FIFTEEN_DP = WindowViewUtils.dpToPx(15);
		this.otherHeaderView = new TextView(this.context);
		this.otherHeaderView.setText("Other screen elements");
		this.otherHeaderView.setTextSize(ThemeConstants.cornerRadius);
		this.otherHeaderView.setId(R.id.abbi_walk_power_mode_list_header_view);
		this.otherHeaderView.setPadding(PADDING_FIFTEEN_DP, PADDING_FIFTEEN_DP, PADDING_FIFTEEN_DP, PADDING_FIFTEEN_DP);

		return this.otherHeaderView;
	}

}
