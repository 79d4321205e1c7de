package pl.velvilin.android.stopstory.logic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A city of the academics contest, read from assets/academics.json. toString gives the name,
 * which the city chooser shows.
 */
public class City {

	private final int mId;
	private final String mName;

	/**
	 * Throws JSONException when id or name is missing or cannot be read as its type.
	 */
	public City(JSONObject json) throws JSONException {
		mId = json.getInt("id");
		mName = json.getString("name");
	}

	public int getId() {
		return mId;
	}

	@Override
	public String toString() {
		return mName;
	}
}
