/*
 * ViewPager adapter that builds one promotion view per item through PromotionViewBuilder and adds
 * it to the pager. It mirrors pages for "rtl" and removes them again in destroyItem. Because
 * instantiateItem returns the view itself, isViewFromObject is an identity check.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class PromotionPagerAdapter extends PagerAdapter {

    public Context context;
    public List<ElementData> items;
    public WMPromotionObject promotion;
    public RelativeLayout.LayoutParams layoutParams;
    public ActionHandler.CtaListener callback;
    public String direction;

    public PromotionPagerAdapter(Context context,
                                 List<ElementData> items,
                                 WMPromotionObject promotion,
                                 RelativeLayout.LayoutParams layoutParams,
                                 ActionHandler.CtaListener callback,
                                 String direction) {

        this.context = context;
        this.items = items;
        this.promotion = promotion;
        this.layoutParams = layoutParams;
        this.callback = callback;
        this.direction = direction;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View promotionView =  PromotionViewBuilder.createView(context,
                promotion,
                items.get(position),
                layoutParams,
                callback);

        if (promotionView != null) {
            // Only the exact lowercase string "rtl" mirrors the page; null or any other value
            // leaves it unmirrored.
            if (direction != null && direction.equals("rtl")) {
                promotionView.setRotationY(180);
            }

            container.addView(promotionView);
        }

        // When the builder returns null, a blank View is returned that was never added to the
        // container.
        return (promotionView != null) ? promotionView : new View(context);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
