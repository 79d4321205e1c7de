package pl.velvilin.android.common.vcalendar;

import java.util.ArrayList;
import java.util.List;

/**
 * A calendar of events. toString writes the vCalendar text that VCalendarParser reads back.
 */
public class VCalendar {

	/**
	 * The default version is 2.0; setting it to null leaves the VERSION line out.
	 */
	private String mVersion = "2.0";
	private String mProdId;
	private final List<VEvent> mEvents = new ArrayList<VEvent>();

	public VCalendar() {

	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Lines end with "\n" alone.
		builder.append("BEGIN:VCALENDAR\n");
		if (mVersion != null) {
			builder.append("VERSION:" + mVersion + "\n");
		}
		if (mProdId != null) {
			builder.append("PRODID:" + mProdId + "\n");
		}
		// Events are written in the order they were added. getEvents returns this same list, so
		// changes made through it show up here.
		for (VEvent event : mEvents) {
			// each event writes its own block, ending with a new line
			builder.append(event.toString());
		}
		builder.append("END:VCALENDAR\n");
		return builder.toString();
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String version) {
		mVersion = version;
	}

	public String getProdId() {
		return mProdId;
	}

	public void setProdId(String prodId) {
		mProdId = prodId;
	}

	public List<VEvent> getEvents() {
		return mEvents;
	}

	public void addEvent(VEvent event) {
		mEvents.add(event);
	}
}
