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
