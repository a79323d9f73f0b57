/*
 * Stores the loaded CustomLabel list in PromotionRepository.pendingEvents; onError leaves the
 * stored value unchanged.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;

public class PromotionsCallback implements ApiUploader.PromotionsListCallback {
    @Override
    public void onLoaded(ArrayList<CustomLabel> list) {
        PromotionRepository.getInstance().pendingEvents = list;
    }

    @Override
    public void onError() {
    }
}
