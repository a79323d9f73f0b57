/*
 * Builds the rows of a list from title/value string pairs, where the pair's first string picks the
 * row kind. The kinds are a "User Attributes" header, a grey "separator" strip, or a
 * title-over-value row. Every getView call builds a fresh view tree and never reuses convertView.
 * Rows titled "SynoTor Logs" or "Sync app" also get a right-aligned button. Its click stores a
 * preference or broadcasts an event through EventBroadcaster, then finishes the activity of the
 * AppInfoFragment held as listener. The header row opens a fragment through HeaderClickListener.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.minetor.pro.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Adapter building the rows of the power mode app info list
 * and binding the title/value pairs to them.
 */
public class PromotionListAdapter2 extends BaseAdapter {
    /**
     * Used to create every view built in getView.
     */
    public Context context;
    /**
     * Row source in display order. getCount, getItem and getView read it directly, so it must be
     * non-null, and a change shows only when the list asks for its rows again.
     */
    public ArrayList<Pair<String, String>> items;

    /**
     * Set from an AppInfoFragment in the constructor. The click handlers cast it back to that type
     * and do nothing while it is null.
     */
    public ActionListener listener;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * Builds a new RelativeLayout for the position on each call. All three row kinds use
     * FOCUS_BLOCK_DESCENDANTS, so focusable children such as the buttons below do not take focus
     * from the row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RelativeLayout currentView;
        Pair<String, String> pair = items.get(position);
        String currentPairFirst = pair.first;
        // A switch on a String throws NullPointerException when pair.first is null. Matching is
        // exact and case-sensitive, so "user attributes" falls through to the title/value branch.
        switch (currentPairFirst) {
            case "User Attributes":
                //We have the header
                final int standardPadding = WindowViewUtils.dpToPx(15);
                currentView = new RelativeLayout(context);
                currentView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                TextView header = new TextView(context);
                header.setText("User Attributes");
                header.setTextColor(Color.BLACK);
                header.setTextSize(16);
                header.setId(R.id.abbi_walk_power_mode_list_header_view);
                header.setPadding(standardPadding, standardPadding, standardPadding, standardPadding);
                // The header text takes no clicks, so a tap on it reaches the row's listener set
                // below.
                header.setFocusable(false);
                header.setFocusableInTouchMode(false);
                header.setClickable(false);
                currentView.addView(header);
                // The listener holds the adapter itself, so it reads the listener field as it
                // stands at click time.
                currentView.setOnClickListener(new HeaderClickListener(PromotionListAdapter2.this));
                break;
            case "separator":
                //We have a separator
                currentView = new RelativeLayout(context);
                currentView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                View v = new View(context);
                // The height is 50 raw pixels and is not passed through dpToPx, so the strip's
                // thickness depends on screen density. The width fills the row.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50);
                v.setLayoutParams(layoutParams);
                v.setBackgroundColor(Color.parseColor("#f6f6f6"));
                currentView.addView(v);
                // Separator rows take neither focus nor clicks.
                currentView.setFocusable(false);
                currentView.setFocusableInTouchMode(false);
                currentView.setClickable(false);
                break;
            default:
                //We have a title/value row
                final int smallerPadding = WindowViewUtils.dpToPx(5);
                final int normalPadding = WindowViewUtils.dpToPx(8);
                currentView = new RelativeLayout(context);
                currentView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                currentView.setPadding(normalPadding, smallerPadding, normalPadding, smallerPadding);

                //Main linear layout for all elements:
                LinearLayout mainLinearLayout = new LinearLayout(context);
                ViewGroup.LayoutParams mainParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mainLinearLayout.setOrientation(LinearLayout.VERTICAL);
                mainLinearLayout.setPadding(smallerPadding, smallerPadding, smallerPadding, smallerPadding);
                mainLinearLayout.setLayoutParams(mainParams);

                // Title text view:
                TextView creativeTitle = new TextView(context);
                creativeTitle.setFocusable(false);
                creativeTitle.setFocusableInTouchMode(false);
                creativeTitle.setClickable(false);
                // These ids let the findViewById calls further down find the two text views and
                // put the pair's strings into them.
                creativeTitle.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
                creativeTitle.setText("App Info title");

                // Catching Throwable also traps errors, such as a method missing on an older
                // platform level, and these are only logged.
                try {
                    creativeTitle.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                } catch (Throwable t) {
                    SynoTorLog.error(t.getMessage());
                }


                creativeTitle.setTextColor(Color.parseColor(ThemeConstants.colorDarkGray));
                creativeTitle.setTextSize(20);
                LinearLayout.LayoutParams narrowP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                creativeTitle.setLayoutParams(narrowP);

                // This style is applied after the color and size above, so any color or size the
                // style defines takes precedence over them.
                creativeTitle.setTextAppearance(context, android.R.style.TextAppearance_Widget_TextView);

                mainLinearLayout.addView(creativeTitle);

                // Value text view:
                TextView creativeDescription = new TextView(context);
                creativeDescription.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
                // The top padding is half of the 5dp pixel value using integer division, e.g. 15
                // px gives 7 px, and it separates the value from the title.
                creativeDescription.setPadding(0, smallerPadding / 2, 0, 0);
                creativeDescription.setText("App Info value");
                creativeDescription.setTextColor(Color.parseColor(ThemeConstants.colorTranslucentGray));
                creativeDescription.setTextSize(12);
                LinearLayout.LayoutParams narrowX = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                creativeDescription.setLayoutParams(narrowX);

                mainLinearLayout.addView(creativeDescription);

                // The column is added to the row before the lookups below, because they search the
                // row's view tree.
                currentView.addView(mainLinearLayout);

                TextView currentViewTitle = currentView.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
                TextView currentViewDescription = currentView.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);

                // The placeholders are overwritten from the pair: the title from first and the
                // value from second.
                if (currentViewTitle != null) {
                    currentViewTitle.setText(pair.first);
                }
                if (currentViewDescription != null) {
                    currentViewDescription.setText(pair.second);
                }

                // This second switch gives the two special titles an action button.
                switch (pair.first) {
                    case "SynoTor Logs":
                        //We have the logs row

                        if (currentView.findViewById(R.id.abbi_walk_power_mode_send_logs_button) == null) {
                            Button button = new Button(context);
                            button.setId(R.id.abbi_walk_power_mode_send_logs_button);
                            button.setBackgroundColor(Color.TRANSPARENT);
                            button.setTextColor(Color.parseColor(ThemeConstants.colorBlue));
                            button.setText("Send Logs");
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            params.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            // The value text picks the button: exactly "Start Tracking SDK Logs"
                            // gives Track Logs, and any other value gives Send Logs. A null second
                            // throws here.
                            if (pair.second.equals("Start Tracking SDK Logs")) {
                                button.setText("Track Logs");
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The field is read once, so the null check and the cast
                                        // use the same reference.
                                        ActionListener currentListener = listener;
                                        if (currentListener != null) {
                                            AppInfoFragment fragment = (AppInfoFragment) currentListener;
                                            // Turn on debug logging and clear the stored log lines
                                            PromoStore settings = PromoStore.getInstance();
                                            String debugFromPowerMode = Boolean.toString(true);
                                            // Stores "true" under debug_from_pm in the PromoStore
                                            // preferences. The Send Logs path writes "false" to
                                            // the same key.
                                            settings.prefsHelper.putPreference(settings.prefsName, "debug_from_pm", debugFromPowerMode);
                                            SynoTorLog.enabled = true;
                                            FileLogger logBuffer = SynoTorLog.logFiles;
                                            try {
                                                // The file lock is held while the log file in the
                                                // app's files directory is deleted, the buffer is
                                                // replaced with 200 empty slots and the pending
                                                // count is set to 0. The finally block releases the
                                                // lock.
                                                FileLogger.fileLock.acquire();
                                                Context appContext = ApplicationHolder.getContext();
                                                // Without an application context nothing is cleared,
                                                // but logging stays on and the event below is still
                                                // reported.
                                                if (appContext != null) {
                                                    new File(appContext.getFilesDir(), FileLogger.logFileName).delete();
                                                    logBuffer.buffer = new String[200];
                                                    logBuffer.pendingCount.set(0);
                                                }
                                            } catch (Exception e) {
                                                // A failure while clearing goes no further, and the
                                                // click still reports the event and closes the
                                                // screen.
                                                e.getMessage();
                                            } finally {
                                                FileLogger.fileLock.release();
                                            }
                                            ApplicationHolder.reportEvent(1739);
                                            // Closes the host activity. getActivity returns null
                                            // once the fragment is detached, and then nothing is
                                            // finished.
                                            Activity activity = fragment.getActivity();
                                            if (activity != null) {
                                                activity.finish();
                                            }
                                        }
                                    }
                                });
                            } else {
                                button.setText("Send Logs");
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ActionListener currentListener = listener;
                                        if (currentListener != null) {
                                            AppInfoFragment fragment = (AppInfoFragment) currentListener;
                                            PromoStore settings = PromoStore.getInstance();
                                            String debugFromPowerMode = Boolean.toString(false);
                                            settings.prefsHelper.putPreference(settings.prefsName, "debug_from_pm", debugFromPowerMode);
                                            // Broadcasts the send-logs key with a null payload,
                                            // and this class does not send the logs itself.
                                            EventBroadcaster.instance.broadcastEvent("synotor.sdk.KEY_SEND_LOGS", null);
                                            Activity activity = fragment.getActivity();
                                            if (activity != null) {
                                                activity.finish();
                                            }
                                        }
                                    }
                                });
                            }
                            // The button is added directly to the row with right-edge params, so
                            // it sits over the right end of the title/value column.
                            currentView.addView(button, params);
                        }
                        break;
                    case "Sync app":
                        //We have the sync row
                        if (currentView.findViewById(R.id.abbi_walk_power_mode_sync_button) == null) {
                            Button button = new Button(context);
                            button.setId(R.id.abbi_walk_power_mode_sync_button);
                            button.setBackgroundColor(Color.TRANSPARENT);
                            button.setTextColor(Color.parseColor(ThemeConstants.colorBlue));
                            button.setText("Sync");
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            params.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            // Follows the same pattern as Send Logs: it broadcasts the sync key,
                            // then finishes the host activity, and it writes no preference.
                            button.setOnClickListener(view -> {
                                ActionListener currentListener = listener;
                                if (currentListener != null) {
                                    AppInfoFragment fragment = (AppInfoFragment) currentListener;
                                    EventBroadcaster.instance.broadcastEvent("synotor.sdk.KEY_SYNC_APP", null);
                                    Activity activity = fragment.getActivity();
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                }
                            });
                            currentView.addView(button, params);
                        }
                        break;
                    // All other titles show only the title and value, and any send-logs or sync
                    // button found in the row is detached.
                    default:
                        View viewToRemove = currentView.findViewById(R.id.abbi_walk_power_mode_send_logs_button);
                        if (viewToRemove != null) {
                            ViewGroup parent2 = (ViewGroup) viewToRemove.getParent();
                            parent2.removeView(viewToRemove);
                        }
                        viewToRemove = currentView.findViewById(R.id.abbi_walk_power_mode_sync_button);
                        if (viewToRemove != null) {
                            ViewGroup parent2 = (ViewGroup) viewToRemove.getParent();
                            parent2.removeView(viewToRemove);
                        }
                        break;

                }
        }

        // Each branch assigns currentView, so the returned row is never null.
        return currentView;
    }

    /**
     * Assigning an AppInfoFragment to an ActionListener field means that type implements
     * ActionListener. The casts in the click handlers rely on the field still holding an
     * AppInfoFragment.
     */
    public PromotionListAdapter2(Context context,
            ArrayList<Pair<String, String>> items,
            AppInfoFragment listener) {
        super();
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Declares no methods and only types the listener field. Callers cast the listener to
     * AppInfoFragment for real calls.
     */
    public interface ActionListener {
    }
}
