/*
 * Shows a two-entry popup menu for a PreviewToolbar when the clicked view is tapped. Each click
 * first dismisses the owner's previous popup, then builds a new AppCompat PopupMenu anchored to
 * the clicked view and stores it in the owner's popupMenu field, which the owner's dismissPopup
 * also closes. The entry icons are copied from the owner's languageIcon and previewIcon views, so
 * they appear only once those images have loaded. Any failure while building or showing the menu
 * is logged and not thrown.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;

import fr.minetor.pro.R;

import java.lang.reflect.Method;

public class PreviewMenuClickListener implements View.OnClickListener {

    public final PreviewToolbar owner;

    public PreviewMenuClickListener(PreviewToolbar owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {

        try {

            // Closing the old popup first stops repeated clicks from stacking popups whose
            // references would then be lost when the field is overwritten.
            if (owner.popupMenu != null) {
                owner.popupMenu.dismiss();
            }

            Context context = owner.getContext();
            // PopupMenu from AppCompat needs an AppCompat theme, so a new theme with
            // Theme_AppCompat_Light applied wraps the owner's context whatever theme the host
            // uses.
            Resources.Theme themeDefinition =  context.getResources().newTheme();
            themeDefinition.applyStyle(R.style.Theme_AppCompat_Light, false);
            ContextThemeWrapper wrap = new ContextThemeWrapper(context, themeDefinition);

            owner.popupMenu = new PopupMenu(wrap, view);

            MenuItem menuItem1 = owner.popupMenu.getMenu().add(Menu.NONE, 0, Menu.NONE, "Preview Another Campaign");

            // The drawable is read at click time; if the image has not loaded yet getDrawable()
            // returns null and the entry shows without an icon.
            Drawable previewIcon = owner.previewIcon.getDrawable();
            menuItem1.setIcon(previewIcon);

            MenuItem menuItem2 = owner.popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, "Change Campaign Language");

            Drawable langIcon = owner.languageIcon.getDrawable();
            menuItem2.setIcon(langIcon);

            owner.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Returning false reports every item click as unhandled, so neither entry
                    // triggers anything from here.
                    return false;
                }
            });

            // force the icons to be shown in the popup
            Menu menu = owner.popupMenu.getMenu();
            if (menu instanceof MenuBuilder) {
                try {
                    MenuBuilder menuBuilder = (MenuBuilder) menu;
                    // The hidden setOptionalIconsVisible method is reached by reflection; if
                    // lookup or invoke fails, the error is logged and the popup still shows, only
                    // without icons.
                    Method m = menuBuilder.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", boolean.class);
                    m.setAccessible(true);
                    m.invoke(owner.popupMenu.getMenu(), true);
                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                }

            }

            // throws IllegalStateException when the popup has no anchor
            owner.popupMenu.show();


        } catch (Exception e) {
            SynoTorLog.error("failed to config menu " + e);
        }

    }
}
