package pl.velvilin.android.stopstory.logic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An academy of the academics contest, in the city its city_id names, read from
 * assets/academics.json. toString gives the name, which the academy chooser shows.
 */
public class Academic {

	private final int mId;
	private final int mCityId;
	private final String mName;

	/**
	 * Throws JSONException when id, city_id or name is missing or cannot be read as its type.
	 */
	public Academic(JSONObject json) throws JSONException {
		mId = json.getInt("id");
		mCityId = json.getInt("city_id");
		mName = json.getString("name");
	}

	public int getId() {
		return mId;
	}

	public int getCityId() {
		return mCityId;
	}

	@Override
	public String toString() {
		return mName;
	}
}
