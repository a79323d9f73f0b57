/*
 * Builds a description of an on-screen element from one JSON row. The constructor reads the key,
 * turns the frame string into a pixel rectangle, maps a visibility code and merges the default
 * matching options into the description JSON. updateOptions later rebuilds those options from an
 * ignore rule and merges them again through mergeJson, so option keys override the same keys in
 * the description. toJson writes back only the key and the merged description.
 */
package abbi.io.abbisdk;

import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import java.util.Iterator;

import org.json.JSONObject;

public class ElementDescriptor {

  public String key;
  public String desc;
  public RectF frame = new RectF();
  public int visibleState;
  /**
   * Option JSON merged into desc; its keys win over keys of the same name that come from the row.
   */
  public String defaultOptions = "{\"IsIgnoreId\":true,\"IsIdentifyByText\":false,\"IsIgnoreText\":false,\"StepSensitivity\":1,\"IgnorePosition\":1}";
  public String label;
  public String type;

  /**
   * Rebuilds the options from the rule's three flags, with StepSensitivity and IgnorePosition
   * fixed at 1, and merges them into the current desc; a null or empty desc stays null.
   */
  public void updateOptions(ScreenIgnoreRules.WebIgnoreRules ignoreRule) {
    defaultOptions = String.format("{\"IsIgnoreId\":%b,\"IsIdentifyByText\":%b,\"IsIgnoreText\":%b,\"StepSensitivity\":1,\"IgnorePosition\":1}",
            ignoreRule.ignoreId, ignoreRule.identifyByText, ignoreRule.ignoreText);
    desc = mergeJson(desc, defaultOptions);
  }

  public ElementDescriptor(String row, int[] offset) {
    try {
      JSONObject json = new JSONObject(row);
      key = json.optString("elemKey");
      // The offset is added to left and top in pixels after the dp conversion; see parseFrame.
      frame = parseFrame(json.optString("elemFrame"), offset);
      desc = mergeJson(json.optString("elemDesc"), defaultOptions);
      final JSONObject properties = json.optJSONObject("elemProps");
      if (properties != null) {
        label = properties.optString("label");
        type = properties.optString("type");
      }
      // A missing key reads as 0, which maps to View.INVISIBLE; a code other than -1, 0 or 1
      // leaves visibleState at its default 0, which equals View.VISIBLE.
      final int vis = json.optInt("visibleState");
      switch (vis) {
        case -1:
          visibleState = View.GONE;
          break;
        case 0:
          visibleState = View.INVISIBLE;
          break;
        case 1:
          visibleState = View.VISIBLE;
          break;
      }

    } catch (Exception e) {
      // A malformed row is only logged: fields set before the failure keep their values and the
      // rest stay at their defaults.
      SynoTorLog.debug(e.toString());
    }
  }

  public static RectF parseFrame(String frameString, int[] offset) {
    if (frameString == null || frameString.isEmpty()) {
      return new RectF();
    }

    try {
      if (offset == null) {
        offset = new int[]{0, 0};
      }
      // Expects x, y, width and height in dp, so "{{10,20},{100,50}}" becomes the tokens 10 20 100
      // 50; a space after a comma leaves empty tokens, parsing throws and an empty RectF is
      // returned.
      String[] strings = frameString.replace("{", "").replace("}", "").replace(",", " ").replace("\"", "").split(" ");

      int left = WindowViewUtils.dpToPx((int) Float.parseFloat(strings[0])) + offset[0];
      int top = WindowViewUtils.dpToPx((int) Float.parseFloat(strings[1])) + offset[1];
      // Right and bottom are left and top plus the converted width and height, so the offset
      // shifts the whole rectangle; decimals are truncated before conversion.
      int right = left + WindowViewUtils.dpToPx((int) Float.parseFloat(strings[2]));
      int bottom = top + WindowViewUtils.dpToPx((int) Float.parseFloat(strings[3]));

      return new RectF(left, top, right, bottom);

    } catch (Exception e) {
      return new RectF();
    }
  }


  /**
   * Copies every key of b into a and overwrites duplicates, so a = {"IsIgnoreId":false,"x":1}
   * merged with the defaults keeps x as 1 and sets IsIgnoreId to true; returns null when a is
   * empty or either string is not valid JSON.
   */
  public static String mergeJson(String aJsonString, String bJsonString) {
    if (TextUtils.isEmpty(aJsonString)) {
      return null;
    }

    try {
      JSONObject a = new JSONObject(aJsonString);
      JSONObject b = new JSONObject(bJsonString);

      Iterator i = b.keys();
      while (i.hasNext()) {
        String key = (String) i.next();
        a.put(key, b.get(key));
      }

      return a.toString();

    } catch (Exception e) {
      SynoTorLog.debug(e.toString());
      return null;
    }
  }

  /**
   * Null-safe; true only when type is exactly "input".
   */
  public boolean isInput() {
    return (type != null) && type.equals("input");
  }

  /**
   * Label, type, frame and visibility are not serialized, and an empty key or desc is left out.
   */
  public JSONObject toJson() {
    JSONObject json = new JSONObject();

    try {
      if (!TextUtils.isEmpty(key))
        json.put("elemKey", key);
      if (!TextUtils.isEmpty(desc))
        json.put("elemDesc", desc);
    } catch (Exception e) {
      SynoTorLog.error(e.toString());
    }

    return json;
  }
}
