/*
 * Abstract overlay for one promotion step, tied to the anchor view that the promotion's spotlight
 * renderer supplies. The constructor registers the overlay with several event sources: the
 * anchor's attach state and pre-draw, the JS bridge for hybrid web elements, a global touch
 * dispatcher and keyboard visibility. For input steps it also swaps its own editor and focus
 * listeners onto the anchor's first EditText, and dismiss undoes each of these registrations.
 * Anchor moves reach subclasses through onAnchorMoved or onAnchorRectChanged, and down touches
 * reach them through onAnchorTouch. Completing a step goes through performAction, which reports
 * the element's CTA. Closing goes through onCloseRequested, which fires the CTA for skippable
 * walkthrough steps and otherwise dismisses through the controller.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.JsBridge;
import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Base overlay for a promotion step anchored to a view.
 * It includes adding a close button and some standard interaction.
 */
@SuppressLint("ViewConstructor")
public abstract class PromotionOverlayView2 extends PromotionBaseView implements View.OnTouchListener, TextView.OnEditorActionListener, KeyboardVisibilityListener.KeyboardToggleListener, ViewTreeObserver.OnPreDrawListener, WMJsBridgeInterface.ElementListener, TouchEventDispatcher.TouchListener, SwipeDetector.TouchForwarder {


    public ActionHandler.CtaListener actionListener;
    /**
     * Height taken from the initial layout params; when the keyboard hides under a popup root and
     * no decor view height is found, the overlay falls back to it.
     */
    public final int originalHeight;
    public View anchorView;
    public PromotionConfig style;
    public WMPromotionObject promotion;
    public View.OnAttachStateChangeListener attachListener;
    public boolean legacyLayout;
    /**
     * Last known screen position of the anchor; onPreDraw subtracts it from the current position
     * to get the move delta.
     */
    public int[] anchorLocation = new int[2];
    public PromotionStep promotionMeta;
    /**
     * Bridge descriptor of a hybrid web element; while non-null the overlay is registered as an
     * element listener under its key, and its frame is used for hit-testing on WebView anchors.
     */
    public ElementDescriptor bridgeMessage;
    /**
     * True when the step element's action is "input"; it turns on EditText hooking and the editor,
     * focus-lost and keyboard-closed paths to performAction.
     */
    public boolean inputMode;
    public WeakReference<TextView.OnEditorActionListener> editorListenerRef;
    public WeakReference<View.OnFocusChangeListener> focusListenerRef;
    private TextView.OnEditorActionListener originalEditorListener;
    private View.OnFocusChangeListener originalFocusListener;
    /**
     * Spotlight drawable installed by BackgroundStyleTask; onPreDraw refreshes it whenever the
     * anchor position changes.
     */
    public SpotlightDrawable viewportTracker;
    public WeakReference<PromotionBuilderLayout> containerRef;
    public boolean hasBackground;
    /**
     * Created only for swipe steps that have an anchor; onGlobalTouch feeds it, and dismiss clears
     * it.
     */
    public SwipeDetector touchHandler = null;

    public PromotionOverlayView2(final Context context, RelativeLayout.LayoutParams lp, WMPromotionObject promotion,
                          ActionHandler.CtaListener listener) {
        super(context, lp);

        inputMode = false;
        // editorDismissed starts true, so a keyboard-hidden callback before the keyboard was ever
        // shown does not fire the action; it only becomes false once onToggleSoftKeyboard sees the
        // keyboard visible.
        editorActionHandled = false;
        editorDismissed = true;

        originalHeight = lp.height;
        this.actionListener = listener;
        this.promotion = promotion;
        // The promotion must be a WMPromotion. The cast is unconditional, so any other
        // WMPromotionObject type throws here, before any listener is registered.
        WMPromotion steps = (WMPromotion) promotion;
        SpotlightHighlight renderer = steps.renderer;
        if (renderer != null) {
            anchorView = renderer.getView();
        }

        legacyLayout = WindowViewUtils.hasPopupRoot();
        if (anchorView != null) {
            int[] location = new int[2];
            this.anchorView.getLocationOnScreen(location);
            // Seeding the baseline here means the first onPreDraw reports a delta only if the
            // anchor moved after construction.
            anchorLocation = location;

            this.anchorView.addOnAttachStateChangeListener(attachListener = new View.OnAttachStateChangeListener() {
                            @Override
                            public void onViewAttachedToWindow(View view) {

                            }

                            @Override
                            public void onViewDetachedFromWindow(View view) {
                                if (view != null) {
                                    // The close is posted 50 ms later on the detaching view rather
                                    // than run inside the detach callback.
                                    view.postDelayed(new DelayedCloseTask(PromotionOverlayView2.this), 50);
                                }
                            }
                        });
            // Every pre-draw of the anchor's view tree calls onPreDraw, which is how the overlay
            // follows the anchor.
            anchorView.getViewTreeObserver().addOnPreDrawListener(this);

            try {
                if (steps.getCurrentStyle() != null && steps.getCurrentStyle().isHybrid()) {
                    // The descriptor is stored in bridgeMessage so that dismiss, performAction and
                    // onElementVisibilityChanged can unregister with its key; any failure here
                    // leaves the overlay without bridge callbacks.
                    JsBridge.INSTANCE.addElementListener(bridgeMessage = steps.getCurrentStyle().descriptor, this);

                }
            } catch (Exception exception) { /* Don't care */ }
        }

        // Register for global touch events
        TouchEventDispatcher dispatcher = TouchEventDispatcher.getInstance();
        // The contains check stops the overlay from being added twice to the shared listener list.
        if (!dispatcher.listeners.contains(this)) {
            dispatcher.listeners.add(this);
        }

        setOnTouchListener(this);

        // style stays null unless the step has an entry canvas, and createContainer then returns
        // null.
        style = null;
        this.promotionMeta = steps.getCurrentStep();
        if ((promotionMeta) != null) {



            JSONObject canvas = promotionMeta.getEntryCanvas();
            if (canvas != null) {
                style = ViewStyleParser.parseViewStyle(canvas);
            }

            if(promotionMeta.getElement() != null) {
                String action = promotionMeta.getElement().action;

                // Only an exact, case-sensitive "input" turns on input mode.
                inputMode = action != null && action.equals("input");
            }

            // Fills the inherited animation setting only while it is still null: the step's
            // animation first, otherwise the promotion's.
            if (config == null && (config = promotionMeta.animation) == null) {
                config = steps.animation;
            }

        }

        // This local AppDefinition shadows the inherited animation field for the rest of the
        // constructor.
        AppDefinition config = AppInspector.getInstance().remoteConfig;
        // A flag set on the promotion overrides the remote config default; with neither present,
        // focus is not requested.
        boolean requestFocus =  promotion.mIsRequestAccessibilityFocus != null ?
                promotion.mIsRequestAccessibilityFocus :  (config != null && config.requestAccessibilityFocus);
        if (config != null && config.accessibilityEnabled && requestFocus) {
            try {
                // Focus is requested only when user data reports the accessibility state as
                // exactly "enabled"; any exception is logged and focus is skipped.
                if(UserData.getInstance().getAccessibilityState().equals("enabled")) {

                    boolean requestFocusNow;

                    if(promotion.isCurrentStepWT())
                        requestFocusNow = ((WMPromotion)promotion) == null || !inputMode;
                    else
                        requestFocusNow = true;

                    if(requestFocusNow) {
                        setFocusable(true);
                        setFocusableInTouchMode(true);
                        requestFocus();
                        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                        setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
                        sendAccessibilityEvent(8);
                    }

                }
            } catch (Exception e) {
                SynoTorLog.error("can't requestfocus in accessibility" + e.getMessage());
            }
        }


        // For walkthrough steps a position wins over side: "top" in any case gives side "top", and
        // any other non-empty position gives "bottom"; with neither set, side defaults to
        // "bottom". Example: position "Top" gives "top", and position "left" gives "bottom".
        if (promotion.isCurrentStepWT() && style != null) {
            if (!TextUtils.isEmpty(style.position)) {
                style.side = style.position.equalsIgnoreCase("top") ? "top" : "bottom";

            } else if (TextUtils.isEmpty(style.side)) {
                style.side = "bottom";
            }
        }

        Activity activity = AppInspector.getInstance().findCurrentActivity();

        // The activity is held weakly and may be null; dismiss removes this registration.
        KeyboardVisibilityListener.addListener(new WeakReference<>(activity),this);

        if(inputMode) {
            try {
                // Only the first EditText under the anchor is hooked; if the lookup throws, the
                // whole hook-up is skipped.
                View child = WindowViewUtils.findChildOfClass(EditText.class, anchorView);
                if(child instanceof EditText) {
                    EditText firstInput = (EditText)child;

                    boolean showKeyboard = promotion instanceof WMPromotion  &&  promotionMeta != null && promotionMeta.getElement() != null   &&  promotionMeta.getElement().inputAutoFocus;

                    // The keyboard is shown only when the element sets inputAutoFocus and an
                    // activity is found, either from the field's context or as the current one.
                    if(showKeyboard) {
                        firstInput.requestFocus();

                        Activity currentActivity = firstInput.getContext() instanceof Activity ? (Activity)firstInput.getContext() : AppInspector.getInstance().findCurrentActivity();

                        if (currentActivity != null) {
                            currentActivity.getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
                            Application applicationContext = ApplicationHolder.getApplication();
                            if (applicationContext != null) {
                                InputMethodManager imm = (InputMethodManager) applicationContext.getSystemService(Application.INPUT_METHOD_SERVICE);

                                if (imm != null) {
                                    imm.showSoftInput(firstInput, InputMethodManager.SHOW_IMPLICIT);
                                }
                            }
                        }
                    }
                    // The original listeners are kept weakly so onEditorAction can forward to them
                    // and dismiss can restore them. Strong copies keep them alive until then.
                    TextView.OnEditorActionListener original = WindowViewUtils.getEditorActionListener(firstInput);

                    editorListenerRef = new WeakReference<TextView.OnEditorActionListener>(originalEditorListener = original);


                    View.OnFocusChangeListener existingFocusChangeListener = null;
                    try {
                        // Reads the mOnFocusChangeListener field of the view's listener info by
                        // reflection; if this fails the original is recorded as null, and dismiss
                        // will then restore null.
                        Object listenerInfo = WindowViewUtils.getListenerInfo(firstInput);

                        if(listenerInfo != null) {
                            Class<?> listenerInfoClz = listenerInfo.getClass();
                            Field onFocusChangeListenerField = listenerInfoClz.getDeclaredField("mOnFocusChangeListener");
                            onFocusChangeListenerField.setAccessible(true);
                            existingFocusChangeListener = (View.OnFocusChangeListener) onFocusChangeListenerField.get(listenerInfo);
                        }

                    } catch (Exception ex) {
                        SynoTorLog.error(ex.getMessage());
                    }

                    focusListenerRef = new WeakReference<View.OnFocusChangeListener>(originalFocusListener = existingFocusChangeListener);

                    // From here on, editor actions and focus changes on the field go through this
                    // overlay until dismiss puts the saved listeners back.
                    firstInput.setOnEditorActionListener(this);
                    firstInput.setOnFocusChangeListener(new FocusLostListener(this));

                }
            } catch (Exception ex) { /** No child view of this type **/}
        }

        if(anchorView != null && promotionMeta != null && promotionMeta.getElement() != null && promotionMeta.getElement().isSwipe()) {
            int sensitivity = promotionMeta.getElement().swipeSensitivity;
            String direction = promotionMeta.getElement().swipeDirection;
            // The detector gets this overlay as its touch forwarder, and onTouchForwarded does
            // nothing here.
            touchHandler = new SwipeDetector(sensitivity, direction, anchorView, this);

        }
    }

    /**
     * Builds the step's content container from the parsed style and adds a close button wired to
     * the same action listener unless the style hides it. It returns null when the step had no
     * entry canvas.
     */
    public PromotionBuilderLayout createContainer(Context context) {



        if (style == null) {
            return null;
        }

        PromotionBuilderLayout container = new PromotionBuilderLayout(context, promotionMeta,
                style, layoutParams, actionListener);

        if (!style.closeButtonHidden) {
            container.addView(PromotionViewBuilder.createCloseButton(context, promotion.mPromotionId,
                    actionListener));
        }

        return container;
    }



    /**
     * Set once an editor action has performed the step action; the focus-lost, element-click and
     * keyboard-closed paths check it so they do not perform it again.
     */
    public boolean editorActionHandled;
    /**
     * Stays true until the keyboard is seen visible; editor actions outside the
     * keyboardEnterClicked path and the keyboard-closed action set it back to true.
     */
    public boolean editorDismissed = true;



    /**
     * For hybrid input elements whose element sets focusLost, a bridge click counts as leaving the
     * field and performs the action, unless an editor action already did.
     */
    @Override
    public void onElementClick(ElementDescriptor message) {

        if (bridgeMessage != null && bridgeMessage.isInput() && promotionMeta != null && promotionMeta.getElement() != null && promotionMeta.getElement().focusLost) {

             if (!editorActionHandled) {
                performAction();
            }
        }

    }

    @Override
    public void onElementFrameChanged(ElementDescriptor message) {

    }

    @Override
    public void onElementFocusOut(ElementDescriptor message) {

    }

    /**
     * Hit-tests an event against the anchor. It uses view-relative coordinates when the top root
     * is offset and raw screen coordinates otherwise. A WebView anchor with a bridge descriptor is
     * tested against the element's frame; other anchors are tested against the view's global
     * visible rect. A missing anchor or any exception counts as outside.
     */
    public boolean isTouchInside(MotionEvent event) {
        try {
            if(anchorView == null) {
                return false;
            }

            boolean relative = WindowViewUtils.isTopRootViewOffset();
            int eventX = (int) (relative ? event.getX() : event.getRawX());
            int eventY = (int) (relative ? event.getY() : event.getRawY());

            if(anchorView instanceof WebView) {
                WMPromotion steps = (WMPromotion) promotion;
                CaptureTask captureTask = steps.getCurrentStyle();

                if(captureTask != null && captureTask.descriptor != null) {
                    return captureTask.descriptor.frame.contains(eventX, eventY);
                }
            }


            Rect outRect = new Rect();

            anchorView.getGlobalVisibleRect(outRect);

            return outRect.contains(eventX, eventY);
        } catch (Exception ex) {
            return false;
        }
    }

    public abstract boolean onAnchorTouch(View view, MotionEvent event);

    /**
     * Undoes the constructor's registrations after the base dismiss. All steps share one try
     * block, so a failure stops the remaining steps and is only logged.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        try {
            TouchEventDispatcher.getInstance().removeListener(this);
            touchHandler = null;
            if(bridgeMessage != null) {
                JsBridge.INSTANCE.removeElementListener(bridgeMessage.key, this);
                bridgeMessage = null;
            }
            KeyboardVisibilityListener.removeListener(this);


            // Listener removal and the EditText restore only run when the anchor is still set.
            // Clearing anchorView last makes later onPreDraw and isTouchInside calls see no
            // anchor.
            if (anchorView != null && anchorView.getViewTreeObserver() != null) {
                anchorView.getViewTreeObserver().removeOnPreDrawListener(this);
                anchorView.removeOnAttachStateChangeListener(attachListener);
                attachListener = null;
                if (inputMode) {
                    View child = WindowViewUtils.findChildOfClass(EditText.class, anchorView);
                    if(child instanceof EditText) {
                        EditText firstInput = (EditText)child;

                        // Restores whatever the weak references still hold; an original that was
                        // absent or has been collected becomes null.
                        firstInput.setOnEditorActionListener(editorListenerRef != null ? editorListenerRef.get(): null);
                        View.OnFocusChangeListener existingFocusChangeListener = focusListenerRef != null ? focusListenerRef.get() : null;
                        firstInput.setOnFocusChangeListener(existingFocusChangeListener);
                    }
                }
                anchorView = null;
            }
        } catch (Throwable ex) {
            SynoTorLog.error(ex.getMessage());
        }
    }


   public void cancel() {
        if (actionListener != null) {
            actionListener.onCtaTriggered(-1L, "abbi://cancel", promotion.mPromotionId);
        }
    }

   /**
    * Completes the step. A locked step first stops its bridge callbacks, then the overlay drops
    * its own touch listener, and then the element's CTA id and link are reported. Nothing is
    * reported without a listener or a step element.
    */
   public void performAction() {
        try {

            WMPromotion steps = (WMPromotion)promotion;

            if(steps != null && steps.isCurrentStepLocked() && bridgeMessage != null) {
                JsBridge.INSTANCE.removeElementListener(bridgeMessage.key, this);
            }

            setOnTouchListener(null);
        } catch (Exception ignored) {}

        if (actionListener != null) {
            StepElement element = promotionMeta != null ? promotionMeta.getElement() : null;
            if(element != null)
                actionListener.onCtaTriggered(element.ctaId, element.cta, promotion.mPromotionId);
        }
    }

   /**
    * A skippable walkthrough step advances by firing its CTA instead of closing; otherwise the
    * view listener, cast to PromotionController, dismisses. Any exception is swallowed, so a
    * failed close is silent.
    */
   public final void onCloseRequested() {
        try {
            if (promotion != null && promotion.isCurrentStepWT() && (promotionMeta != null && promotionMeta.getElement() != null && promotionMeta.getElement().skippable)) {
                StepElement element = promotionMeta.getElement();

                actionListener.onCtaTriggered(element.ctaId, element.cta, promotion.mPromotionId);
                return;
            }

            ViewListener listener = this.listener;
            if(listener != null) {
                ((PromotionController) listener).dismiss();
            }
        } catch (Exception ignored) {}

    }

   /**
    * In input mode, when the element sets keyboardEnterClicked, any editor action performs the
    * step action; in landscape, done, next, go and search also close the keyboard first. Every
    * other case marks the editor dismissed. Afterwards the saved original listener is still called
    * if it is alive.
    */
   @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        try {
            if(inputMode && promotionMeta != null && promotionMeta.getElement() != null && promotionMeta.getElement().keyboardEnterClicked) {
                boolean isLandscape = WindowViewUtils.isLandscape(v.getContext());
                if(isLandscape && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH)) {
                    // Dismiss keyboard in landscape mode
                    KeyboardVisibilityListener.forceCloseKeyboard(v);
                }

                // Set before performAction so the focus-lost and keyboard-closed paths, which the
                // action may set off, skip it.
                editorActionHandled = true;
                performAction();
            } else {
                editorDismissed = true;
            }
        } catch (Exception ex) { }

        if (editorListenerRef != null && editorListenerRef.get() != null) {
            try {
                editorListenerRef.get().onEditorAction(v, actionId, event);
            } catch (Exception ex) {
                SynoTorLog.error("failed to call onEditorAction " + ex.getMessage());
            }
        }
        // Return false so the event is not consumed here
        return false;
    }

    /**
     * Reacts only when the anchor's screen position differs from anchorLocation. For example, a
     * visible anchor moving from [0,300] to [0,340] gives onAnchorMoved(0, 40). A WebView anchor
     * shifts the bridge frame vertically instead. An invisible anchor schedules a close when there
     * is no step metadata or the element is not a swipe; a step with no element keeps the overlay.
     */
    @Override
    public boolean onPreDraw() {

        try {
            View anchorToCheck = anchorView;

            if (anchorToCheck != null) {

                int[] location = new int[2];

                // Try to calculate current location
                anchorToCheck.getLocationOnScreen(location);
                int[] oldLocation = anchorLocation;

                if (!Arrays.equals(oldLocation, location)) {
                    if(anchorView instanceof WebView) {
                        ElementDescriptor message = this.bridgeMessage;
                        RectF frame = message != null ? message.frame : null ;

                        if(frame != null) {
                            int yOffset = location[1] - anchorLocation[1];
                            // The descriptor's frame is changed in place, so isTouchInside also
                            // sees the shifted frame.
                            frame.offset(0, yOffset);
                            onAnchorRectChanged(frame);
                        }

                    } else if (PromotionLoaderUtil.isViewVisible(anchorView, false, false)) {

                        onAnchorMoved(location[0] - anchorLocation[0], location[1] - anchorLocation[1]);
                    } else if (promotionMeta == null || (promotionMeta.getElement() != null && !promotionMeta.getElement().isSwipe())) {

                        if (anchorView != null)
                            anchorView.postDelayed(new DelayedCloseTask(PromotionOverlayView2.this), 50);

                    }

                    if(viewportTracker != null) {

                        viewportTracker.refresh();
                    }



                    // The baseline is updated in every case, including the close case, so the next
                    // delta is measured from this position.
                    anchorLocation = Arrays.copyOf(location, 2);

                }
            }
        } catch (Exception ex) {
            SynoTorLog.error(ex.getMessage());


        }
        // Always returning true lets the current frame draw.
        return true;
    }

    public abstract void onAnchorRectChanged(RectF frame);

    public abstract void onAnchorMoved(int i, int i1);

    /**
     * If the keyboard hides after it was shown on an input step whose element sets keyboardClosed,
     * and no editor action has handled it, the action fires and editorDismissed is set again, so a
     * second hide does nothing. Otherwise the overlay is resized to the parent's display frame.
     */
    @Override
    public void onToggleSoftKeyboard(boolean isVisible) {

        if(!editorDismissed && !isVisible && !editorActionHandled && inputMode && promotionMeta != null && promotionMeta.getElement() != null && promotionMeta.getElement().keyboardClosed) {
            performAction();
            editorDismissed = true;
            return;
        }

        if(isVisible)
            editorDismissed = false;


        try {
            if (getParent() instanceof ViewGroup) {




                // Ensures that the overlay covers the area between the top and the keyboard.
                Rect parentRect = ViewHelper2.displayFrame((ViewGroup) getParent());

                int height = parentRect.height();

                // Only runs when the height differs, e.g. top 0, frame height 1200 and bottom 1800
                // gives a new bottom of 1200.
                if (getBottom() != getTop() + height) {
                    setBottom(getTop() + height);


                    // When the keyboard hides with no overlay, the layout height becomes the
                    // parent's usable height without a popup root. With a popup root it becomes
                    // the top decor view's height, falling back to originalHeight.
                    if(!isVisible && !WindowViewUtils.hasOverlay()) {
                        if (!WindowViewUtils.hasPopupRoot()) {
                            ViewGroup parent = (ViewGroup) getParent();
                            int safeHeight = WindowViewUtils.getUsableViewSize(parent).y;
                            getLayoutParams().height = safeHeight;

                        } else {
                            Activity activity = AppInspector.getInstance().findCurrentActivity();

                            int fixedHeight = originalHeight;

                            if (activity != null) {

                                View decorView = WindowViewUtils.findTopDecorView(activity, true);
                                if (decorView != null) {
                                    fixedHeight = decorView.getHeight();
                                }

                            }

                            getLayoutParams().height = fixedHeight;
                        }
                    }

                    invalidate();

                }
            }
        } catch (Exception ex) {
            SynoTorLog.error(ex.getMessage());
        }

    }

    @Override
    public void onElementEditorAction(ElementDescriptor message) {

    }

    /**
     * When the bridge reports the element GONE, the overlay stops listening for it and then
     * follows the same choice as onCloseRequested: skippable walkthrough steps fire their CTA, and
     * others are dismissed through the controller.
     */
    @Override
    public void onElementVisibilityChanged(ElementDescriptor message) {

        if(message != null) {


            if(message.visibleState == View.GONE) {
                JsBridge.INSTANCE.removeElementListener(message.key, this);

                if(promotion != null && promotion.isCurrentStepWT() && promotionMeta != null && promotionMeta.getElement() != null && promotionMeta.getElement().skippable) {
                    StepElement element =  promotionMeta.getElement();

                    actionListener.onCtaTriggered(element.ctaId, element.cta, promotion.mPromotionId);
                    return;
                }

                ViewListener listener = this.listener;
                if(listener != null) {
                    ((PromotionController) listener).dismiss();
                }

            }
        }

    }

    /**
     * Focuses the first EditText under the given view and shows the keyboard, forced in landscape
     * and implicit otherwise. Unlike the constructor, it sets only the editor listener and saves
     * no original. The height becomes MATCH_PARENT only when an InputMethodManager was obtained.
     */
    public void focusEditText(View view) {
        try {
            View child = WindowViewUtils.findChildOfClass(EditText.class, view);
            if(child instanceof EditText) {
                EditText firstInput = (EditText) child;
                firstInput.requestFocus();
                firstInput.setOnEditorActionListener(this);

                // Unwrap the context to find the hosting activity
                Context context = firstInput.getContext();
                Activity activity = null;
                // Walks the wrapper chain until an Activity is found; if the chain ends first,
                // activity stays null and softInputMode is left unchanged.
                while (context instanceof ContextWrapper) {
                    if (context instanceof Activity) {
                        activity = (Activity) context;
                        break;
                    }
                    context = ((ContextWrapper) context).getBaseContext();
                }

                if (activity != null) {
                    activity.getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
                }

                Application applicationContext = ApplicationHolder.getApplication();
                if (applicationContext != null) {
                    InputMethodManager imm = (InputMethodManager) applicationContext.getSystemService(Application.INPUT_METHOD_SERVICE);

                    if (imm != null) {
                        if (WindowViewUtils.isLandscape(view.getContext())) {
                            imm.showSoftInput(firstInput, InputMethodManager.SHOW_FORCED);
                        } else {
                            imm.showSoftInput(firstInput, InputMethodManager.SHOW_IMPLICIT);
                        }
                        getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                }
            }
        } catch (Exception ex) { /** No child view of this type **/}
    }

    /**
     * Each touch from the global dispatcher goes to the swipe detector on swipe steps; after
     * dismiss the detector is null and nothing is forwarded.
     */
    @Override
    public void onGlobalTouch(MotionEvent motionEvent) {
        try {
            if(promotionMeta != null && promotionMeta.getElement() != null && promotionMeta.getElement().isSwipe() && touchHandler != null) {
               touchHandler.onTouchEvent(motionEvent);
            }

        } catch (Exception ex) {
            SynoTorLog.error(ex.getMessage());
        }
    }

    /**
     * On swipe steps, touches outside the anchor are consumed and touches inside are not. On other
     * steps only ACTION_DOWN reaches onAnchorTouch.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        try {
            if(promotionMeta != null && promotionMeta.getElement() != null && promotionMeta.getElement().isSwipe()) {
                return !isTouchInside(event);
            }

        } catch (Exception ex) {
            SynoTorLog.error(ex.getMessage());
        }

        // Only down events are passed on to the anchor touch handler
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN) { return false; }

        return onAnchorTouch(view, event);
    }

    @Override
    public void onShown() {

        if(anchorView != null) {
            onCloseRequested();
        }

    }

    /**
     * The re-check runs in VisibilityCheckTask through the parallel executor, and it only acts on
     * skippable steps.
     */
    @Override
    public void onVisibilityChanged(boolean isVisible) {
        TaskExecutors.executeParallel(new VisibilityCheckTask(this));



    }

    @Override
    public void onTouchForwarded(MotionEvent event) {
    }
}
