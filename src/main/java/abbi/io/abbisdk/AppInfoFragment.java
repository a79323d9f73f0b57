/*
 * Shows a list of label and value rows describing the app, SDK, device and current session.
 * onCreate builds a white vertical container and fills infoItems from the UserData and PromoStore
 * singletons and from static AuthCache and NetworkClient fields. It then puts a ListView in the
 * container and binds it to a PromotionListAdapter2 that calls back into this fragment.
 * onCreateView hands back that container instead of inflating a layout. When the host is a
 * WMPromotionsActivity, the toolbar title is set in onCreate and again in every onResume.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fr.minetor.pro.R;

import java.util.ArrayList;

public class AppInfoFragment extends Fragment implements PromotionListAdapter2.ActionListener {

    /**
     * Set by onAttach, then overwritten with getActivity() in onCreate; the container and the
     * ListView are both built with it.
     */
    public Context context;

    public ListView listView;
    public LinearLayout container;

    /**
     * Rows in display order; buildInfoList appends without clearing, so each extra call adds
     * another full set of rows.
     */
    public ArrayList<Pair<String,String>> infoItems = new ArrayList<Pair<String,String>>();

    /**
     * Pushes a UserAttributesFragment over this one in the activity's main power-mode layout; a
     * failure is only logged.
     */
    public void openSynoTorFragment() {
        try {
            if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                FragmentManager manager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.animator.fade_in, android.R.animator.fade_out);
                Fragment fragment = new UserAttributesFragment();
                // add rather than replace keeps this fragment underneath, and addToBackStack lets
                // Back pop the new fragment and reveal the info list again.
                transaction.add(R.id.abbi_walk_power_mode_main_activity_layout, fragment, "");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    /**
     * Reads every value first, then appends rows in a fixed order, some only under a condition. If
     * a null value makes a call such as network.equals throw, the catch logs it and skips all
     * later rows and the ListView, so onCreate then binds no adapter.
     */
    public final void buildInfoList() {
        try {
            UserData userData = UserData.getInstance();
            String appName = userData.appName;
            String appVersion = userData.appVersion;
            String sdkVersion = userData.sdkVersion;
            String osVersion = userData.osVersion;
            String deviceType = userData.deviceModel;
            String network = userData.networkType;
            String timeZone = userData.timezone;
            String appUserId = userData.userId;
            String synotorId = userData.uid;
            String sessionId = userData.sessionId;
            String appKey = AuthCache.appKey;
            String locale = userData.locale;
            String language = userData.language;
            String sessionCount = userData.sessionCount;
            
            infoItems.add(new Pair<>("App name", appName));
            
            infoItems.add(new Pair<>("App version", appVersion));
            infoItems.add(new Pair<>("SDK version", sdkVersion));
            
            if (SynoTorLog.enabled) {
                infoItems.add(new Pair<>("Logs Enabled", "True"));
            }

            if (AuthCache.debugEnabled) {
                infoItems.add(new Pair<>("App Type Hybrid", "True"));
            }
            
            // Hidden only for the exact text "PRODUCTION"; any other value, for example "STAGING",
            // gets its own row.
            if (!NetworkClient.environment.equals("PRODUCTION")) {
                infoItems.add(new Pair<>("Environment", NetworkClient.environment));
            }
            
            infoItems.add(new Pair<>("OS version", "Android " + osVersion));
            
            infoItems.add(new Pair<>("Device type", deviceType));

            // Only the exact value "3G" is relabelled; every other network value is shown
            // unchanged.
            if (network.equals("3G")) {
                network = "Cellular";
            }

            infoItems.add(new Pair<>("Network", network));
            
            infoItems.add(new Pair<>("Timezone", timeZone));
            
            // Skipped when the user ID is null or empty.
            if (!TextUtils.isEmpty(appUserId)) {
                infoItems.add(new Pair<>("App User ID", appUserId));
            }
            
            infoItems.add(new Pair<>("Guidely ID", synotorId));
            infoItems.add(new Pair<>("Session ID", sessionId));
            
            infoItems.add(new Pair<>("Locale", locale));
            infoItems.add(new Pair<>("Content Language", language));
            
            infoItems.add(new Pair<>("App key", appKey));
            
            infoItems.add(new Pair<>("Number of sessions", sessionCount));
            
            infoItems.add(new Pair<>("User Attributes", ""));
            
            infoItems.add(new Pair<>("separator", ""));

            PromoStore store = PromoStore.getInstance();
            String isDebugged = store.prefsHelper.getPreference(store.prefsName, "debug_from_pm");

            // Null, "false" or any text other than a case-insensitive "true" gives the
            // start-tracking label; "TRUE" or "true" gives the send-logs label.
            if (isDebugged != null && Boolean.parseBoolean(isDebugged))
                infoItems.add(new Pair<>("SynoTor Logs", "Send tracked logs to SynoTor Support"));
            else
                infoItems.add(new Pair<>("SynoTor Logs", "Start Tracking SDK Logs"));

            infoItems.add(new Pair<>("Sync app", "Sync app version assets"));
            
            // Created only after all rows are in place, and put into the container that onCreate
            // built before calling this method.
            listView = new ListView(context);
            if (container != null) {
                container.addView(listView);
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getLocalizedMessage());
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Replaces the context from onAttach with the activity; the container, the list and
            // the adapter below all use it.
            context = getActivity();
            
            container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setBackgroundColor(Color.WHITE);
            
            // Fills the parent in both directions.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            container.setLayoutParams(layoutParams);
            
            // Must run before the adapter is made, because it both fills infoItems and creates
            // listView.
            buildInfoList();
            
            // The adapter gets the rows and this fragment as its ActionListener.
            PromotionListAdapter2 adapter = new PromotionListAdapter2(context, infoItems, this);
            
            // listView stays null when buildInfoList failed before creating it, and then no
            // adapter or divider is set.
            if (listView != null) {
                listView.setAdapter(adapter);
                listView.setDivider(new ColorDrawable(Color.parseColor(ThemeConstants.colorLightGray)));
                // Divider thickness in pixels.
                listView.setDividerHeight(2);
            }
            
            // Set here for the first display; onResume repeats it.
            if (getActivity() instanceof WMPromotionsActivity)
                ((WMPromotionsActivity) getActivity()).setToolbarTitle("App Info");

        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If onCreate threw before creating the container, an empty placeholder view is returned
        // so the fragment still has a view.
        if (this.container == null) {
            return new View(getContext());
        }
        
        return this.container;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Repeats the title update from onCreate each time the fragment resumes.
            if (getActivity() instanceof WMPromotionsActivity)
                ((WMPromotionsActivity) getActivity()).setToolbarTitle("App Info");
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
