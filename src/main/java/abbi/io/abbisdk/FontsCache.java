/*
 * Keeps one shared map from font name to a JSON record of a font file in the app's assets, and
 * turns those names into Typeface objects. loadFontsCache fills the map by walking the asset tree
 * with fontsFromAssets. getTypeface resolves a name from the map and, on newer Android, falls back
 * to a font resource of the same name. listFontNames combines the cached names with field names
 * from R$font classes of the package and its parent packages; every caller reaches the same
 * instance through getInstance.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FontsCache {

    // Singleton creation
    public static volatile FontsCache instance = null;
    /**
     * Monitor for double-checked creation in getInstance; instance is volatile, so a fully built
     * object is seen outside the lock.
     */
    public static final Object lock = new Object();

    /**
     * Null until loadFontsCache runs. Keys are file names up to the first dot, and values hold
     * name, path and type "resource"; a later file with the same name overwrites an earlier one.
     */
    public JSONObject fontsMap = null;

    public static FontsCache getInstance() {
        FontsCache result = instance;
        if (result == null) {
            synchronized (lock) {
                result = instance;
                if (result == null) {
                    result = new FontsCache();
                    instance = result;
                }
            }
        }
        return result;
    }

    public void loadFontsCache() {
        // Only a non-empty map stops a reload, so when no fonts were found the asset walk runs
        // again on every call.
        if (fontsMap != null && fontsMap.length() > 0) {
            SynoTorLog.debug("initFontsCache already done");
            return;
        }
        try {
            SynoTorLog.debug("initFontsCache");

            // Extensions must match exactly and are case-sensitive, so a file ending in ".TTF" is
            // not recorded.
            Set<String> woff = new HashSet<>();
            woff.add("otf");
            woff.add("ttf");

            fontsMap = new JSONObject();
            Set<String> visited = new HashSet<>();
            Application app = ApplicationHolder.getApplication();
            // With no Application available, the map stays empty.
            if (app != null)
                fontsFromAssets(app.getApplicationContext(), fontsMap, "", woff, visited, 0);

            SynoTorLog.debug(fontsMap.toString());
        } catch (Exception e) {
            SynoTorLog.debug("===== ERR initFontsCache  , err " + e.toString());
        }
    }

    /**
     * Looks the name up in the map and tries the stored path first as a file and then as an asset
     * path. When the name is not cached or loading fails, it tries a font resource of the same
     * name. Returns null when every attempt fails.
     */
    public Typeface getTypeface(Context context, String typefaceName) {
        Typeface typeface;

        try {
            if (fontsMap != null && fontsMap.opt(typefaceName) != null) {
                typeface = null;
                JSONObject flowFont = (JSONObject) fontsMap.opt(typefaceName);
                String path = flowFont.optString("path");
                try {
                    typeface = Typeface.createFromFile(path);
                } catch (Exception ee) {
                }

                if (typeface == null) {
                    typeface = Typeface.createFromAsset(context.getAssets(), path);
                }

            } else {
                SynoTorLog.debug("mFontsMap not in cache ");
                typeface = null;
            }

        } catch (Exception ee) {
            typeface = null;
            SynoTorLog.debug("Err getFontTypeFace :" + ee.toString());
        }


        try {
            // SDK_INT > O means API 27 and up. If the name is missing, getIdentifier gives 0,
            // getFont throws, and null is returned.
            if (typeface == null && Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                int id = context.getResources().getIdentifier(typefaceName, "font", context.getPackageName());
                typeface = context.getResources().getFont(id);
            }
        } catch (Exception e) {
        }

        return typeface;
    }


    /**
     * Synchronized, and builds the cache first when it is still null. app must not be null; a
     * failure there is caught and logged, and the asset names gathered so far are returned.
     */
    public synchronized JSONArray listFontNames(Application app) {
        JSONArray fontsNames = new JSONArray();

        try {
            if (fontsMap == null) {
                SynoTorLog.debug("mFontsMap not in cache");
                loadFontsCache();
            }

            if (fontsMap != null) {
                Iterator<String> ite = fontsMap.keys();
                while (ite.hasNext()) {
                    fontsNames.put(ite.next());
                }

                try {
                // also list fonts declared in the R$font classes of the package and its parent packages

                String packageName = app.getPackageName();
                String[] keys = packageName.split("\\.");

                // Runs keys.length - 1 times, dropping one trailing segment each pass. For
                // "com.example.app" it tries com.example.app.R$font and then com.example.R$font,
                // but never com.R$font. A package with no such class is skipped.
                for (int i = keys.length - 1;i>0;i--) {

                    try {
                        String myFontPackge = packageName + ".R$font";

                        Class<?> fontClass = Class.forName(myFontPackge);
                        Field[] fields = fontClass.getDeclaredFields();
                        for (int k = 0; k < fields.length; k++) {
                            boolean fontExist = false;
                            Field field = fields[k];

                            // A linear scan keeps names that already came from assets or an
                            // earlier R$font class from being added twice.
                            for (int j = 0; j < fontsNames.length(); j++) {
                                if (fontsNames.getString(j).equals(field.getName()))
                                    fontExist = true;
                            }

                            if (!fontExist)
                                fontsNames.put(field.getName());
                        }
                    } catch (Throwable e) {

                    }
                        // replace removes every occurrence of the segment, not only the last one;
                        // for example, "com.app.app" becomes "com" in one pass.
                        packageName = packageName.replace("." + keys[i], "");
                    }
                }catch(Throwable e){
                    SynoTorLog.error("getting fonts from resources: "+e.getMessage());
                }
            }
        } catch (Exception e) {
            SynoTorLog.debug("===ERR Failed getFontsNames :" + e.toString());
        }

        return fontsNames;
    }


    /**
     * Recursively adds each .otf or .ttf file under dir to fontsMap, with n as the depth. Every
     * entry is visited as a directory first: a plain file lists as empty and returns true. After
     * that, its name is split on dots. "Roboto-Bold.ttf" gives name "Roboto-Bold" and extension
     * "ttf", while "a.b.ttf" gives extension "b" and is skipped. A false result from any child
     * stops the whole walk, leaving the map partly filled.
     */
    public final boolean fontsFromAssets(Context context, JSONObject fontsMap, String dir, Set<String> woff, Set<String> visited, int n) {
        try {
            // A path seen before, or the root path below depth 0, returns false, so the walk
            // cannot loop forever.
            if (visited.contains(dir) || ("".equals(dir) && n > 0)) {
                SynoTorLog.debug("stackoverflow validation failed " + dir, 3);
                return false;
            }

            visited.add(dir);

            String[] files = context.getAssets().list(dir);
            if (files == null || files.length == 0) {
                return true;
            }

            String prefix;
            if ("".equals(dir)) {
                prefix = "";
            } else {
                prefix = dir + "/";
            }

            for (String file : files) {

                String path = prefix + file;
                if ("".equals(path) || !fontsFromAssets(context, fontsMap, path, woff, visited, n + 1))
                    return false;

                String[] parts = file.split("\\.");
                if (parts.length <= 1) {
                    continue;
                }

                String ext = parts[1];
                if (woff.contains(ext)) {
                    JSONObject fontJSON = new JSONObject();
                    fontJSON.put("name", parts[0]);
                    fontJSON.put("path", path);
                    fontJSON.put("type", "resource");
                    fontsMap.put(fontJSON.optString("name"), fontJSON);
                } else {
                    SynoTorLog.debug("not ttf file", 3);
                }
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

}
