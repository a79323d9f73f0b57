/*
 * RecyclerView adapter that builds each promotion item's view through PromotionViewBuilder when
 * the holder is created; the holder class only wraps that view.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PromotionAdapter extends RecyclerView.Adapter {

    public Context context;
    public List<ElementData> items;
    public WMPromotionObject promotion;
    public RelativeLayout.LayoutParams layoutParams;
    public ActionHandler.CtaListener callback;

    public PromotionAdapter(Context context,
                            List<ElementData> items,
                            WMPromotionObject promotion,
                            RelativeLayout.LayoutParams layoutParams,
                            ActionHandler.CtaListener callback) {
        this.context = context;
        this.promotion = promotion;
        this.layoutParams = layoutParams;
        this.callback = callback;
        this.items = items;
    }

    @Override
    public PromotionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =  PromotionViewBuilder.createView(context,
                promotion,
                items.get(viewType),
                layoutParams,
                callback);

        return new PromotionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Each position is its own view type, so onCreateViewHolder can use viewType as the index into
     * items: position 3 builds from items.get(3). Holders are therefore never reused for another
     * item.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // All content is set when the view is built, so binding adds nothing.
        PromotionViewHolder promotionViewHolder = (PromotionViewHolder) holder;
    }

    public static class PromotionViewHolder extends RecyclerView.ViewHolder {
        public PromotionViewHolder(View itemView) {
            super(itemView);
        }
    }
}
