/*
 * Int constant sets for work policies, operations and promotion labels, with switch-based
 * converters that turn a code into a name. operationName and workPolicyName return the string
 * "null" for codes they don't list, whereas toName and toLabel throw. The two field-descriptor
 * helpers attach one property to the given builder, build it, and hand back a new builder for the
 * next name.
 */
package abbi.io.abbisdk.model;

import androidx.annotation.IntDef;

import com.google.android.gms.internal.mlkit_vision_common.zzs;
import com.google.android.gms.internal.mlkit_vision_common.zzw;
import com.google.android.gms.internal.mlkit_vision_text.zzcl;
import com.google.android.gms.internal.mlkit_vision_text.zzcp;
import com.google.firebase.encoders.FieldDescriptor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@interface WorkPolicy {
	int Unknown = 0;
	int WorkRequest = 1;
	int Drop = 2;
}

@interface Operation {
	int Unknown = 0;
	int Create = 1;
	int Update = 2;
	int Delete = 3;
}

/**
 * This IntDef admits only the four Operation codes, so toName takes Operation values even though
 * its parameter is typed as LayoutAnimationType.
 */
@IntDef({
	Operation.Unknown, Operation.Create, Operation.Update, Operation.Delete
})
@Retention(RetentionPolicy.SOURCE)
@interface LayoutAnimationType {
}

public class PromotionEnums {

	public static String operationName(@Operation int operation) {
		switch (operation) {
			case Operation.Create:
				return "CREATE";
			case Operation.Update:
				return "UPDATE";
			case Operation.Delete:
				return "DELETE";
			default:
				return "null";
		}
	}

	public static String workPolicyName(@WorkPolicy int policy) {
		switch (policy) {
			case WorkPolicy.WorkRequest:
				return "RUN_AS_NON_EXPEDITED_WORK_REQUEST";
			case WorkPolicy.Drop:
				return "DROP_WORK_REQUEST";
			default:
				return "null";
		}
	}

	public static String toName(@LayoutAnimationType int type) {
		switch (type) {
			case Operation.Unknown:
				throw new NullPointerException();
			case Operation.Create:
				return "create";
			case Operation.Update:
				return "update";
			case Operation.Delete:
				return "delete";
			default:
				// Codes that reach here are outside 0 to 3, which operationName doesn't list
				// either, so the message ends in "null"; for example toName(5) reports
				// "Unsupported LayoutAnimationType: null".
				throw new IllegalArgumentException("Unsupported LayoutAnimationType: " + operationName(type));
		}
	}

	public static FieldDescriptor.Builder buildFieldDescriptorForW(int tag, zzw wireType, FieldDescriptor.Builder builder, String name) {
		// The built result of the given builder is not returned; the caller receives a fresh
		// builder started for name.
		builder.withProperty(new zzs(tag, wireType)).build();
		return FieldDescriptor.builder(name);
	}

	public static FieldDescriptor.Builder buildFieldDescriptorForCp(int tag, zzcp type, FieldDescriptor.Builder builder, String name) {
		builder.withProperty(new zzcl(tag, type)).build();
		return FieldDescriptor.builder(name);
	}

	/**
	 * The allowed values exclude Unknown, which toLabel rejects, along with any other code outside
	 * 1 to 7.
	 */
	@IntDef({PromotionLabel.LabelAuto,
		PromotionLabel.LabelLinked,
		PromotionLabel.LabelTriggerApi,
		PromotionLabel.LabelLauncher,
		PromotionLabel.LabelStatic,
		PromotionLabel.LabelSafeStart,
		PromotionLabel.LabelConnected})
	public @interface PromotionLabel {
		int Unknown = 0;
		int LabelAuto = 1;
		int LabelLinked = 2;
		int LabelTriggerApi = 3;
		int LabelLauncher = 4;
		int LabelStatic = 5;
		int LabelSafeStart = 6;
		int LabelConnected = 7;
	}

	public static String toLabel(@PromotionLabel int promotionLabel) {
		switch (promotionLabel) {
			case PromotionLabel.LabelAuto:
				return "auto";
			case PromotionLabel.LabelLinked:
				return "linked";
			case PromotionLabel.LabelTriggerApi:
				return "trigger_API";
			case PromotionLabel.LabelLauncher:
				return "launcher";
			case PromotionLabel.LabelStatic:
				return "static";
			case PromotionLabel.LabelSafeStart:
				return "safe_start";
			case PromotionLabel.LabelConnected:
				return "connected";
		}
		// Reached only when no case returned, so 0 or any unlisted code throws
		// NullPointerException.
		throw new NullPointerException();
	}
}
