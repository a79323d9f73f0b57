/*
 * Precomputes the full location of every image asset the SDK UI loads, as public static strings
 * filled once when the class is first initialized. Each string starts from one of two roots read
 * from NetworkClient: assetRoot (sdkUrl) or rootPath (assetsUrl). Flat assets are joined to a root
 * with StringBuilderUtils.appendPair. Per-density assets go through DensityPathBuilder.build,
 * which inserts "android/" and the current density bucket from WindowViewUtils. Java runs static
 * initializers in textual order, so the two roots must stay declared before every field that reads
 * them, or those fields would be built from a null root.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.StringBuilderUtils;

/**
 * Every field is public and non-final, so any code may reassign it. Reassigning a root after
 * initialization does not rebuild the paths already derived from it.
 */
public class BubbleAssetKeys {
    /**
     * Copies the String reference held in NetworkClient.assetsUrl at class initialization. If that
     * value is null then, or changes later, this field keeps what was there at that moment.
     */
    public static String rootPath = NetworkClient.assetsUrl;
    /**
     * Taken from NetworkClient.sdkUrl, not assetsUrl. The first two groups of icons below are
     * built on this root.
     */
    public static String assetRoot = NetworkClient.sdkUrl;

    /**
     * Each field gets its own fresh StringBuilder, so no buffer is shared between paths. The order
     * of these lines matters only relative to the roots above.
     */
    public static String synotorLogoPath = StringBuilderUtils.appendPair(new StringBuilder(), assetRoot, "synotor_logo.png");
    public static String captureElementPath = StringBuilderUtils.appendPair(new StringBuilder(), assetRoot, "capture_element.png");
    public static String previewIconPath = StringBuilderUtils.appendPair(new StringBuilder(), assetRoot, "preview_icon.png");
    public static String simulateIconPath = StringBuilderUtils.appendPair(new StringBuilder(), assetRoot, "simulate_icon.png");
    public static String checkmarkPath = StringBuilderUtils.appendPair(new StringBuilder(), assetRoot, "checkmark.png");
    public static String airplaneBluePath = StringBuilderUtils.appendPair(new StringBuilder(), assetRoot, "airplane-blue.png");
    public static String airplaneWhitePath = StringBuilderUtils.appendPair(new StringBuilder(), assetRoot, "airplane-white.png");
    public static String arrowBackPath = StringBuilderUtils.appendPair(new StringBuilder(), assetRoot, "arrow-back.png");
    public static String searchIconPath = StringBuilderUtils.appendPair(new StringBuilder(), assetRoot, "search-icon.png");

    /**
     * The result is root, then "android/", then the density bucket, then the file name. The file
     * name carries the leading slash because build adds no separator after the bucket. With a
     * bucket B, this line gives assetRoot + "android/" + B + "/synotor_logo_title.png".
     */
    public static String synotorLogoTitlePath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/synotor_logo_title.png");
    public static String closePath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/close.png");
    public static String editPath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/edit.png");
    public static String infoPath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/info.png");
    public static String capturePlusPath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/capture_plus.png");
    public static String elementStatePath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/element_state.png");
    public static String visiblePath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/visible.png");
    public static String invisiblePath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/invisible.png");
    public static String captureRegionMarkerPath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/capture_region_marker.png");
    public static String captureRegionExpandPath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/capture_region_expand.png");
    public static String captureRegionNarrowPath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/capture_region_narrow.png");
    public static String cancelWhitePath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/cancel_white.png");
    public static String preciseIconActivePath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/precise_icon_active.png");
    public static String preciseIconInactivePath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/precise_icon_inactive.png");
    public static String captureRegionCancelPath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/capture_region_cancel.png");
    public static String captureRegionConfirmPath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/capture_region_confirm.png");
    public static String stopCapturePath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/stop_capture.png");
    public static String dockUpPath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/dock_up.png");
    public static String dockDownPath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/dock_down.png");
    public static String launcherPath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/launcher.png");
    public static String shoutoutPath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/shoutout.png");
    public static String surveyPath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/survey.png");
    public static String walkthruPath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/walkthru.png");
    public static String smartWalkthruPath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/smart_walkthru.png");
    public static String icFilterListPath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/ic_filter_list.png");
    public static String icFilterListActivePath = DensityPathBuilder.build(new StringBuilder(), assetRoot, "android/", "/ic_filter_list_active.png");

    /**
     * The %d is kept literally in the string, so this field and rateFillPath are format templates.
     * An integer must be substituted, for example with String.format, before either names a real
     * file.
     */
    public static String ratePath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/rate_%d.png");
    public static String rateFillPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/rate_fill_%d.png");
    /**
     * Unlike its neighbours, this path has no density folder, so one file serves every screen
     * density.
     */
    public static String xClosePath = StringBuilderUtils.appendPair(new StringBuilder(), rootPath, "Xclose.png");

    /**
     * From here on, the per-density icons are built on rootPath instead of assetRoot.
     */
    public static String splitOutlinedPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/split_outlined.png");
    public static String wtAutoStepPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/wt_auto_step.png");
    public static String wtCapturePendingStepPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/wt_capture_pending_step.png");
    public static String wtPendingStepPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/wt_pending_step.png");
    public static String wtPopupStepPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/wt_popup_step.png");
    public static String wtRecaptureStepPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/wt_recapture_step.png");
    public static String wtStepPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/wt_step.png");
    public static String wtWaitforStepPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/wt_waitfor_step.png");
    public static String wtWdataStepPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/wt_wdata_step.png");
    public static String gotoStepPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/goto_step.png");
    public static String wtActionStepPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/wt_action_step.png");
    // Names the step views use: a plain step, a disabled capture step, and the action icon preloaded with the rest.
    public static String wtDefaultStepPath = wtStepPath;
    /**
     * The alias copies the reference once during initialization. Reassigning wtPendingStepPath
     * later leaves this field pointing at the old string.
     */
    public static String wtCaptureStepPath = wtPendingStepPath;
    public static String wtExtraStepPath = wtActionStepPath;
    public static String exitPreviewPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/exit_preview.png");
    public static String refreshPreviewPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/refresh_preview.png");

    public static String languagePath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/language.png");
    public static String previewAnotherPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/preview_another.png");
    public static String pwmMorePath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/pwm_more.png");
    public static String discardEditsPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/discard_edits.png");
    public static String saveEditsPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/save_edits.png");
    public static String editWtPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/edit_wt.png");
    public static String previewWtPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/preview_wt.png");
    public static String appInfoPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/app_info.png");
    public static String exitPowermodePath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/exit_powermode.png");
    public static String capturePath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/capture.png");
    public static String capturedItemsPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/captured_items.png");
    public static String previewPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/preview.png");
    public static String simulatePath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/simulate.png");

    // Connected-mode assets
    public static String connectedLauncherPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/connected_launcher.png");
    public static String connectedShoutoutPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/connected_shoutout.png");
    public static String connectedSurveyPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/connected_survey.png");
    public static String connectedSwtPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/connected_swt.png");
    public static String connectedWtPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/connected_wt.png");
    /**
     * The *_bg background files sit in the same per-density folder as the icons and are built the
     * same way, not derived from the icon paths above.
     */
    public static String connectedShoutoutBgPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/connected_shoutout_bg.png");
    public static String connectedWtBgPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/connected_wt_bg.png");
    public static String connectedSwtBgPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/connected_swt_bg.png");
    public static String connectedSurveyBgPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/connected_survey_bg.png");
    public static String connectedLauncherBgPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/connected_launcher_bg.png");

    /**
     * These three fields stay null until the static block below assigns them. That block runs
     * after every field initializer above it.
     */
    public static String navigatePath;
    public static String navigatingPwmPath;
    public static String capturingPwmPath;

    static {
        // The bucket is fetched here and its return value is discarded. build calls
        // getDensityBucket again for each of the three paths.
        WindowViewUtils.getDensityBucket();
        // As with every density path in this class, the bucket is captured at initialization. A
        // later change in the reported density does not update these strings.
        navigatePath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/navigate.png");
        navigatingPwmPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/navigating_pwm.png");
        capturingPwmPath = DensityPathBuilder.build(new StringBuilder(), rootPath, "android/", "/capturing_pwm.png");
    }
}
