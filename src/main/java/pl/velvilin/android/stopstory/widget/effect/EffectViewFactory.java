/*
 * Builds the view for an Effect from its type string, choosing the drawable and whether to use a
 * plain EffectView or an EditableEffectView for cloud, balloon and text types. It then applies the
 * editable flag to whatever it built. One shared instance is created on the first getInstance
 * call. Padding is converted from dp to pixels using display density, and for clouds and balloons
 * it is also multiplied by page scale.
 */
package pl.velvilin.android.stopstory.widget.effect;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import pl.velvilin.android.stopstory.R;
import pl.velvilin.android.stopstory.comics.Effect;

public class EffectViewFactory {

	/**
	 * Type strings compared with Effect.getType(); the cloud and balloon values also serve as
	 * prefixes.
	 */
	public final static String EFFECT_GLASSES = "glasses", EFFECT_HEART = "heart", EFFECT_STAR = "star",
			EFFECT_FLASH = "flash", EFFECT_BAM = "bam", EFFECT_CLOUD_LT = "cloud_lt",
			EFFECT_CLOUD_RT = "cloud_rt", EFFECT_CLOUD_LB = "cloud_lb",
			EFFECT_CLOUD_RB = "cloud_rb", EFFECT_CLOUD = "cloud", EFFECT_BALLOON_LT = "balloon_lt",
			EFFECT_BALLOON_RT = "balloon_rt", EFFECT_BALLOON_LB = "balloon_lb",
			EFFECT_BALLOON_RB = "balloon_rb", EFFECT_BALLOON = "balloon",
			EFFECT_TEXT = "text", EFFECT_MUSTACHE = "mustache", EFFECT_WHAT = "what",
			EFFECT_CROWN = "crown", EFFECT_STOP = "stop", EFFECT_WRRR = "wrrr";

	private static EffectViewFactory mInstance;

	public static EffectViewFactory getInstance() {
		if (mInstance == null) {
			mInstance = new EffectViewFactory();
		}
		return mInstance;
	}

	private EffectViewFactory() {
	}

	public View createEffectView(Context context, Effect effect, boolean editable) {
		// Page scale 1, so the Effect's values are used directly as pixels.
		return createEffectView(context, effect, editable, 1.0f);
	}

	/**
	 * Tests each type with independent ifs; prefix branches catch any type that starts with cloud
	 * or balloon. Returns null for an unknown type, and the type must not be null because
	 * startsWith is called on it.
	 */
	public View createEffectView(Context context, Effect effect, boolean editable, float pageScale) {
		String type = effect.getType();
		View result = null;
		if (EFFECT_GLASSES.equals(type)) {
			result = new EffectView(context, effect, R.drawable.effect_glasses, pageScale);
		}
		if (EFFECT_HEART.equals(type)) {
			result = new EffectView(context, effect, R.drawable.effect_heart, pageScale);
		}
		if (EFFECT_STAR.equals(type)) {
			result = new EffectView(context, effect, R.drawable.effect_star, pageScale);
		}
		if (EFFECT_FLASH.equals(type)) {
			result = new EffectView(context, effect, R.drawable.effect_flash, pageScale);
		}
		if (EFFECT_BAM.equals(type)) {
			result = new EffectView(context, effect, R.drawable.effect_bam, pageScale);
		}
		// Plain cloud or any other cloud suffix besides lt, rb and lb gets the right-top drawable.
		if (type.startsWith(EFFECT_CLOUD)) {
			EditableEffectView view;
			if (EFFECT_CLOUD_LT.equals(type)) {
				view = new EditableEffectView(context, effect, R.drawable.effect_cloud_lt,
						pageScale);
			} else if (EFFECT_CLOUD_RB.equals(type)) {
				view = new EditableEffectView(context, effect, R.drawable.effect_cloud_rb,
						pageScale);
			} else if (EFFECT_CLOUD_LB.equals(type)) {
				view = new EditableEffectView(context, effect, R.drawable.effect_cloud_lb,
						pageScale);
			} else {
				view = new EditableEffectView(context, effect, R.drawable.effect_cloud_rt,
						pageScale);
			}
			// 4 dp on three sides and 14 dp on the tail side, both scaled by page scale; at
			// density 2 and page scale 1 that gives 8 px and 28 px.
			int mLTR = dp2px(context, 4f * pageScale), mB = dp2px(context, 14f * pageScale);
			// Types ending in lb or rb put the 14 dp padding at the top, all others at the bottom.
			if (!type.endsWith("lb") && !type.endsWith("rb")) {
				view.setPadding(mLTR, mLTR, mLTR, mB);
			} else {
				view.setPadding(mLTR, mB, mLTR, mLTR);
			}
			if (!editable) {
				view.setHint(null);
			}
			result = view;
		}
		// Same selection and padding rules as for clouds, using the balloon drawables.
		if (type.startsWith(EFFECT_BALLOON)) {
			EditableEffectView view;
			if (EFFECT_BALLOON_LT.equals(type)) {
				view = new EditableEffectView(context, effect, R.drawable.effect_balloon_lt,
						pageScale);
			} else if (EFFECT_BALLOON_RB.equals(type)) {
				view = new EditableEffectView(context, effect, R.drawable.effect_balloon_rb,
						pageScale);
			} else if (EFFECT_BALLOON_LB.equals(type)) {
				view = new EditableEffectView(context, effect, R.drawable.effect_balloon_lb,
						pageScale);
			} else {
				view = new EditableEffectView(context, effect, R.drawable.effect_balloon_rt,
						pageScale);
			}
			int mLTR = dp2px(context, 4f * pageScale), mB = dp2px(context, 14f * pageScale);
			if (!type.endsWith("lb") && !type.endsWith("rb")) {
				view.setPadding(mLTR, mLTR, mLTR, mB);
			} else {
				view.setPadding(mLTR, mB, mLTR, mLTR);
			}
			if (!editable) {
				view.setHint(null);
			}
			result = view;
		}
		if (EFFECT_TEXT.equals(type)) {
			EditableEffectView view = new EditableEffectView(context, effect,
					R.drawable.effect_text, pageScale);
			// Text padding is 5 dp and, unlike clouds and balloons, is not multiplied by page
			// scale; text is anchored top-left.
			int m = dp2px(context, 5f);
			view.setPadding(m, m, m, m);
			view.setGravity(Gravity.TOP | Gravity.LEFT);
			if (!editable) {
				view.setHint(null);
			}
			result = view;
		}
		if (EFFECT_MUSTACHE.equals(type)) {
			result = new EffectView(context, effect, R.drawable.effect_mustache, pageScale);
		}
		if (EFFECT_WHAT.equals(type)) {
			result = new EffectView(context, effect, R.drawable.effect_what, pageScale);
		}
		if (EFFECT_CROWN.equals(type)) {
			result = new EffectView(context, effect, R.drawable.effect_crown, pageScale);
		}
		if (EFFECT_STOP.equals(type)) {
			result = new EffectView(context, effect, R.drawable.effect_stop, pageScale);
		}
		if (EFFECT_WRRR.equals(type)) {
			result = new EffectView(context, effect, R.drawable.effect_wrrr, pageScale);
		}
		// Unknown types leave result null and skip the editable flag.
		if (result != null) {
			((IEffect) result).setEditable(editable);
		}
		return result;
	}

	/**
	 * Truncates dp × density to an int, e.g. 14 dp at density 1.5 gives 21 px.
	 */
	private int dp2px(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale);
	}
}
