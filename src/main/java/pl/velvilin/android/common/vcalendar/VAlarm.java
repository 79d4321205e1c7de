/*
 * Holds an alarm trigger as a negative duration string and renders it as a VALARM block with an
 * audio action. The integer setter encodes minutes into that string and getTriggerInMinutes
 * decodes it back, while the string setter keeps whatever text the parser read.
 */
package pl.velvilin.android.common.vcalendar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VAlarm {

	private String trigger;

	public VAlarm() {

	}

	@Override
	public String toString() {
		// With no trigger, including after setTrigger(0), nothing is emitted, so the enclosing
		// event prints no alarm block.
		if (trigger == null) {
			return "";
		} else {
			String triggerLine = "TRIGGER:" + trigger + "\n";
			String message = "";
			message += "BEGIN:VALARM\n";
			message += "ACTION:AUDIO\n";
			message += triggerLine;
			message += "END:VALARM\n";
			return message;
		}
	}

	public void setTrigger(String trigger) {
		this.trigger = trigger;
	}

	public void setTrigger(int triggerInMinutes) {
		if (triggerInMinutes == 0) {
			trigger = null;
		} else {
			// Example: 1500 minutes gives 0 weeks, 1 day, 1 hour and 0 minutes, encoded as
			// -P1DT1H.
			int weeks = triggerInMinutes / 10080;
			int days = (triggerInMinutes / 1440) % 7;
			int hours = (triggerInMinutes / 60) % 24;
			int minutes = triggerInMinutes % 60;

			StringBuilder builder = new StringBuilder();
			builder.append("-P");
			// A week count suppresses the smaller units: 10140 minutes becomes -P1W, so the extra
			// hour is lost.
			if (weeks > 0) {
				builder.append(weeks + "W");
			} else {
				if (days > 0) {
					builder.append(days + "D");
				}
				if (hours > 0 || minutes > 0) {
					builder.append("T");
				}
				if (hours > 0) {
					builder.append(hours + "H");
				}
				if (minutes > 0) {
					builder.append(minutes + "M");
				}
			}

			trigger = builder.toString();
		}
	}

	public int getTriggerInMinutes() {
		int minutes = 0;
		if (trigger != null) {
			// Only this negative form is read; any other text, including a seconds part, yields 0,
			// and a week value returns at once without adding other units.
			Pattern pattern = Pattern.compile("^-P((\\d+)W)?((\\d+)D)?(T((\\d+)H)?((\\d+)M)?)?$");
			Matcher matcher = pattern.matcher(trigger);
			if (matcher.matches()) {
				String tmp = matcher.group(2);
				if (tmp != null) {
					minutes += Integer.valueOf(tmp) * 60 * 24 * 7;
					return minutes;
				}
				tmp = matcher.group(4);
				if (tmp != null) {
					minutes += Integer.valueOf(tmp) * 60 * 24;
				}
				tmp = matcher.group(7);
				if (tmp != null) {
					minutes += Integer.valueOf(tmp) * 60;
				}
				tmp = matcher.group(9);
				if (tmp != null) {
					minutes += Integer.valueOf(tmp);
				}
			}
		}
		return minutes;
	}
}
