package pl.velvilin.android.stopstory.comics;

import fr.norvavel.asoape.xml.binding.annotation.XmlAttribute;
import fr.norvavel.asoape.xml.binding.annotation.XmlElement;
import fr.norvavel.asoape.xml.binding.annotation.XmlRootElement;
import fr.norvavel.asoape.xml.binding.annotation.XmlType;

/**
 * One effect placed on a frame. The type is one of EffectViewFactory's names, left and top are
 * the margins in the frame's pixels at page scale 1, scale multiplies the drawable's size, and
 * text is what the user typed into a text, cloud or balloon effect.
 */
@XmlRootElement(name = "effect")
@XmlType(propOrder = { "type", "left", "top", "scale", "text" })
public class Effect implements Cloneable {

	// Marked not nullable; propOrder writes it first among the properties.
	@XmlAttribute(name = "type", nullable = false)
	private String type;

	@XmlAttribute(name = "left")
	private int left;

	@XmlAttribute(name = "top")
	private int top;

	@XmlAttribute(name = "scale")
	private float scale;

	/**
	 * Null for the sticker effects, which take no text.
	 */
	@XmlElement(nullable = true)
	private String text;

	// Scale starts at 1, so an effect whose scale is never set keeps its drawable's size.
	public Effect() {
		scale = 1.0f;
	}

	// There is no setter for type, so it is fixed here for the effect's life.
	public Effect(String type) {
		this();
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	// Every field is a primitive or an immutable String, so the shallow copy is a full copy.
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
