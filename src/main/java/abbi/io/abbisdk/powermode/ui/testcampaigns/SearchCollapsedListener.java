/*
 * Collapse listener for the campaign search view that keeps a reference to its owning activity.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

public class SearchCollapsedListener implements CampaignSearchView.OnCollapsedListener {
    public final WMPromotionsActivity activity;

    public SearchCollapsedListener(WMPromotionsActivity activity) {
        this.activity = activity;
    }
}
