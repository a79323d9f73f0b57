package abbi.io.abbisdk;

/**
 * The bubble state factory under the name the presenters use: createDefault and createBubbleState
 * come from ViewState, plus the two named states below.
 */
public class BubbleStateFactory extends ViewState {

    /**
     * While the campaign list loads: the main bubble shows the spinner on green.
     */
    public static class CampaignListBubbleState extends ReadyBubbleState {
    }

    /**
     * While a preview step changes: the main bubble stays, the highlight is left as it is, and the
     * tracker is un-hidden (flip false) or toggled (flip true).
     */
    public static class StepBubbleState extends FlipBubbleState {
        public StepBubbleState(boolean flip) {
            super(flip);
        }
    }
}
