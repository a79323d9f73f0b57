/*
 * Expand listener for the campaign search view that keeps a reference to its activity.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

public class SearchExpandedListener implements CampaignSearchView.OnExpandedListener {
    public final WMPromotionsActivity activity;

    public SearchExpandedListener(WMPromotionsActivity activity) {
        this.activity = activity;
    }
}
