/*
 * List adapter over label/value pairs for the user attributes screen. A pair labeled Public or
 * Private with an empty value becomes a bold header on a light gray background. Any other pair
 * becomes a row with the label as the title and the value below it. Each call builds new views and
 * ignores the view passed in, and the view fields keep only the last row built.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import fr.minetor.pro.R;

import java.util.ArrayList;

public class UserAttributesAdapter extends BaseAdapter {

	public Context context;

	public ArrayList<Pair<String, String>> items;
	public TextView titleView;
	public TextView valueView;
	public TextView headerView;

	public UserAttributesAdapter(Context context, ArrayList<Pair<String, String>> data) {
		this.context = context;
		this.items = data;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position returns id 0, so ids can't tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Pair<String, String> holder = this.items.get(position);

		// A pair labeled Public with a non-empty value is drawn as a normal row. Both strings must
		// be non-null, or equals or isEmpty throws, and nothing here catches it.
		if ((holder.first.equals("Public") || holder.first.equals("Private")) && holder.second.isEmpty()) {

			int padding = WindowViewUtils.dpToPx(15);
			this.headerView = new TextView(this.context);
			// This placeholder is replaced below with the pair's label, which also shows Private
			// headers correctly.
			this.headerView.setText("Public");
			this.headerView.setTextSize(ThemeConstants.cornerRadius);
			this.headerView.setId(R.id.abbi_walk_power_mode_list_header_view);
			this.headerView.setPadding(padding, padding, padding, padding);
			this.headerView.setTextColor(Color.BLACK);
			this.headerView.setTypeface(null, Typeface.BOLD);
			this.headerView.setBackgroundColor(Color.parseColor("#f6f6f6"));
			convertView = this.headerView;
			// The lookup returns the header itself because it carries this id, so the field stays
			// the same.
			this.headerView = convertView.findViewById(R.id.abbi_walk_power_mode_list_header_view);
			this.headerView.setText(holder.first);

		} else {
			final int PADDING_FIVE_DP = WindowViewUtils.dpToPx(5);
			final int PADDING_EIGHT_DP = WindowViewUtils.dpToPx(8);
			RelativeLayout convertView1 = new RelativeLayout(this.context);
			// Blocking focus on the children keeps the row itself as the focus and click target.
			convertView1.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			convertView1.setPadding(PADDING_EIGHT_DP, PADDING_FIVE_DP, PADDING_EIGHT_DP, PADDING_FIVE_DP);
			LinearLayout layout = new LinearLayout(this.context);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(PADDING_FIVE_DP, PADDING_FIVE_DP, PADDING_FIVE_DP, PADDING_FIVE_DP);
			layout.setLayoutParams(params);
			this.titleView = new TextView(this.context);
			this.titleView.setFocusable(false);
			this.titleView.setFocusableInTouchMode(false);
			this.titleView.setClickable(false);
			this.titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
			// Placeholder text that is replaced with the pair's label once the row is built.
			this.titleView.setText("User Attributes title");

			try {
				// keeps the title left to right
				ViewCompat.setLayoutDirection(this.titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
			} catch (Throwable th) {
				// Any Throwable is logged and building the row continues.
				SynoTorLog.error(th.getMessage());
			}

			this.titleView.setTextColor(Color.parseColor(ThemeConstants.colorDark));
			this.titleView.setTextSize(20);
			LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			this.titleView.setLayoutParams(paramsText);
			// Called after the color and size are set, so the style's own values may override
			// them.
			this.titleView.setTextAppearance(this.context, android.R.style.TextAppearance_Widget_TextView);
			layout.addView(this.titleView);

			this.valueView = new TextView(this.context);
			this.valueView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
			// The top padding is half of 5 dp in pixels, rounded down by integer division. For
			// example, 13 px gives 6.
			this.valueView.setPadding(0, PADDING_FIVE_DP / 2, 0, 0);
			this.valueView.setText("User Attributes value");
			this.valueView.setTextColor(Color.parseColor(ThemeConstants.colorTranslucentGray));
			this.valueView.setTextSize(12);
			LinearLayout.LayoutParams paramsText2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			this.valueView.setLayoutParams(paramsText2);
			layout.addView(this.valueView);

			convertView1.addView(layout);
			convertView = convertView1;

			// The views are looked up again by id inside the new row. They are the objects just
			// created, so the null checks below pass.
			this.titleView = convertView.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
			this.valueView = convertView.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);

			if (this.titleView != null) {
				this.titleView.setText(holder.first);
			}
			if (this.valueView != null) {
				this.valueView.setText(holder.second);
			}
		}

		return convertView;
	}
}
