/*
 * Reports every step as failed at once, with no retries and a timeout value of 500.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

public class DefaultPromotionHandler implements PromotionProvider {

  @Override
  public void execute(PromotionStep promo, StepCallback callback) {
    callback.onResult(false);
  }

  @Override
  public int getRetryCount() {
    return 0;
  }

  @Override
  public int getTimeout() {
    return 500;
  }
}
