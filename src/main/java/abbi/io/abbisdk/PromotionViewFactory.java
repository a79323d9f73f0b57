/*
 * Builds Android views for grouped promotion widgets. createView reads the group's style into a
 * PromotionConfig and chooses a builder from groupType: a scrolling list, a container of stacked
 * items, an onboarding list with an optional progress bar and text, a paging carousel, survey
 * items, or a plain container for any other type. Each builder applies the background and layout
 * from the config through PromotionViewBuilder.applyBackground and then builds child views with
 * PromotionViewBuilder.createView or an adapter. Any exception in createView is logged and gives
 * null, so callers must handle a missing view.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import fr.minetor.pro.R;

import org.json.JSONObject;

public class PromotionViewFactory {

    /**
     * Builds a divider-separated scrolling list. Its rows come from a PromotionAdapter over the
     * group's widgets, and with no widgets the list has no adapter.
     */
    public static View createList(final Context context, final WMPromotionObject promotion, final GroupWidget data, final RelativeLayout.LayoutParams originParams,
                                  ActionHandler.CtaListener ctaListener, PromotionConfig config) {

       DividerRecyclerView listView = new DividerRecyclerView(context);

        try{

            if(config.divider != null ){
                listView.setDivider(config.divider);
            }
            listView.setVerticalScrollBarEnabled(true);
            // For right-to-left promotions the scrollbar is drawn on the left; any other direction
            // puts it on the right.
            listView.setVerticalScrollbarPosition((promotion.mDirection.equals("rtl")) ? View
                    .SCROLLBAR_POSITION_LEFT : View.SCROLLBAR_POSITION_RIGHT);
        }
        catch (Throwable e){
            SynoTorLog.error(e.getMessage());
        }

        // This runs before the adapter is built, because the adapter receives the list's layout
        // params as set by this call.
        PromotionViewBuilder.applyBackground(listView, originParams, config);

        if(data.widgets != null) {

            listView.setAdapter(new PromotionAdapter(context, data.widgets, promotion, (RelativeLayout.LayoutParams) listView.getLayoutParams(), ctaListener));
        }
        return listView;


    }


    public static View createListItems(final Context context,
                                       final WMPromotionObject promotion,
                                       final GroupWidget data,
                                       final RelativeLayout.LayoutParams originParams,
                                       ActionHandler.CtaListener ctaListener,
                                       PromotionConfig config) {

        RelativeLayout container = new RelativeLayout(context);

        PromotionViewBuilder.applyBackground(container, originParams, config);
        // Uses the RelativeLayout params that applyBackground set on the container. If none were
        // set, setMargins throws and createView's catch returns null.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        // Margins are cleared so the item fills its slot without the group's outer margin.
        params.setMargins(0,0,0,0);
        container.setLayoutParams(params);

        if(data.widgets != null) {

            for (ElementData element : data.widgets) {

                // Each child's own style is parsed, so its background comes from its own style and
                // not from the group's.
                PromotionConfig config1 = ViewStyleParser.parseViewStyle(element.style);
                View view = PromotionViewBuilder.createView(context, promotion, element, (RelativeLayout.LayoutParams) container.getLayoutParams(), ctaListener);
                if (view != null) {
                    PromotionViewBuilder.applyBackground(view, (RelativeLayout.LayoutParams) container.getLayoutParams(),  config1);
                    container.addView(view);
                }
            }
        }
        return container;
    }


    /**
     * Builds an onboarding list. The style's "progressBar" object decides whether a progress text
     * and a horizontal progress bar are shown above the list, and bar_offset sets the gap between
     * them and the list. The ProgressListAdapter gets both widgets so it can update them.
     */
    public static View createOnboardingList(final Context context, final WMPromotionObject promotion, final GroupWidget data, final RelativeLayout.LayoutParams originParams,
                                            ActionHandler.CtaListener ctaListener, PromotionConfig config) {

        RelativeLayout container = new RelativeLayout(context);

        PromotionViewBuilder.applyBackground(container, originParams, config);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        container.setLayoutParams(params);

        ProgressBar progressBar = null;
        TextView progressTextView = null;
        boolean showProgressBar = false;
        boolean showProgressText = false;

        int bar_offset = 0;
        try{
            // A missing "progressBar" object leaves both indicators hidden and the offset at zero.
            // A style that throws while being read is logged and gets the same defaults.
            JSONObject progressBarObject = data.style.optJSONObject("progressBar");
            if(progressBarObject != null){
                showProgressBar = progressBarObject.optBoolean("show");
                showProgressText = progressBarObject.optBoolean("showText");
                bar_offset = progressBarObject.optInt("bar_offset");
            }
        }
        catch (Exception e){
            SynoTorLog.error("failed to get progress Bar params " + e.getMessage());
        }

        if(showProgressText){
            progressTextView = new TextView(context);
            // Fixed ids let the list be placed BELOW these views.
            progressTextView.setId(R.id.abbi_walk_onBoarding_text);
            container.addView(progressTextView);
        }

        if(showProgressBar){
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setId(R.id.abbi_walk_onBoarding_progressBar);
            container.addView(progressBar);

        }

        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        listParams.topMargin = bar_offset;
        // When both indicators are shown, the list is placed under the bar, and the text only sets
        // the position when it is the sole indicator.
        if(progressBar != null){
            listParams.addRule(RelativeLayout.BELOW,progressBar.getId());
        }
        else if(progressTextView != null){
            listParams.addRule(RelativeLayout.BELOW,progressTextView.getId());
        }

        DividerRecyclerView listView = new DividerRecyclerView(context);

        try{

            if(config.divider != null){
                listView.setDivider(config.divider);
            }
            listView.setVerticalScrollBarEnabled(true);
            listView.setVerticalScrollbarPosition((promotion.mDirection.equals("rtl")) ? View
                    .SCROLLBAR_POSITION_LEFT : View.SCROLLBAR_POSITION_RIGHT);
        }
        catch (Throwable e){
            SynoTorLog.error(e.getMessage());
        }

        PromotionViewBuilder.applyBackground(listView, originParams, config);


        final TextView finalProgressTextView = progressTextView;
        final ProgressBar finalProgressBar = progressBar;
        if(data.widgets != null) {

            // The adapter gets the layout params that applyBackground set, before they are
            // replaced by listParams below.
            listView.setAdapter(new ProgressListAdapter(context, data.widgets, promotion, (RelativeLayout.LayoutParams) listView.getLayoutParams(), ctaListener, finalProgressTextView, finalProgressBar,data.style));


        }

        // These wrap-content params with the offset and BELOW rule replace the ones
        // applyBackground set on the list.
        listView.setLayoutParams(listParams);
        container.addView(listView);
        return container;


    }

    public static View createCarousel(final Context context, final WMPromotionObject promotion, final GroupWidget data, final RelativeLayout.LayoutParams originParams,
                                      ActionHandler.CtaListener ctaListener, PromotionConfig config) {

        RelativeLayout container = new RelativeLayout(context);

        PromotionViewBuilder.applyBackground(container, originParams, config);

        // This cast expects carousel data to be a StyleConfig; any other type throws
        // ClassCastException, which createView catches, and then returns null.
        StyleConfig carouselData = (StyleConfig) data;
        // The pager gets a themed context and the promotion's text direction, so pages can be laid
        // out for right-to-left text.
        ViewPager pager = new SlideCarouselView(ViewHelper2.themedContext(context), promotion.mDirection, carouselData, ctaListener);

        container.addView(pager);


        if(carouselData.widgets != null) {

            PromotionPagerAdapter adapterViewPager = new PromotionPagerAdapter(context, carouselData.widgets, promotion, (RelativeLayout.LayoutParams) container.getLayoutParams(), ctaListener, promotion.mDirection);

            pager.setAdapter(adapterViewPager);


        }
        return container;


    }

    public static View createSurveyItems(final Context context, final WMPromotionObject promotion, final GroupWidget data, final RelativeLayout.LayoutParams originParams,
                                          ActionHandler.CtaListener ctaListener, PromotionConfig config) {

        RelativeLayout container = new RelativeLayout(context);

        PromotionViewBuilder.applyBackground(container, originParams, config);

        if(data.widgets != null) {

            for (ElementData element : data.widgets) {
                // Survey questions take the group's ctaId, so their answers are reported under the
                // group's CTA.
                if(element instanceof InputQuestion) {
                    ((InputQuestion)element).ctaId = data.ctaId;
                }
                View view = PromotionViewBuilder.createView(context, promotion, element, (RelativeLayout.LayoutParams) container.getLayoutParams(), ctaListener);
                if (view != null) {
                    container.addView(view);
                }
            }
        }
        return container;


    }


    /**
     * A data object that is not a GroupWidget fails the cast and also ends in null.
     */
    public static View createView(final Context context, final WMPromotionObject promotion, final ElementData data,RelativeLayout.LayoutParams params, ActionHandler.CtaListener ctaListener) {

        try{

            View view = null;

            GroupWidget groupData = (GroupWidget) data;
            PromotionConfig config = ViewStyleParser.parseViewStyle(groupData.style);
            // A null groupType is treated as an empty string, which goes to the default branch and
            // avoids a NullPointerException in the switch.
            switch (groupData.groupType != null ? groupData.groupType : ""){
                case "carousel":
                    view = PromotionViewFactory.createCarousel(context, promotion, (GroupWidget) data, params , ctaListener,config);
                    break;
                case "list":
                    view = PromotionViewFactory.createList(context, promotion, (GroupWidget) data, params ,ctaListener,config);
                    break;

                case "list-item":
                // These three types share one layout, with children placed in a RelativeLayout.
                case "list-header":
                case "onboarding-list-item":
                    view = PromotionViewFactory.createListItems(context, promotion, (GroupWidget) data, params ,ctaListener,config);
                    break;

                case "onboarding-list":
                    view = PromotionViewFactory.createOnboardingList(context, promotion, (GroupWidget) data, params, ctaListener,config);
                    break;

                case "survey-item":
                    view = PromotionViewFactory.createSurveyItems(context, promotion, (GroupWidget) data, params, ctaListener,config);
                    break;
                // Unknown types still produce a container holding each child view that could be
                // built.
                default: {

                    RelativeLayout container = new RelativeLayout(context);

                    PromotionViewBuilder.applyBackground(container, params, config);

                    if(groupData.widgets != null) {

                        for (ElementData element : groupData.widgets) {

                            View child = PromotionViewBuilder.createView(context, promotion, element, (RelativeLayout.LayoutParams) container.getLayoutParams(), ctaListener);
                            if (child != null) {
                                container.addView(child);
                            }
                        }
                    }

                    view = container;
                    break;
                }

            }
            return view;
        }
        catch (Exception e)
        {
            SynoTorLog.error(e.getMessage());
        }
        return null;
    }

}
