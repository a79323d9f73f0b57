package abbi.io.abbisdk;

import java.util.List;

/**
 * Access to the cached campaign rows of the `Promotion` table (promotion id, revision id,
 * context id and the encrypted campaign content). Implemented by PromotionDaoImpl.
 */
public interface PromotionDao {
    void insert(PromotionContent promotion);

    void update(PromotionContent content);

    List<PromotionContent> getByPromotionId(String promotionId);

    String getContextId(String promotionId);

    void deleteNotIn(List<String> promoIds);
}
