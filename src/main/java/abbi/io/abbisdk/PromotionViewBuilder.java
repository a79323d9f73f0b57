/*
 * Builds Android views for promotion elements and styles them from a parsed PromotionConfig.
 * createView is the entry point. It parses elementData.style once, switches on the element type to
 * build a radio button, checkbox, text, button, image, web view or rect, and hands groups and
 * inputs to other factories. If a shadow is configured it wraps the result, and it tags the
 * returned view "SYNOTOR_VIEW". The apply helpers share the config and the parent's
 * RelativeLayout.LayoutParams: applyLayoutMargins turns size, offsets and alignment into margins
 * inside the parent, and the gradient, background and shadow code size their drawables from the
 * same parent dimensions. Images load asynchronously through ImageCache and reach their views
 * through weak targets.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;

import fr.minetor.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only static helpers and no fields; each method reads styling from the PromotionConfig it is
 * given and writes to the view passed in.
 */
public class PromotionViewBuilder {

    /**
     * Returns a PromotionImageView at once and starts or joins an asynchronous load for url. Loads
     * are de-duplicated by file name. The first request for a name creates its callback list in
     * ImageCache.pendingCallbacks and starts one BitmapLoadTask; later requests for that name only
     * add their target to the list. If no Application is held, or extracting the file name throws,
     * no target is registered and the view stays empty.
     */
    public static PromotionImageView createImageView(Context context, ViewGroup.LayoutParams params, RelativeLayout.LayoutParams mLayoutParams, String url, final PromotionConfig pConfig) {
        PromotionImageView imageView = new PromotionImageView(context, pConfig);

        imageView.setLayoutParams(params);

        if (pConfig.width.equals("auto")) {
            ViewHelper3.parseDimension("height", pConfig.height, mLayoutParams.height);
        } else {
            ViewHelper3.parseDimension("width", pConfig.width, mLayoutParams.width);
        }

        if (pConfig.height.equals("auto")) {
            ViewHelper3.parseDimension("width", pConfig.width, mLayoutParams.width);
        } else {
            ViewHelper3.parseDimension("height", pConfig.height, mLayoutParams.height);
        }

        // Holds the view weakly, so a pending download does not keep a discarded view alive; once
        // get() returns null the bitmap is dropped for this view.
        WeakTarget<ImageView> viewTarget = new WeakTarget<ImageView>(imageView) {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                ImageView view = get();
                if (view != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        };

        ImageCache eventBus = ImageCache.getInstance();
        try {
            String fileName = eventBus.extractFileName(url);
            Application application = ApplicationHolder.getApplication();
            if (application != null) {
                // Only the caller that finds no list for this file name starts a download; callers
                // that arrive while it is pending just join the existing list.
                if (!ImageCache.pendingCallbacks.containsKey(fileName)) {
                    ImageCache.pendingCallbacks.put(fileName, new ArrayList<ImageTarget>());
                    new BitmapLoadTask(application, url, fileName, ImageCache.bitmapListener).execute(fileName);
                }
                // The target is added whether this call started the load or found one already
                // pending.
                ImageCache.pendingCallbacks.get(fileName).add(viewTarget);
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to get img " + e.getMessage());
        }

        return imageView;
    }

    /**
     * Builds a layered background of a filled rounded rect (gradient shader or solid color) and,
     * when borderWidth() is positive, a stroked rounded rect on top. It also computes and sets the
     * view's layout params through applyLayoutMargins, so calling it positions the view as well.
     * With no gradient, no background color and no border, no layer is created and only the layout
     * params change.
     */
    public static void applyBackground(View view, RelativeLayout.LayoutParams parentLP, PromotionConfig pConfig) {
        List<Drawable> drawables = new ArrayList<>();

        ShapeDrawable inner = new ShapeDrawable();
        ShapeDrawable border = new ShapeDrawable();

        // Explicit cornerRadii take precedence. Otherwise each of the eight slots (an x and a y
        // radius for each of the four corners, the count RoundRectShape expects) ends up equal to
        // cornerRadius. For example, cornerRadius 12 gives {12,12,12,12,12,12,12,12}, and 0 gives
        // square corners.
        float[] corners = pConfig.cornerRadii != null ?
                pConfig.cornerRadii.radii() :
                new float[]{
                        pConfig.cornerRadius != 0 ? pConfig.cornerRadius : 0, pConfig.cornerRadius != 0 ?
                        pConfig.cornerRadius : 0, pConfig.cornerRadius != 0 ? pConfig.cornerRadius : 0, pConfig.cornerRadius != 0 ?
                        pConfig.cornerRadius : 0, pConfig.cornerRadius != 0 ? pConfig.cornerRadius : 0, pConfig.cornerRadius != 0 ?
                        pConfig.cornerRadius : 0, pConfig.cornerRadius != 0 ? pConfig.cornerRadius : 0, pConfig.cornerRadius != 0 ?
                        pConfig.cornerRadius : 0
                };

        /*
         * applies corner radius
         */
        inner.setShape(new RoundRectShape(corners, null, null));

        /*
         * applies background color
         */
        if (pConfig.backgroundGradient != null) {
            // A null shader (unknown type, missing colors or a failure) leaves the paint at its
            // default color, but the fill layer is still added.
            Shader shader = createGradientShader(parentLP, pConfig, pConfig.backgroundGradient);
            if (shader != null) {
                inner.getPaint().setShader(shader);
            }
            drawables.add(inner);

        } else if (pConfig.backgroundColor() != null) {
            // The solid color goes both onto the fill layer and straight onto the view as its
            // background color.
            inner.getPaint().setColor(pConfig.backgroundColor());
            view.setBackgroundColor(pConfig.backgroundColor());
            drawables.add(inner);
        }

        int border_width = pConfig.borderWidth();

        if (border_width > 0) {
            try {

                border.setShape(new RoundRectShape(corners, null, corners));
                // A STROKE paint draws only the outline, centered on the shape edge; the layer
                // insets below move it inward so the whole stroke stays inside the view.
                border.getPaint().setStyle(Paint.Style.STROKE);

                border.getPaint().setStrokeWidth(border_width);

                /*
                 * applies border gradient
                 */

                if (pConfig.borderGradient != null) {
                    Shader shader = createGradientShader(parentLP, pConfig, pConfig.borderGradient);
                    if (shader != null) {
                        border.getPaint().setShader(shader);
                    }
                } else if (pConfig.borderColor != null) {
                    border.getPaint().setColor(pConfig.borderColor);
                }

                drawables.add(border);

            } catch (Exception ex) {
                // Fallback: the border paint is reset to a plain white stroke of the same width.
                border.setShape(new RoundRectShape(corners, null, corners));
                border.getPaint().setStyle(Paint.Style.STROKE);
                border.getPaint().setColor(Color.WHITE);
                border.getPaint().setStrokeWidth(border_width);
            }
        }

        // These fresh WRAP_CONTENT params get their width, height and margins from
        // applyLayoutMargins before they are set on the view.
        RelativeLayout.LayoutParams vLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        applyLayoutMargins(view, vLayoutParams, parentLP, pConfig);

        view.setLayoutParams(vLayoutParams);

        if (drawables.size() > 0) {
            Drawable[] list = drawables.toArray(new Drawable[drawables.size()]);

            LayerDrawable layerDrawable = new LayerDrawable(list);

            // Every layer is inset by half the border width on each side. A border_width of 4
            // gives a 2px inset for both fill and border; 3 gives 1 because of integer division.
            int border_margin = border_width > 0 ? border_width / 2 : 0;
            int i = 0;
            while (i < list.length) {
                layerDrawable.setLayerInset(i, border_margin, border_margin, border_margin, border_margin);
                i++;
            }

            WindowViewUtils.setViewBackground(view, layerDrawable);
        }
    }

    public static PromotionImageView createCloseButton(Context context, String promotionId, ActionHandler.CtaListener listener) {
        try {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            int margin = (int) 20;
            int dim = (int) 80;

            params.topMargin = margin;
            params.rightMargin = margin;

            params.width = dim;
            params.height = dim;

            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            String assetPath = BubbleAssetKeys.xClosePath;

            PromotionImageView ctaImageView = new PromotionImageView(context, null);
            ctaImageView.setLayoutParams(params);

            ImageViewTarget viewTarget = new ImageViewTarget(ctaImageView);
            ImageCache.getInstance().loadImage(assetPath, viewTarget);

            ctaImageView.setCta("abbi://close");
            ctaImageView.setCtaId(-1L);
            ctaImageView.setPromotionId(promotionId);
            ctaImageView.setContentDescription("close");

            AppInspector ai = AppInspector.getInstance();
            // The accessibility flag is copied only when a remote config has been loaded;
            // otherwise the view keeps its default.
            if (ai.remoteConfig != null) {
                ctaImageView.setAppAccessibilityEnabled(ai.remoteConfig.accessibilityEnabled);
            }

            if (listener != null) {
                ctaImageView.setClickable(true);
                ctaImageView.setCtaListener(listener);
            }
            // createView applies the same tag to the views it returns.
            ctaImageView.setTag("SYNOTOR_VIEW");

            return ctaImageView;
        } catch (Exception exp) {
            SynoTorLog.error("Failed creating 'X' button. for promotion: " + promotionId + " message: %s", exp.getMessage());
        }
        return null;
    }

    // Clips the bitmap to the configured rounded corners and draws the border on top.
    public static Bitmap applyCornerMask(Bitmap bitmap, PromotionConfig pConfig) {
        // The output grows by the border width on every side so the border can extend past the
        // image. A null config means no border and square corners. For example, a 100x60 bitmap
        // with borderWidth 4 gives a 108x68 output with the image drawn at (4,4).
        int border_width = pConfig != null ? pConfig.borderWidth() : 0;
        Bitmap output = Bitmap.createBitmap(
                bitmap.getWidth() + (border_width * 2),
                bitmap.getHeight() + (border_width * 2)
                , Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();

        final Rect rect = new Rect(border_width, border_width, bitmap.getWidth() + border_width, bitmap.getHeight() + border_width);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);

        // Starting from fully transparent pixels keeps everything outside the rounded path
        // transparent after the SRC_IN pass.
        canvas.drawARGB(0, 0, 0, 0);

        // Only the coverage of this fill matters: SRC_IN later replaces its grey with bitmap
        // pixels wherever the path was drawn.
        paint.setColor(0xff424242);

        // Same corner rules as applyBackground; with a null config all eight radii are 0.
        float[] corners = pConfig != null && pConfig.cornerRadii != null ?
                pConfig.cornerRadii.radii() :
                new float[]{

                        pConfig != null && pConfig.cornerRadius != 0 ?
                                pConfig.cornerRadius : 0f,

                        pConfig != null && pConfig.cornerRadius != 0 ?
                                pConfig.cornerRadius : 0f,

                        pConfig != null && pConfig.cornerRadius != 0 ?
                                pConfig.cornerRadius : 0f,

                        pConfig != null && pConfig.cornerRadius != 0 ?
                                pConfig.cornerRadius : 0f,

                        pConfig != null && pConfig.cornerRadius != 0 ?
                                pConfig.cornerRadius : 0f,

                        pConfig != null && pConfig.cornerRadius != 0 ?
                                pConfig.cornerRadius : 0f,

                        pConfig != null && pConfig.cornerRadius != 0 ?
                                pConfig.cornerRadius : 0f,

                        pConfig != null && pConfig.cornerRadius != 0 ?
                                pConfig.cornerRadius : 0f,
                };

        // Whichever source the radii came from, each is truncated to int and converted with pxToDp
        // before the path is built, so fractional radii lose their fraction.
        if (pConfig != null && pConfig.cornerRadii != null) {
            for (int i = 0; i < corners.length; i++) {
                corners[i] = WindowViewUtils.pxToDp((int) corners[i]);
            }
        } else {
            for (int i = 0; i < corners.length; i++) {
                corners[i] = WindowViewUtils.pxToDp((int) corners[i]);
            }
        }

        Path path = new Path();
        path.addRoundRect(rectF, corners, Path.Direction.CW);

        canvas.drawPath(path, paint);

        // With SRC_IN, the next draw keeps bitmap pixels only where the rounded path is already
        // opaque, which produces the rounded corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // The whole bitmap is copied into a destination rect of the same size, offset by the
        // border width, so pixels are copied without scaling.
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, paint);

        // The border is drawn only when the width is positive and borderColor is set;
        // borderGradient plays no part here.
        if (pConfig != null && pConfig.borderWidth() > 0) {

            int borderWidthPx = pConfig.borderWidth();

            Paint borderPaint = new Paint();

            borderPaint.setStrokeWidth(borderWidthPx);

            if (pConfig.borderColor != null) {
                borderPaint.setColor(pConfig.borderColor);

                // The stroke follows the same rounded path used for the mask and is centered on
                // its edge, so half of it covers the image rim and half falls in the padding added
                // around the image.
                borderPaint.setStrokeCap(Paint.Cap.ROUND);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setAntiAlias(true);

                rectF.top -= (borderWidthPx / 2.0f);
                rectF.left -= (borderWidthPx / 2.0f);
                rectF.bottom += (borderWidthPx / 2.0f);
                rectF.right += (borderWidthPx / 2.0f);

                canvas.drawPath(path, borderPaint);
            }
        }

        return output;
    }

    /**
     * Builds a LinearGradient or RadialGradient sized to the element. An "auto" side is derived
     * from the other side through aspectRatio, the same rule applyLayoutMargins uses, and anchor
     * points come from WindowViewUtils.getAnchorOffsets. It returns null when type or colors are
     * missing, when the type is neither "linear" nor "radial", when a radial style has no
     * position, or when any step throws.
     */
    public static Shader createGradientShader(RelativeLayout.LayoutParams parentLP, PromotionConfig pConfig, PromotionConfig.GradientStyle gradientStyle) {
        try {
            if (gradientStyle.type != null && gradientStyle.colors() != null) {
                int[] colors = gradientStyle.colors();

                // Casting to int truncates. With width "auto", aspectRatio 2 and a height that
                // parses to 150, width is 300; with height "auto", width 300 and aspectRatio 1.5,
                // height is 200.
                int width = pConfig.width.equals("auto") ?
                        (int) (pConfig.aspectRatio *
                                ViewHelper3.parseDimension("height", pConfig.height, parentLP.height)
                        ) :
                        ViewHelper3.parseDimension("width", pConfig.width, parentLP.width);
                int height = pConfig.height.equals("auto") ?
                        (int) (ViewHelper3.parseDimension("width", pConfig.width, parentLP.width) / pConfig.aspectRatio) :
                        ViewHelper3.parseDimension("height", pConfig.height, parentLP.height);
                if (gradientStyle.type.equals("linear")) {
                    int[] points = WindowViewUtils.getAnchorOffsets(gradientStyle.linearPosition, width, height);
                    // points holds start x, start y, end x and end y. A null positions array
                    // spreads the colors evenly, and CLAMP extends the edge colors past the end
                    // points.
                    return new LinearGradient(points[0], points[1], points[2], points[3], colors, null, Shader.TileMode.CLAMP);
                } else if (gradientStyle.type.equals("radial") && gradientStyle.radialPosition != null) {
                    int[] points = WindowViewUtils.getAnchorOffsets(gradientStyle.radialPosition, width, height);
                    // The radius is the smaller of the width and height parsed straight from the
                    // config, without the "auto" aspect-ratio step used above.
                    int r = Math.min(ViewHelper3.parseDimension("width", pConfig.width, parentLP.width),
                            ViewHelper3.parseDimension("height", pConfig.height, parentLP.height));
                    if (gradientStyle.radialPosition.equals("center")) {
                        // A "center" anchor uses r as the radius; any other anchor uses 1.5 times
                        // r. A 200x100 element gives r 100, so a corner anchor gets radius 150.
                        return new RadialGradient(points[0], points[1], r, colors, null, Shader.TileMode.CLAMP);
                    } else {
                        return new RadialGradient(points[0], points[1], (int) (r * 1.5), colors, null, Shader.TileMode.CLAMP);
                    }
                }
            }
        } catch (Exception ex) {
            SynoTorLog.error("failed to create gradient color " + ex.getMessage());
        }
        return null;
    }

    /**
     * Returns null for an empty font name; TextView.setTypeface then falls back to the default
     * typeface with the requested style. "roboto" (any case) with a robotoWeight maps to a system
     * sans-serif family through getTypeface, and every other name is looked up in FontsCache.
     * Exceptions are logged and also return null.
     */
    public static Typeface resolveTypeface(Context ctx, PromotionConfig pConfig) {
        String fontName = null;
        try {

            fontName = pConfig.fontName;

            if (TextUtils.isEmpty(fontName))
                return null;

            if (fontName.equalsIgnoreCase("roboto") && pConfig.robotoWeight != null) {
                return getTypeface(pConfig.robotoWeight);
            } else {
                return FontsCache.getInstance().getTypeface(ctx, fontName);
            }
        } catch (Exception ex) {
            SynoTorLog.error(ex.getMessage());
        }

        return null;
    }

    /**
     * Parses the element's style once and dispatches on elementData.type. "mask" and unknown types
     * give null, and "url" gives null unless a PromotionStep can be found. Any exception during
     * construction is logged and also gives null, so callers must handle a null result.
     */
    public static View createView(Context context, WMPromotionObject wmPromotion,
                                  ElementData elementData, RelativeLayout.LayoutParams parentLP, ActionHandler.CtaListener ctaListener) {
        try {
            View v = null;
            String type = elementData.type;

            PromotionConfig pConfig = ViewStyleParser.parseViewStyle(elementData.style);

            // Starts as the promotion itself and is replaced by the current step only in the "url"
            // case.
            WMPromotionObject stepPromotion = wmPromotion;

            switch (type) {
                case "radio-item":
                    // The indicator is sized to half of dpToPx(fontSize). fontSize is truncated to
                    // int first, so 15.5 is converted as 15.
                    CompoundButton radioButton = new AppCompatRadioButton(ViewHelper2.themedContext(context), null, R.attr.radioButtonStyle);
                    bindTextElement(context, radioButton, elementData, pConfig, wmPromotion, parentLP, ctaListener);
                    applyButtonDrawable(context, radioButton, android.R.attr.listChoiceIndicatorSingle,
                            WindowViewUtils.dpToPx((int) pConfig.fontSize) / 2);
                    v = radioButton;
                    break;
                case "checkbox-item":
                    CompoundButton checkBox = new AppCompatCheckBox(ViewHelper2.themedContext(context), null);
                    bindTextElement(context, checkBox, elementData, pConfig, wmPromotion, parentLP, ctaListener);
                    applyButtonDrawable(context, checkBox, android.R.attr.listChoiceIndicatorMultiple,
                            WindowViewUtils.dpToPx((int) pConfig.fontSize) / 2);
                    v = checkBox;
                    break;
                case "group":
                    // Groups are built by PromotionViewFactory from the same element, parent
                    // params and listener.
                    v = PromotionViewFactory.createView(context, wmPromotion, elementData, parentLP, ctaListener);
                    break;
                case "text":


                    TextView textView = new TextView(context);
                    bindTextElement(context, textView, elementData, pConfig, wmPromotion, parentLP, ctaListener);
                    v = textView;

                    break;

                case "input":
                    v = WidgetFactory.create(context, wmPromotion, elementData, parentLP, ctaListener);
                    break;

                case "mask":
                    break;

                case "img":
                    // A URL ending in "gif" (case-sensitive) tries an AnimatedGifView first; other
                    // URLs, or a failed GIF setup, fall through to a static PromotionImageView.
                    v = null;

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    String url = elementData.url;

                    // Stays null unless the style has an accessibilityLabel. Then a non-empty
                    // translation wins over the raw label, and a non-empty result sets the content
                    // description and makes the image focusable.
                    String imgDesc = null;

                    //check if translation handle this element
                    if (!TextUtils.isEmpty(pConfig.accessibilityLabel)) {
                        //attempt to translate the image description
                        imgDesc = LanguageTranslator.getInstance()
                                .translate(elementData.translatableFields, "accessibilityLabel");
                        if (TextUtils.isEmpty(imgDesc)) imgDesc = pConfig.accessibilityLabel;
                    }


                    //GIF HANDLING
                    if (url.endsWith("gif")) {
                        try {
                            AnimatedGifView gifImageView = new AnimatedGifView(context, null, pConfig, url);
                            gifImageView.setLayoutParams(layoutParams);

                            v = gifImageView;

                            applyLayoutMargins(v, layoutParams, parentLP, pConfig);

                            if (!TextUtils.isEmpty(imgDesc)) {
                                gifImageView.setContentDescription(imgDesc);
                                gifImageView.setFocusable(true);
                            }

                            gifImageView.setScaleType(pConfig.scaleType);

                            // An unset alpha means fully opaque.
                            gifImageView.setAlpha(pConfig.alpha != null ? pConfig.alpha : 1);
                        } catch (Exception ex) {
                            SynoTorLog.error(ex.getMessage());
                            v = null;
                        }
                    }

                    // v is still null here for non-GIF URLs and when GIF setup threw, so both
                    // cases take the static image path.
                    if (v == null) {

                        v = createImageView(context, layoutParams, parentLP, url, pConfig);
                        PromotionImageView imgView = (PromotionImageView) v;
                        imgView.setScaleType(pConfig.scaleType);

                        imgView.setAlpha(pConfig.alpha != null ? pConfig.alpha : 1);

                        // layoutParams is the same object createImageView already set on the view,
                        // so the size and margins written here apply without setting it again.
                        applyLayoutMargins(v, layoutParams, parentLP, pConfig);

                        if (!TextUtils.isEmpty(imgDesc)) {
                            imgView.setContentDescription(imgDesc);
                            imgView.setFocusable(true);
                        }

                    }
                    break;
                case "btn":
                    CtaButton button = new CtaButton(context, null, android.R.style.Holo_ButtonBar);

                    String text = "";

                    //attempt to translate text
                    String translated = LanguageTranslator.getInstance()
                            .translate(elementData.translatableFields, "text");
                    // A non-empty translation wins; otherwise the element's raw text is used.
                    if (!TextUtils.isEmpty(translated)) text = translated;
                    else text = elementData.text;

                    CharSequence txt = null;
                    // Rich text becomes spans whose links carry the promotion id and listener. On
                    // that path neither applyFont nor resolveText is applied.
                    if (elementData.richText != null) {

                        txt = SpannableBuilder.buildSpannedText(elementData.richText, wmPromotion.mPromotionId, ctaListener);

                    } else {
                        applyFont(context, button, pConfig);

                        // Plain text is trimmed, and a "[name]" value is resolved as a string
                        // resource.
                        txt = resolveText(context, text.trim());
                    }

                    button.setText(txt);

                    applyTextEffects(button, parentLP, pConfig);

                    applyTextAlignment(button, pConfig);

                    /*
                     * applies font size
                     */
                    if (pConfig.fontSize != 0) {
                        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, pConfig.fontSize);
                    }

                    /*
                     * applies text color
                     */
                    if (pConfig.textColor != null) {
                        // Color.parseColor throws IllegalArgumentException for an unrecognised
                        // string; the outer catch then makes this element return null.
                        button.setTextColor(Color.parseColor(pConfig.textColor.trim()));
                    }

                    // This also computes and sets the button's layout params and margins inside
                    // the parent.
                    applyBackground(button, parentLP, pConfig);

                    if (pConfig.headerButton != null && !TextUtils.isEmpty(pConfig.headerButton.url)) {
                        // The header style is applied at once; the icon arrives later through the
                        // weak target.
                        button.setStyle(pConfig.headerButton);

                        String icon = pConfig.headerButton.url;

                        if (icon != null) {
                            WeakTarget<CtaButton> imageTarget = new WeakTarget<CtaButton>(button) {

                                @Override
                                public void onBitmapLoaded(Bitmap bitmap) {
                                    CtaButton ctaButton = get();
                                    if (ctaButton != null) {
                                        ctaButton.setIcon(bitmap);
                                    }
                                }
                            };

                            ImageCache.getInstance().loadImage(icon, imageTarget);
                        }

                        if (!TextUtils.isEmpty(pConfig.headerButton.accessibilityLabel)) {

                            String iconDesc = null;

                            //attempt to translate the description value
                            iconDesc = LanguageTranslator.getInstance()
                                    .translate(elementData.translatableFields, "accessibilityLabel");
                            if (TextUtils.isEmpty(iconDesc))
                                iconDesc = pConfig.headerButton.accessibilityLabel;

                            // Joins the icon label with the button text, for example "Star" and
                            // "Rate us" give "Star Rate us". The label is looked up under the
                            // "accessibilityLabel" key, the same key images use.
                            button.setContentDescription(iconDesc + " " + resolveText(context, text.trim()));

                        }
                    }

                    // Cta data is set only for a non-empty ctaLabel, and the promotion id comes
                    // from elementData.sourceId rather than from wmPromotion.
                    if (!TextUtils.isEmpty(elementData.ctaLabel)) {
                        button.setCta(elementData.ctaLabel);
                        button.setCtaId(elementData.ctaId);
                        button.setPromotionId(elementData.sourceId);
                        if (ctaListener != null) {
                            button.setCtaListener(ctaListener);
                        }
                    }

                    // Removing the transformation method drops any transformation, such as
                    // all-caps, that the button style would apply to the label.
                    button.setTransformationMethod(null);

                    // OR keeps the existing paint flags while adding subpixel positioning and
                    // anti-aliasing.
                    button.setPaintFlags(button.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    button.setFocusable(true);

                    v = button;

                    // A submit button is handed to the listener when it is a ValueChangeListener;
                    // equals on the literal also copes with a null ctaLabel.
                    if ("abbi://submit".equals(elementData.ctaLabel)) {
                        if (ctaListener instanceof ValueChangeListener) {
                            ValueChangeListener c = (ValueChangeListener) ctaListener;
                            c.registerSubmitView(button);
                        }
                    }

                    break;
                case "url":
                    // For a WMPromotion the web view is built for its current step. Otherwise the
                    // promotion itself must be a PromotionStep, and if neither holds v stays null.
                    if (wmPromotion instanceof WMPromotion) {
                        stepPromotion = ((WMPromotion) wmPromotion).getCurrentStep();
                    }
                    if (stepPromotion instanceof PromotionStep) {
                        PromotionStep step = (PromotionStep) stepPromotion;

                        PromotionWebView webView = new PromotionWebView(context, step, pConfig, elementData, ctaListener);
                        v = webView;

                        applyBackground(v, parentLP, pConfig);
                    }
                    break;
                // A PromotionLayout box takes its fill, border, size and position from
                // applyBackground. It becomes a clickable cta only when ctaLabel is set and a
                // listener is present.
                case "rect":

                    v = (View) new PromotionLayout(context);
                    applyBackground(v, parentLP, pConfig);

                    if (!TextUtils.isEmpty(elementData.ctaLabel)) {
                        ((PromotionLayout) v).setCta(elementData.ctaLabel);
                        ((PromotionLayout) v).setCtaId(elementData.ctaId);
                        ((PromotionLayout) v).setPromotionId(elementData.sourceId);

                        if (ctaListener != null) {
                            v.setClickable(true);
                            ((PromotionLayout) v).setCtaListener(ctaListener);
                            AppInspector ai = AppInspector.getInstance();
                            if (ai.remoteConfig != null) {
                                ((PromotionLayout) v).setAppAccessibilityEnabled(ai.remoteConfig.accessibilityEnabled);
                            }
                        }
                        // A 'none' cta is neither focusable nor exposed to accessibility.
                        if (elementData.ctaLabel.equals("abbi://none")) {
                            v.setFocusable(false);
                            v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        }
                    }
                    // This check sits outside the ctaLabel block; the literal-first equals makes a
                    // null label simply fail it.
                    if ("abbi://submit".equals(elementData.ctaLabel)) {
                        if (ctaListener instanceof ValueChangeListener) {
                            ValueChangeListener c = (ValueChangeListener) ctaListener;
                            c.registerSubmitView((PromotionLayout) v);
                        }
                    }
                    break;
                default:

                    break;
            }

            if (v != null) {

                try {
                    if (pConfig.shadow != null) {
                        // The shadow FrameLayout is added before the element, so it draws beneath
                        // it. Both sit in a MATCH_PARENT (-1) RelativeLayout that takes v's place
                        // as the returned view.
                        RelativeLayout layout = new RelativeLayout(context);
                        layout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
                        FrameLayout view = new FrameLayout(context);
                        applyShadow(view, parentLP, pConfig);
                        layout.addView(view);
                        layout.addView(v);
                        v = layout;
                    }
                } catch (Exception e) {
                    SynoTorLog.error("failed to add shadow " + e.getMessage());
                }
                // Only the outermost returned view is tagged; when a shadow is present that is the
                // wrapper, not the element.
                v.setTag("SYNOTOR_VIEW");
            }

            return v;

        } catch (Exception ex) {
            SynoTorLog.logException(ex);
        }
        return null;
    }

    /**
     * Fills a TextView, or a subclass such as the radio and checkbox buttons, along one of two
     * paths. Rich text sets spans and MATCH_PARENT LinearLayout params, which applyBackground then
     * replaces with RelativeLayout params computed from the config. Plain text configures a
     * multi-line centered view with font, translated text, size, color and background. Both paths
     * then apply the hint, text effects, alignment and paint flags.
     */
    public static void bindTextElement(Context ctx, TextView view, ElementData elementData, PromotionConfig pConfig,
                                       WMPromotionObject promotion, RelativeLayout.LayoutParams parentLP,
                                       ActionHandler.CtaListener ctaListener) {
        String text;

        CharSequence txt = null;

        if (elementData.richText != null) {
            txt = SpannableBuilder.buildSpannedText(elementData.richText,
                    promotion.mPromotionId, ctaListener);

            view.setLayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            view.setText(txt);
            try {
                // links only react to taps when a ClickableSpan is present
                Object[] spans = ((SpannableStringBuilder) txt).getSpans(0, txt.length(), Object.class);
                for (Object span : spans) {
                    if (span instanceof ClickableSpan) {
                        view.setMovementMethod(LinkMovementMethod.getInstance());
                        break;
                    }
                }
            } catch (Exception e) {
                // If the cast or the span scan fails, link movement is enabled anyway so any links
                // still respond to taps.
                SynoTorLog.error("failed to get all the objectSpans " + e.getMessage());
                view.setMovementMethod(LinkMovementMethod.getInstance());
            }

            applyBackground(view, parentLP, pConfig);

            view.setFocusable(true);
        } else {
            view.setGravity(Gravity.CENTER);
            view.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
            view.setSingleLine(false);
            // setLines(5) fixes the height at 5 lines; the later setMaxLines(10) raises only the
            // maximum, so the view ends up between 5 and 10 lines tall.
            view.setLines(5);
            view.setMaxLines(10);
            view.setFocusable(true);
            view.setTextScaleX(1.0f);
            view.setLineSpacing(0f, 1.0f);

            applyFont(ctx, view, pConfig);

            text = "";
            String translated = LanguageTranslator.getInstance()
                    .translate(elementData.translatableFields, "text");
            if (!TextUtils.isEmpty(translated)) text = translated;
            else text = elementData.text;

            // Because resolveText catches the dereference of a null text and returns an empty
            // string, a missing text becomes "".
            txt = resolveText(ctx, text);

            if (txt != null) {
                view.setText(txt);
            }

            /*
             * applies font size
             */
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, pConfig.fontSize);

            /*
             * applies text color
             */
            if (pConfig.textColor != null && pConfig.textColor.length() > 2) {
                view.setTextColor(Color.parseColor(pConfig.textColor));
            }

            applyBackground(view, parentLP, pConfig);

            if (pConfig.backgroundColor() == null) {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // The hint is set only when the style defines one; a non-empty "accessibilityHint"
        // translation replaces the style's value.
        if (!TextUtils.isEmpty(pConfig.hint)) {

            String hint = null;

            String translatedHint = LanguageTranslator.getInstance()
                    .translate(elementData.translatableFields, "accessibilityHint");
            if (!TextUtils.isEmpty(translatedHint)) hint = translatedHint;
            else hint = pConfig.hint;

            view.setHint(hint);
        }

        applyTextEffects(view, parentLP, pConfig);

        applyTextAlignment(view, pConfig);

        view.setPaintFlags(view.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * fontWeight and fontStyle are joined as "weight_style", and both orders are accepted. "bold"
     * with "italic" gives "bold_italic", which becomes BOLD_ITALIC. A single style is matched only
     * when it is paired with "none", so "bold_normal" stays NORMAL. Failures are logged and leave
     * the view's font unchanged.
     */
    public static void applyFont(Context pContext, TextView view, PromotionConfig pConfig) {

        String fontFail = pConfig.fontName;
        try {
            Typeface typeface = resolveTypeface(pContext, pConfig);
            int typefaceStyle = Typeface.NORMAL;

            switch ((pConfig.fontWeight + "_" + pConfig.fontStyle)) {
                case "bold_italic":
                case "italic_bold":
                    typefaceStyle = Typeface.BOLD_ITALIC;
                    break;
                case "italic_none":
                case "none_italic":
                    typefaceStyle = Typeface.ITALIC;
                    break;
                case "bold_none":
                case "none_bold":
                    typefaceStyle = Typeface.BOLD;
            }

            view.setTypeface(typeface, typefaceStyle);
            if ("underline".equals(pConfig.textDecoration)) {
                view.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            }
        } catch (Exception ex) {
            SynoTorLog.info("==ERR Failed to apply custom font [" + fontFail + "] ==> Default Font" + ex.getMessage());
        }
    }

    /**
     * Draws a shadow with setShadowLayer on a transparent rounded rect. The view is enlarged by
     * pad on every side plus the absolute offset on the side the offset points to, and its margins
     * move outward by the same amounts, so the inset shape covers the element's original area.
     * With blurRadius 4 (pad 6) and offsetX 3, width grows by 15, the left margin drops by 6 and
     * the right by 9, and the insets are 6 on the left and 9 on the right.
     */
    public static void applyShadow(View view, RelativeLayout.LayoutParams parentLP, PromotionConfig pConfig) {

        if (pConfig.shadow != null) {

            ShapeDrawable innerPop = new ShapeDrawable();

            float[] corners = pConfig.cornerRadii != null ?
                    pConfig.cornerRadii.radii() :
                    new float[]{
                            pConfig.cornerRadius != 0 ? pConfig.cornerRadius : 0, pConfig.cornerRadius != 0 ?
                            pConfig.cornerRadius : 0, pConfig.cornerRadius != 0 ? pConfig.cornerRadius : 0, pConfig.cornerRadius != 0 ?
                            pConfig.cornerRadius : 0, pConfig.cornerRadius != 0 ? pConfig.cornerRadius : 0, pConfig.cornerRadius != 0 ?
                            pConfig.cornerRadius : 0, pConfig.cornerRadius != 0 ? pConfig.cornerRadius : 0, pConfig.cornerRadius != 0 ?
                            pConfig.cornerRadius : 0
                    };

            // pad is 1.5 times the blur radius, truncated; blur 5 gives 7.
            int pad = (int) (pConfig.shadow.blurRadius() * 1.5);
            /*
             * applies corner radius
             */
            innerPop.setShape(new RoundRectShape(corners, null, null));

            /*
             * applies background color
             */
            innerPop.getPaint().setColor(Color.TRANSPARENT);

            // The shadow color and offsets come from the config; the shape itself stays
            // transparent.
            innerPop.getPaint().setShadowLayer(pConfig.shadow.blurRadius(), pConfig.shadow.offsetX(),
                    pConfig.shadow.offsetY(), pConfig.shadow.color());

            // Shadow layers on shape drawing are rendered by the software pipeline, so the view is
            // forced onto a software layer.
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            RelativeLayout.LayoutParams vLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            applyLayoutMargins(view, vLayoutParams, parentLP, pConfig);
            vLayoutParams.width += (2 * pad) + Math.abs(pConfig.shadow.offsetX());
            vLayoutParams.height += (2 * pad) + Math.abs(pConfig.shadow.offsetY());

            vLayoutParams.setMargins(vLayoutParams.leftMargin - pad - (pConfig.shadow.offsetX() < 0 ? Math.abs(pConfig.shadow.offsetX()) : 0),
                    vLayoutParams.topMargin - pad - (pConfig.shadow.offsetY() < 0 ? Math.abs(pConfig.shadow.offsetY()) : 0),
                    vLayoutParams.rightMargin - pad - (pConfig.shadow.offsetX() > 0 ? Math.abs(pConfig.shadow.offsetX()) : 0),
                    vLayoutParams.bottomMargin - pad - (pConfig.shadow.offsetY() > 0 ? Math.abs(pConfig.shadow.offsetY()) : 0));

            view.setLayoutParams(vLayoutParams);

            Drawable[] layers = {innerPop};
            LayerDrawable layerDrawable = new LayerDrawable(layers);

            layerDrawable.setLayerInset(0,
                    (pad) + (pConfig.shadow.offsetX() < 0 ? Math.abs(pConfig.shadow.offsetX()) : 0),
                    (pad) + (pConfig.shadow.offsetY() < 0 ? Math.abs(pConfig.shadow.offsetY()) : 0),
                    (pad) + (pConfig.shadow.offsetX() > 0 ? Math.abs(pConfig.shadow.offsetX()) : 0),
                    (pad) + (pConfig.shadow.offsetY() > 0 ? Math.abs(pConfig.shadow.offsetY()) : 0));

            WindowViewUtils.setViewBackground(view, layerDrawable);
        }
    }

    /**
     * Writes the element's size and position into layoutParams as margins inside the parent. The
     * size is the configured width or height (an "auto" side derived through aspectRatio) when
     * positive, and otherwise the measured content size. The position starts from the left and top
     * offsets. Bottom and right anchors, the overrides and the alignment keywords then adjust it,
     * and the result is turned into four margins.
     */
    public static void applyLayoutMargins(View view, RelativeLayout.LayoutParams layoutParams,
                                          RelativeLayout.LayoutParams parentLP, PromotionConfig pConfig) {
        int measuredWidth = 0, measuredHeight = 0;
        int width = 0, height = 0;

        try {

            width = pConfig.width.equals("auto") ?
                    (int) (pConfig.aspectRatio *
                            ViewHelper3.parseDimension("height", pConfig.height, parentLP.height)
                    ) :
                    ViewHelper3.parseDimension("width", pConfig.width, parentLP.width);
            height = pConfig.height.equals("auto") ?
                    (int) (ViewHelper3.parseDimension("width", pConfig.width, parentLP.width) / pConfig.aspectRatio) :
                    ViewHelper3.parseDimension("height", pConfig.height, parentLP.height);

            // measure(0, 0) uses UNSPECIFIED specs, giving the content's natural size. If parsing
            // or measuring throws, the view's current laid-out size is used instead.
            view.measure(0, 0);

            measuredWidth = view.getMeasuredWidth();
            measuredHeight = view.getMeasuredHeight();

        } catch (Exception ex) {

            measuredWidth = view.getWidth();
            measuredHeight = view.getHeight();
        }

        if (width > 0) {
            layoutParams.width = width;
            measuredWidth = width;
        } else {
            layoutParams.width = measuredWidth;
        }

        if (height > 0) {
            layoutParams.height = height;
            measuredHeight = height;
        } else {
            layoutParams.height = measuredHeight;
        }
        int w = pConfig.left;
        int h = pConfig.top;
        int margin = pConfig.bottom;
        // A negative bottom leaves h at top. Otherwise a positive top counts from the bottom edge,
        // and a zero top places the element flush with it. With parent height 1000, measured
        // height 200, top 0 and bottom 30, h = 800 + 30 = 830; with top 150 instead, h = 850 + 30
        // = 880.
        if (margin >= 0) {
            h = (h > 0 ? parentLP.height - h : parentLP.height - measuredHeight) + margin;
        }
        int y = pConfig.topOverride;
        // Non-negative overrides replace the offset outright, including a bottom-anchored result.
        if (y >= 0) {
            h = y;
        }
        int x = pConfig.leftOverride;
        if (x >= 0) {
            w = x;
        }
        margin = pConfig.right;
        // A non-negative right counts from the right edge. With parent width 800, w 100 and right
        // 20, w becomes 720.
        if (margin >= 0) {
            w = (parentLP.width - w) + margin;
        }
        String veriticalAlign = pConfig.verticalOverride;
        String horizontalAlign = pConfig.horizontalOverride;
        String verticalRef = pConfig.verticalReference;
        String horizontalRef = pConfig.horizontalReference;

        // When all four override and reference strings are set, the offsets reset to 0 and the
        // alignment below supplies the position.
        if (veriticalAlign != null && horizontalAlign != null && verticalRef != null && horizontalRef != null) {
            w = 0;
            h = 0;
        }

        // Vertical alignment applies only when the element is shorter than the parent. For
        // "middle" with parent 1000 and measured 200, h is 400. The offset is then added: the
        // parsed verticalReference if verticalOverride is set, else top. An unknown keyword leaves
        // h unchanged.
        if (measuredHeight < parentLP.height) {
            if (veriticalAlign == null) {
                veriticalAlign = pConfig.verticalAlign;
            }
            if (veriticalAlign != null) {
                boolean align = true;
                switch (veriticalAlign) {
                    case "bottom":
                        h = parentLP.height - measuredHeight;
                        break;
                    case "middle":
                        h = (parentLP.height / 2) - (measuredHeight / 2);
                        break;
                    case "top":
                        h = 0;
                        break;
                    default:
                        align = false;
                }
                if (align) {
                    verticalRef = pConfig.verticalReference;
                    h += pConfig.verticalOverride != null ? ViewHelper3.parseDimension("y", verticalRef, parentLP.height) : pConfig.top;
                }
            }
        }

        // Same scheme horizontally. For "right" with parent 800 and measured 300, w is 500 plus
        // the parsed horizontalReference or left.
        if (measuredWidth < parentLP.width) {
            if (horizontalAlign == null) {
                horizontalAlign = pConfig.horizontalAlign;
            }
            if (horizontalAlign != null) {
                boolean align = true;
                switch (horizontalAlign) {
                    case "center":
                        w = (parentLP.width / 2) - (measuredWidth / 2);
                        break;
                    case "left":
                        w = 0;
                        break;
                    case "right":
                        w = parentLP.width - measuredWidth;
                        break;
                    default:
                        align = false;
                }
                if (align) {
                    horizontalRef = pConfig.horizontalReference;
                    w += pConfig.horizontalOverride != null ? ViewHelper3.parseDimension("x", horizontalRef, parentLP.width) : pConfig.left;
                }
            }
        }
        // Left and top are clamped at 0. Right and bottom take the space left over, so the view
        // keeps its size, and they are 0 when the view is not smaller than the parent. With parent
        // width 800, view width 300 and w 100, the margins are 100 on the left and 400 on the
        // right.
        layoutParams.setMargins(Math.max(w, 0), Math.max(h, 0), parentLP.width > layoutParams.width ? parentLP.width - layoutParams.width - Math.max(w, 0) : 0, parentLP.height > layoutParams.height ? parentLP.height - layoutParams.height - Math.max(h, 0) : 0);
    }

    /**
     * An EditText gets only horizontal gravity; other text views are also centered vertically.
     * Left and right alignment pad the aligned side by dpToPx(padding), while the default case
     * leaves padding unchanged.
     */
    public static void applyTextAlignment(TextView view, PromotionConfig pConfig) {
        if (view != null) {
            switch (pConfig.textAlign) {
                case "left":
                    view.setGravity(view instanceof EditText ? Gravity.LEFT : Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    view.setPadding(WindowViewUtils.dpToPx(pConfig.padding), 0, 0, 0);
                    return;
                case "right":
                    view.setGravity(view instanceof EditText ? Gravity.RIGHT : Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    view.setPadding(0, 0, WindowViewUtils.dpToPx(pConfig.padding), 0);
                    return;
                default:
                    view.setGravity(view instanceof EditText ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER);
                    return;
            }
        }
    }

    /**
     * Applies the configured text shadow and gradient to the view's text paint. A shader on the
     * paint takes the place of the text color when glyphs are drawn, and a null shader leaves the
     * color in use.
     */
    public static void applyTextEffects(TextView button, RelativeLayout.LayoutParams parentLP, PromotionConfig pConfig) {
        if (pConfig.textShadow != null) {
            Paint paint = button.getPaint();
            paint.setShadowLayer(pConfig.textShadow.blurRadius(), pConfig.textShadow.offsetX(), pConfig.textShadow.offsetY(), pConfig.textShadow.color());
        }

        if (pConfig.textGradient != null) {
            Shader shader = createGradientShader(parentLP, pConfig, pConfig.textGradient);
            if (shader != null) {
                button.getPaint().setShader(shader);
            }
        }
    }

    /**
     * Maps a weight name to a system sans-serif family and always creates it with NORMAL style. An
     * unknown or null weight falls back to "sans-serif". The map is rebuilt on every call.
     */
    public static Typeface getTypeface(String weight) {
        Map<String, String> fonts = new HashMap();
        fonts.put("ultralight", "sans-serif-thin");
        fonts.put("thin", "sans-serif-thin");
        fonts.put("semibold", "sans-serif-medium");
        fonts.put("medium", "sans-serif-medium");
        fonts.put("light", "sans-serif-light");
        fonts.put("bold", "sans-serif-bold");
        fonts.put("heavy", "sans-serif-black");
        fonts.put("black", "sans-serif-black");
        fonts.put("regular", "sans-serif");
        String res = "sans-serif";
        if (fonts.containsKey(weight)) {
            res = (String) fonts.get(weight);
        }
        return Typeface.create(res, Typeface.NORMAL);
    }

    /**
     * Text of the form "[name]" is looked up as a string resource in the app's package. Every
     * bracket is removed, not only the outer pair. If no resource exists or it is empty, the
     * bracket-stripped text is returned, so "[missing]" gives "missing". Other text is returned
     * unchanged, and an exception, including one from a null text, gives "".
     */
    public static String resolveText(Context context, String text) {
        try {
            if (text.startsWith("[") && text.endsWith("]")) {
                text = text.replace("[", "");
                text = text.replace("]", "");

                Resources resources = context.getResources();
                int resId = resources.getIdentifier(text, "string", context.getPackageName());

                if (resId > 0) {
                    String result = resources.getString(resId);
                    if (!result.equals(""))
                        return resources.getString(resId);
                }
            }
        } catch (Exception ex) {
            SynoTorLog.error("txt: %s. error: %s", text, ex.getMessage());
            return "";
        }

        return text;
    }

    /**
     * Resolves the theme attribute to a drawable and wraps it in a LayerDrawable that reports size
     * as its intrinsic width and height, so the compound button lays out its indicator at size by
     * size. Any failure is logged and the button keeps its default indicator.
     */
    public static void applyButtonDrawable(Context context,
                                           final CompoundButton button,
                                           int attr, final int size) {
        try {
            // Resolve the theme's indicator drawable from the system resources.
            TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(attr, value, true);

            // Resources.getSystem() holds only framework resources, which suits the android.R
            // indicator attributes passed in from createView.
            Drawable layer = Resources.getSystem().getDrawable(value.resourceId, context.getTheme());

            if (layer != null) {
                // force size
                LayerDrawable drawable = new LayerDrawable(new Drawable[]{layer}) {
                    @Override
                    public int getIntrinsicHeight() {
                        return size;
                    }

                    @Override
                    public int getIntrinsicWidth() {
                        return size;
                    }
                };
                button.setButtonDrawable(drawable);
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

}
