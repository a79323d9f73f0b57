package abbi.io.abbisdk.model;

import org.xmlpull.v1.XmlPullParser;

/**
 * Internal trigger codes differ from the values stored in JSON. JsonValue holds the JSON form: -1
 * for API, 1 for static.
 */
public final class TriggerType {
	public static final int Unknown = 0;
	public static final int TriggerApi = 1;
	public static final int Static = 2;

	static final class JsonValue {
		static final int TriggerApi = -1;
		static final int Static = 1;
	}

	//convert trigger type value into serialized (JSON) value
	public static int toJsonValue(int value) {
		switch (value) {
			case TriggerApi:
				return JsonValue.TriggerApi;
			case Static:
				return JsonValue.Static;
			default:
				// Unknown has no JSON value, so callers must check for it before converting.
				throw new NullPointerException();
		}
	}

	static public String displayName(int value) {
		switch (value) {
			case TriggerApi:
				return "TRIGGER_API";
			case Static:
				return "STATIC";
			default:
				return "null";
		}
	}

	// appends the three parts to the builder and returns its content
	public static String appendAll(StringBuilder builder, String first, String second, String third) {
		builder.append(first);
		builder.append(second);
		builder.append(third);
		return builder.toString();
	}

	// appends the parser position and a suffix to the builder and returns its content
	public static String appendPositionDescription(XmlPullParser parser, StringBuilder builder, String suffix) {
		builder.append(parser.getPositionDescription());
		builder.append(suffix);
		return builder.toString();
	}
}
