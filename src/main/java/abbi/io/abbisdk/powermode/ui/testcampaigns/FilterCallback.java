/*
 * Filter listener for the campaign filter drawer that keeps a reference to its owning activity.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

public class FilterCallback implements CampaignFilterDrawer.FilterListener {
    public final WMPromotionsActivity activity;

    public FilterCallback(WMPromotionsActivity activity) {
        this.activity = activity;
    }
}
