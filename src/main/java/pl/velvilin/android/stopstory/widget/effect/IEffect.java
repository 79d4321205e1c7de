/*
 * Calls available on an effect view: editing toggle, front listener, placement, scaling and access
 * to its backing Effect.
 */
package pl.velvilin.android.stopstory.widget.effect;

import pl.velvilin.android.stopstory.comics.Effect;

public interface IEffect {

	public void setEditable(boolean editable);

	public void setEffectInFrontListener(IEffectInFrontListener listener);

	public void centerInParent();

	public void moveTo(float x, float y);

	public void scale(float scale);

	public Effect getEffectParams();
}
