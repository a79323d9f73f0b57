package abbi.io.abbisdk.model;

/**
 * Per-promotion event state. trigger stays LabelAuto unless the promotion JSON marks it trigger
 * API or static.
 */
public class PromotionEventsData {
	public String key;
	public int sessionCount=0;
	public boolean hasSent=false;
	public int delayCount=0;

	// one of PromotionEnums.PromotionLabel
	public int trigger=PromotionEnums.PromotionLabel.LabelAuto;
	public int priority=1;

	public String auxText;
	public String label="";

	// how the current play started: 1 from the start, 3 replayed, 4 resumed mid-way
	public int startType;
	// set when the current step is played again
	public boolean restarted;
	// where the promotion was fetched from: 2 promotion link, 6 safe start link
	public int source;
	// the step was skipped as not visible; the skip CTA follows
	public boolean vodIgnored;

	/** No events key: the promotion was not delivered with events data. */
	public boolean isEmpty(){
		return key==null||key.length()==0;
	}

	/** Shown on its own, connected to another campaign, rather than as part of it. */
	public boolean isStandalone(){
		return trigger==PromotionEnums.PromotionLabel.LabelConnected;
	}


	public boolean isTriggerApi(){
		return trigger==PromotionEnums.PromotionLabel.LabelTriggerApi;
	}

	/**
	 * Only these four labels count as launchable.
	 */
	public boolean isLaunchable(){
		return trigger==PromotionEnums.PromotionLabel.LabelSafeStart
			||trigger==PromotionEnums.PromotionLabel.LabelLinked
			||trigger==PromotionEnums.PromotionLabel.LabelConnected
			||trigger==PromotionEnums.PromotionLabel.LabelLauncher;
	}
}
