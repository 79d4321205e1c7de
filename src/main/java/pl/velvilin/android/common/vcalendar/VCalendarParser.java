/*
 * Turns an iCalendar text body into a VCalendar with its events and alarms, one line at a time.
 * Line endings are reduced to LF, folded continuations are rejoined, and each line is tested in a
 * fixed order against literal BEGIN/END markers and property patterns. The current calendar, event
 * and alarm are held in locals: a BEGIN creates one, property lines fill the open one, and an END
 * attaches the event to the calendar or the alarm to the event. Parsing stops at END:VCALENDAR.
 */
package pl.velvilin.android.common.vcalendar;

import android.text.TextUtils;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VCalendarParser {

	private static final String TAG = "VCalendarParser";

	private static final String NEW_LINE_TOKEN = "IKJNDX322HD";

	public static VCalendar parse(String messageBody) {
		// Null or empty input returns null rather than an empty calendar.
		if (TextUtils.isEmpty(messageBody)) {
			return null;
		}

		// CRLF is reduced to LF first, so the fold replacement below sees a plain newline followed
		// by a space.
		String parsableString = messageBody.replaceAll("\r\n", "\n");
		// A folded continuation line starts with a space; it is joined to the previous line with a
		// marker so it isn't split off, and the marker is dropped from each line before matching.
		parsableString = parsableString.replaceAll("\n ", NEW_LINE_TOKEN);
		String[] lines = parsableString.split("\n");

		Pattern rversion = Pattern.compile("^VERSION:(.*)$");
		// Patterns with [^:]* accept parameters before the colon and keep only the value, so
		// SUMMARY;LANGUAGE=en:Meeting yields Meeting; patterns without it must match the bare
		// name.
		Pattern rprodid = Pattern.compile("^PRODID[^:]*:(.*)$");
		Pattern rcalscale = Pattern.compile("^CALSCALE:(.*)$");

		Pattern ruid = Pattern.compile("^UID:(.*)$");
		Pattern rorganizer = Pattern.compile("^ORGANIZER[^:]*:(.*)$");
		Pattern rdtstamp = Pattern.compile("^DTSTAMP[^:]*:(.*)$");
		Pattern rdtstart = Pattern.compile("^DTSTART[^:]*:(.*)$");
		Pattern rdtend = Pattern.compile("^DTEND[^:]*:(.*)$");
		Pattern rduration = Pattern.compile("^DURATION:(.*)$");
		Pattern rsequence = Pattern.compile("^SEQUENCE:(.*)$");
		Pattern rsummary = Pattern.compile("^SUMMARY[^:]*:(.*)$");
		Pattern rdescription = Pattern.compile("^DESCRIPTION[^:]*:(.*)$");
		Pattern raction = Pattern.compile("^ACTION:(.*)$");
		Pattern rtrigger = Pattern.compile("^TRIGGER:(.*)$");

		VCalendar calendar = null;
		VEvent event = null;
		VAlarm alarm = null;

		Matcher matcher;

		// Each line is claimed by the first test it passes, and continue skips every later test.
		for (String string : lines) {
			string = string.replaceAll(NEW_LINE_TOKEN, "");
			if ("BEGIN:VCALENDAR".equals(string)) {
				calendar = new VCalendar();
				continue;
			}

			if ("END:VCALENDAR".equals(string)) {
				// Lines after the end marker are ignored, and the calendar built so far is
				// returned.
				break;
			}

			matcher = rversion.matcher(string);
			if (matcher.matches()) {
				calendar.setVersion(matcher.group(1));
				continue;
			}

			matcher = rprodid.matcher(string);
			if (matcher.matches()) {
				calendar.setProdId(matcher.group(1));
				continue;
			}

			matcher = rcalscale.matcher(string);
			if (matcher.matches()) {
				// We don't care
				continue;
			}

			if ("BEGIN:VEVENT".equals(string)) {
				event = new VEvent();
				continue;
			}

			if ("END:VEVENT".equals(string)) {
				// The finished event is attached and the slot cleared, so any later event property
				// needs a new BEGIN:VEVENT.
				calendar.addEvent(event);
				event = null;
				continue;
			}

			matcher = ruid.matcher(string);
			if (matcher.matches()) {
				event.setUid(matcher.group(1));
				continue;
			}

			matcher = rorganizer.matcher(string);
			if (matcher.matches()) {
				event.setOrganizer(matcher.group(1));
				continue;
			}

			matcher = rdtstamp.matcher(string);
			if (matcher.matches()) {
				event.setDtStamp(matcher.group(1));
				continue;
			}

			matcher = rdtstart.matcher(string);
			if (matcher.matches()) {
				event.setDtStart(matcher.group(1));
				continue;
			}

			matcher = rdtend.matcher(string);
			if (matcher.matches()) {
				event.setDtEnd(matcher.group(1));
				continue;
			}

			matcher = rduration.matcher(string);
			if (matcher.matches()) {
				event.setDuration(matcher.group(1));
				continue;
			}

			matcher = rsummary.matcher(string);
			if (matcher.matches()) {
				event.setSummary(matcher.group(1));
				continue;
			}

			matcher = rdescription.matcher(string);
			if (matcher.matches()) {
				event.setDescription(matcher.group(1));
				continue;
			}

			matcher = rsequence.matcher(string);
			if (matcher.matches()) {
				// We don't care
				continue;
			}

			if ("BEGIN:VALARM".equals(string)) {
				alarm = new VAlarm();
				continue;
			}

			if ("END:VALARM".equals(string)) {
				// The alarm goes to the event still open at this point, so VALARM blocks are read
				// as nested inside a VEVENT.
				event.setAlarm(alarm);
				alarm = null;
				continue;
			}

			matcher = raction.matcher(string);
			if (matcher.matches()) {
				// We don't care
				continue;
			}

			matcher = rtrigger.matcher(string);
			if (matcher.matches()) {
				// The trigger text is stored exactly as read; getTriggerInMinutes later gives 0
				// for forms it does not recognise.
				alarm.setTrigger(matcher.group(1));
				continue;
			}

			// Unrecognised lines are only logged and skipped.
			Log.d(TAG, "Unable to parse line: " + string);
		}
		
		// Null when no BEGIN:VCALENDAR line was seen.
		return calendar;
	}

}
