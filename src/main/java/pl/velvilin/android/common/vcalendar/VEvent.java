/*
 * Models one VEVENT, keeping each property as text and converting times to and from epoch
 * milliseconds on demand. Time setters write an instant as UTC with a Z suffix, as floating local
 * time, or as a bare date for all-day events. The getters parse those strings back, trying UTC
 * first and falling back to the local form, and return 0 when parsing fails. An event counts as
 * all-day only when its duration text is exactly P1D. toString renders the set properties and any
 * alarm, and the summary and description setters reverse its newline escaping.
 */
package pl.velvilin.android.common.vcalendar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VEvent {

	private static final String DEFAULT_PATTERN = "yyyyMMdd'T'HHmmss";
	private static final String RELAXED_PATTERN = "yyyyMMdd";
	private static final String UTC_PATTERN = DEFAULT_PATTERN + "'Z'";

	/**
	 * UTC_FORMAT is strict and pinned to UTC, LENIENT_DEFAULT_FORMAT keeps the device zone so a
	 * floating time parses as device-local, and RELAXED_FORMAT reads and writes bare dates in UTC.
	 */
	private static final DateFormat UTC_FORMAT = new SimpleDateFormat(UTC_PATTERN, Locale.US);
	private static final DateFormat LENIENT_DEFAULT_FORMAT = new SimpleDateFormat(DEFAULT_PATTERN, Locale.US);
	private static final DateFormat RELAXED_FORMAT = new SimpleDateFormat(RELAXED_PATTERN, Locale.US);

	static {
		UTC_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		UTC_FORMAT.setLenient(false);

		RELAXED_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Replaces each newline in SUMMARY and DESCRIPTION output so every value stays on one line.
	 */
	private static final String NEW_LINE_TOKEN = "!NEW!LINE!";

	private String uid;
	private String dtStamp;
	private String dtStart;
	private String dtEnd;
	private String duration;
	private String organizer;
	private String summary;
	private String description;
	private VAlarm alarm;

	public VEvent() {

	}

	/**
	 * The floating local time in the zone, formatted by a copy of the shared format so the shared
	 * one keeps the device zone for parsing.
	 */
	private static String formatLocal(Calendar calendar, TimeZone timeZone) {
		DateFormat format = (DateFormat) LENIENT_DEFAULT_FORMAT.clone();
		format.setTimeZone(timeZone);
		return format.format(calendar.getTime());
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BEGIN:VEVENT\n");
		if (uid != null) {
			builder.append("UID:" + uid + "\n");
		}
		if (organizer != null) {
			builder.append("ORGANIZER:" + organizer + "\n");
		}
		if (dtStamp != null) {
			builder.append("DTSTAMP:" + dtStamp + "\n");
		}
		if (dtStart != null) {
			builder.append("DTSTART:" + dtStart + "\n");
		}
		if (dtEnd != null) {
			builder.append("DTEND:" + dtEnd + "\n");
		}
		if (duration != null) {
			builder.append("DURATION:" + duration + "\n");
		}
		if (summary != null) {
			// Trimming happens after the replacement, so a trailing newline in "abc\n" survives as
			// the token instead of being trimmed away.
			builder.append("SUMMARY:" + summary.replaceAll("\n", NEW_LINE_TOKEN).trim() + "\n");
		}
		if (description != null) {
			builder.append("DESCRIPTION:" + description.replaceAll("\n", NEW_LINE_TOKEN).trim() + "\n");
		}
		if (alarm != null) {
			builder.append(alarm.toString());
		}
		builder.append("END:VEVENT\n");
		return builder.toString();
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getDtStamp() {
		return dtStamp;
	}

	/**
	 * The package-private string setters let the parser store text exactly as read.
	 */
	void setDtStamp(String dtStamp) {
		this.dtStamp = dtStamp;
	}

	/**
	 * A UTC zone gets the Z suffix; any other zone writes floating local time in that zone, with no
	 * zone stored.
	 */
	public void setDtStamp(long date, TimeZone timeZone) {
		Calendar calendar = Calendar.getInstance(timeZone);
		calendar.setTimeInMillis(date);
		// hasSameRules compares offset and daylight rules, so any zone behaving like UTC, not only
		// the UTC ID, gets the Z form.
		if (timeZone.hasSameRules(TimeZone.getTimeZone("UTC"))) {
			dtStamp = UTC_FORMAT.format(calendar.getTime());
		} else {
			dtStamp = formatLocal(calendar, timeZone);
		}
	}

	public long getDtStart() {
		try {
			long result = 0;
			// A bare yyyyMMdd value parses as midnight UTC of that day.
			if (isAllDay()) {
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				calendar.setTime(RELAXED_FORMAT.parse(dtStart));
				result = calendar.getTimeInMillis();
			} else {
				try {
					// A value ending in Z parses as UTC; without it the strict parse throws and
					// the floating form is read in the device zone.
					result = UTC_FORMAT.parse(dtStart).getTime();
				} catch (Exception e) {
					result = LENIENT_DEFAULT_FORMAT.parse(dtStart).getTime();
				}
			}
			return result;
		} catch (Exception e) {
			// Null or unreadable text gives 0, which callers cannot tell apart from the epoch.
			return 0;
		}
	}

	void setDtStart(String dtStart) {
		this.dtStart = dtStart;
	}

	public void setDtStart(long date, TimeZone timeZone, boolean fullDay) {
		Calendar calendar = Calendar.getInstance(timeZone);
		calendar.setTimeInMillis(date);

		// The date is taken in UTC because RELAXED_FORMAT is pinned there; the zone argument
		// affects only the timed branches.
		if (fullDay) {
			dtStart = RELAXED_FORMAT.format(calendar.getTime());
		} else if (timeZone.hasSameRules(TimeZone.getTimeZone("UTC"))) {
			dtStart = UTC_FORMAT.format(calendar.getTime());
		} else {
			dtStart = formatLocal(calendar, timeZone);
		}

		// A full-day start also sets the duration to P1D, which is what makes isAllDay true; dtEnd
		// is left unchanged.
		if (fullDay) {
			setDuration(false, 0, 1, 0, 0, 0);
		}
	}

	public long getDtEnd() {
		try {
			long result = 0;
			if (isAllDay()) {
				result = RELAXED_FORMAT.parse(dtEnd).getTime();
			} else {
				try {
					result = UTC_FORMAT.parse(dtEnd).getTime();
				} catch (Exception e) {
					result = LENIENT_DEFAULT_FORMAT.parse(dtEnd).getTime();
				}
			}
			return result;
		} catch (Exception e) {
			return 0;
		}
	}

	void setDtEnd(String dtEnd) {
		this.dtEnd = dtEnd;
	}

	public void setDtEnd(long dateTime, TimeZone timeZone) {
		Calendar calendar = Calendar.getInstance(timeZone);
		calendar.setTimeInMillis(dateTime);
		if (timeZone.hasSameRules(TimeZone.getTimeZone("UTC"))) {
			dtEnd = UTC_FORMAT.format(calendar.getTime());
		} else {
			dtEnd = formatLocal(calendar, timeZone);
		}
	}

	public String getOrganizer() {
		return organizer;
	}

	public void setOrganizer(String organizer) {
		this.organizer = organizer;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary.replaceAll(NEW_LINE_TOKEN, "\n");
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description.replaceAll(NEW_LINE_TOKEN, "\n");
	}

	public long getDuration() {
		// accumulated in minutes, returned in milliseconds
		long result = 0;
		if (duration == null) {
			return 0;
		} else {
			// Unlike the alarm pattern this has no minus sign, so a negative duration or one with
			// seconds, such as PT30S, matches nothing and yields 0.
			Pattern pattern = Pattern.compile("^P((\\d+)W)?((\\d+)D)?(T((\\d+)H)?((\\d+)M)?)?$");
			Matcher matcher = pattern.matcher(duration);
			if (matcher.matches()) {
				String tmp = matcher.group(2);
				if (tmp != null) {
					// P2W gives 20160 minutes, returned as 1209600000 ms without adding other
					// units.
					result += Integer.valueOf(tmp) * 60 * 24 * 7;
					return 60L * result * 1000L;
				}
				tmp = matcher.group(4);
				if (tmp != null) {
					result += Integer.valueOf(tmp) * 60 * 24;
				}
				tmp = matcher.group(7);
				if (tmp != null) {
					result += Integer.valueOf(tmp) * 60;
				}
				tmp = matcher.group(9);
				if (tmp != null) {
					result += Integer.valueOf(tmp);
				}
			}
		}
		// The 60L factor makes the scaling long; PT1H30M gives 90 minutes, returned as 5400000 ms.
		return 60L * result * 1000L;
	}

	void setDuration(String duration) {
		this.duration = duration;
	}

	public boolean isAllDay() {
		if (duration == null) {
			return false;
		}
		// Only the exact text P1D counts, so P2D or PT24H are not all-day.
		return "P1D".equals(duration);
	}

	public void setDuration(boolean before, int weeks, int days, int hours, int minutes, int seconds) {
		// All-zero input clears the duration, so no DURATION line is written and isAllDay is
		// false.
		if (weeks == 0 && days == 0 && hours == 0 && minutes == 0 && seconds == 0) {
			duration = null;
		} else {
			StringBuilder builder = new StringBuilder();
			if (before) {
				builder.append("-");
			}
			builder.append("P");
			// A week count drops days, hours, minutes and seconds.
			if (weeks > 0) {
				builder.append(weeks + "W");
			} else {
				if (days > 0) {
					builder.append(days + "D");
				}
				if (hours > 0 || minutes > 0 || seconds > 0) {
					builder.append("T");
				}
				if (hours > 0) {
					builder.append(hours + "H");
				}
				if (minutes > 0) {
					builder.append(minutes + "M");
				}
				if (seconds > 0) {
					builder.append(seconds + "S");
				}
			}
			duration = builder.toString();
		}
	}

	public void setAlarm(VAlarm alarm) {
		this.alarm = alarm;
	}

	public VAlarm getAlarm() {
		return alarm;
	}
}
