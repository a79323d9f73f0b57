package abbi.io.abbisdk;

/**
 * Base of the power-mode presenters (menu, preview, capture, router, save task). It is a
 * BaseController that also keeps the SDK context under the name context.
 */
public abstract class CampaignPresenter extends BaseController {

    // The same SdkContext as host.
    public SdkContext context;

    public CampaignPresenter(SdkContext host) {
        super(host);
        this.context = host;
    }

    /**
     * Makes the given presenter the current one.
     */
    public void showScreen(BaseController presenter) {
        replaceCurrent(presenter);
    }

    /**
     * Applies a bubble state to the overlay views.
     */
    public void setBubbleState(BubbleStateHandler state) {
        setCurrentStep(state);
    }

    /**
     * Shows the loading fragment over the current activity; BaseController.hideLoader removes it.
     */
    public static class LoadingRunnable extends AddLoaderFragmentRunnable {
    }
}
