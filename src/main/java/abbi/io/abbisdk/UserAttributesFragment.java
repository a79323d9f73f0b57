/*
 * Fragment that shows the user's attributes in a list. onCreate builds a vertical container, then
 * collects the public attributes and then the private ones as pairs, each group led by a header
 * pair with an empty value. It then attaches a list using UserAttributesAdapter, and onCreateView
 * returns that container. The list is created inside loadAttributes, so the adapter is set only if
 * that call gets far enough.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Map;

public class UserAttributesFragment extends Fragment {

	public ListView listView;
	public Context context;
	public LinearLayout container;
	public ArrayList<Pair<String, String>> attributes = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		if (this.container != null) {
			view = this.container;
		} else {
			// Falls back to an empty view when no container exists.
			view = new View(getContext());
		}
		return view;
	}

	public final void loadAttributes() {
		try {
			Map<String, Object> attributesMap = UserData.getInstance().userAttributes.attributes;
			Map<String, Object> otherAttributesMap = UserData.getInstance().userAttributes.allAttributes;
			// attributes is never cleared, so each call adds another full set. Example: {a=1} and
			// {b=2} give the pairs Public/"", a/1, Private/"", b/2.
			attributes.add(new Pair<>("Public", ""));
			for (String key : attributesMap.keySet()) {
				// String.valueOf turns a null value into the text "null".
				attributes.add(new Pair<>(key, String.valueOf(attributesMap.get(key))));
			}
			attributes.add(new Pair<>("Private", ""));
			for (String key : otherAttributesMap.keySet()) {
				attributes.add(new Pair<>(key, String.valueOf(otherAttributesMap.get(key))));
			}
			// If either map is null, the loop throws before this point, the error is logged and no
			// list is created.
			this.listView = new ListView(this.context);
			if (this.container != null) {
				this.container.addView(this.listView);
			}
		} catch (Exception e) {
			SynoTorLog.error(e.getLocalizedMessage());
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Replaces the context saved in onAttach with the activity returned here.
			this.context = getActivity();
			this.container = new LinearLayout(this.context);
			this.container.setOrientation(LinearLayout.VERTICAL);
			this.container.setBackgroundColor(Color.WHITE);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			this.container.setLayoutParams(params);
			// Must run before the adapter is built so that listView exists. The adapter is given
			// this same attributes list.
			loadAttributes();
			UserAttributesAdapter adapter = new UserAttributesAdapter(this.context, this.attributes);
			if (this.listView != null) {
				this.listView.setAdapter(adapter);
				this.listView.setDivider(new ColorDrawable(Color.parseColor(ThemeConstants.colorLightGray)));
				// setDividerHeight takes pixels, so the divider is 2 px whatever the screen
				// density.
				this.listView.setDividerHeight(2);
			}
			// The toolbar title is set only when the host is WMPromotionsActivity.
			if (this.context instanceof WMPromotionsActivity) {
				((WMPromotionsActivity) this.context).setToolbarTitle("User Attributes");
			}
		} catch (Exception e) {
			SynoTorLog.error(e.getMessage());
		}
	}

}
