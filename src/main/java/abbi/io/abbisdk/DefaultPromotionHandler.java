package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

public class DefaultPromotionHandler implements PromotionProvider {

  @Override
  public void notifyCompleted(PromotionStep promo, StepProcessor.StepCallback callback) {
    ((StepCallbackImpl)callback).onComplete(false);
  }

  @Override
  public int getPriority() {
    return 0;
  }

  @Override
  public int getDelay() {
    return 500;
  }
}
