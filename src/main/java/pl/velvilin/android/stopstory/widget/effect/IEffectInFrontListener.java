/*
 * Callback invoked when an effect view is brought to the front.
 */
package pl.velvilin.android.stopstory.widget.effect;

public interface IEffectInFrontListener {

	public void onEffectInFront(IEffect effect);
}
