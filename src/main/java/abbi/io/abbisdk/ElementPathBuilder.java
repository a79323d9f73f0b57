package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for campaign elements and their links: the path of a view from its root (PathNode list
 * plus child indexes, root first), and launching what a CTA link points at.
 */
public final class ElementPathBuilder {

    private ElementPathBuilder() {
    }

    /** The path from the root view down to view; indexPath[i] is nodes[i]'s index in its parent (-1 for the root). */
    public static NodePath build(View view) {
        List<PathNode> nodes = new ArrayList<>();
        List<Integer> indexPath = new ArrayList<>();
        View current = view;
        while (current != null) {
            ViewParent parent = current.getParent();
            nodes.add(0, new PathNode(current));
            indexPath.add(0, parent instanceof ViewGroup ? ((ViewGroup) parent).indexOfChild(current) : -1);
            current = parent instanceof View ? (View) parent : null;
        }
        return new NodePath(nodes, indexPath);
    }

    public static int toInt(double value) {
        return (int) value;
    }

    /**
     * Shows the campaign an "abbi://promotion/<id>" link points at. It runs on the campaign
     * player's worker, where DecideTask starts campaigns: the campaign is read from the store,
     * which refuses reads on the main thread, and the presenter builds its views on the main thread.
     */
    public static void launchPromotionLink(String link, int clickType, String sourcePromotionId, String sourceTag) {
        PromotionManager2.getInstance().promoDispatcher.runOnWorkerThread(new LinkedPromotionRunnable(link, sourcePromotionId, sourceTag, clickType));
    }

    /**
     * An "abbi://safestart/{...}" link: opens its url (in its CTA package when set), then shows the
     * campaign it names.
     */
    public static void launchSafeStart(String link, int clickType, String sourcePromotionId, String sourceTag) {
        SafeStartLink safeStart = new SafeStartLink(link);
        if (!TextUtils.isEmpty(safeStart.url)) {
            openUrl(safeStart.url, safeStart.ctaPackage);
        }
        if (!TextUtils.isEmpty(safeStart.promotionId)) {
            launchPromotionLink("abbi://promotion/" + safeStart.promotionId, clickType, sourcePromotionId, sourceTag);
        }
    }

    /**
     * An "abbi://custom/<link>" CTA: the app's own link after the prefix is opened inside the
     * app (its package); the app also gets the CTA url through the campaign listener.
     */
    public static void handleCustomAction(String link) {
        String target = link.length() > "abbi://custom/".length() ? link.substring("abbi://custom/".length()) : "";
        Activity activity = AppInspector.getInstance().findCurrentActivity();
        if (activity != null && !TextUtils.isEmpty(Uri.parse(target).getScheme())) {
            openUrl(target, activity.getPackageName());
        }
    }

    /** Opens url with ACTION_VIEW, restricted to packageName when one is given. */
    public static void openUrl(String url, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }
            Activity activity = AppInspector.getInstance().findCurrentActivity();
            if (activity == null) return;
            activity.startActivity(intent);
        } catch (Exception e) {
            SynoTorLog.error("failed to open url " + e.getMessage());
        }
    }
}
