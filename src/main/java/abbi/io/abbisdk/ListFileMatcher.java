/*
 * Base for list rules that search a file of JSON arrays for an item matching a regular expression.
 * compute always returns 0 and isLinkType returns true; the actual check is the static
 * listContainsMatch, which subclasses call from defaultValue. It finds the file under the current
 * activity's files directory, reads it line by line, and returns true on the first item whose
 * whole text matches.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

import org.json.JSONArray;

public class ListFileMatcher extends ConditionRule {

    @Override
    public Integer compute(List<Integer> args){
        return 0;
    }

    @Override
    public boolean isLinkType() {
        return true;
    }

    public static boolean listContainsMatch(String listName, String transform){
        try {

            // Returns false without reading when on the main thread or when the pattern is null or
            // empty.
            if(Looper.getMainLooper() != Looper.myLooper() && transform != null && !TextUtils.isEmpty(transform)) {

                Activity activity = AppInspector.getInstance().findCurrentActivity();

                if(activity != null){

                    // A list named promo resolves to files/lists/promo.txt; a missing file or no
                    // current activity yields false.
                    File listFile = new File(activity.getFilesDir(), "lists/" + listName + ".txt");

                    if(listFile.exists()){


                        BufferedReader br = new BufferedReader(new FileReader(listFile));
                        try {
                        String line;
                        JSONArray list;

                        // One pair of surrounding single quotes is stripped, so 'a.*' becomes a.*,
                        // and String.matches then requires the whole item to match.
                        if(transform.startsWith("'") && transform.endsWith("'")){
                            transform = transform.substring(1, transform.length()-1);
                        }

                        while ((line = br.readLine()) != null) {
                            // Each line must be a complete JSON array; a malformed line throws, is
                            // logged, and ends the search with false.
                            list = new JSONArray(line);

                            for(int i=0; i<list.length(); i++){
                                String listItem = list.optString(i);
                                if(listItem.matches(transform)){
                                    br.close();
                                    return true;
                                }
                            }
                        }
                        } finally {
                            br.close();
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            SynoTorLog.error("failed to read list " + e.toString());
        }

        return false;
    }

    public ListFileMatcher(int priority, int labelId)
    {
        super(priority, labelId);
    }
}
