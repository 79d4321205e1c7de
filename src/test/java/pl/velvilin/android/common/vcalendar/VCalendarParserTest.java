/*
 * Checks VCalendarParser against VCalendar's own text and against foreign iCalendar text. The
 * first test builds an all-day event and a timed one with an alarm, renders them with toString,
 * parses the result and compares every field and the re-rendered text. The second feeds CRLF text
 * with folded lines, parameters and unknown properties, and checks the values that come out.
 */
package pl.velvilin.android.common.vcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VCalendarParserTest {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    // 2024-05-01 00:00 UTC
    private static final long MAY_FIRST = 1714521600000L;

    @Test
    public void calendarWithAllDayAndTimedEventsReadsBackFromItsText() {
        VEvent allDay = new VEvent();
        allDay.setUid("event-1");
        allDay.setSummary("Holiday");
        allDay.setDtStart(MAY_FIRST, UTC, true);

        // Ten hours after MAY_FIRST, as 10 × 3,600,000 ms.
        long start = MAY_FIRST + 10 * 3600000L;
        VEvent timed = new VEvent();
        timed.setUid("event-2");
        timed.setOrganizer("mailto:anna@example.com");
        timed.setDtStamp(MAY_FIRST, UTC);
        timed.setDtStart(start, UTC, false);
        // Ninety minutes after the start, as 90 × 60,000 ms.
        timed.setDtEnd(start + 90 * 60000L, UTC);
        // The embedded newline must come back unchanged in the summary after the round trip.
        timed.setSummary("Meeting\nroom 2");
        timed.setDescription("Agenda");
        VAlarm alarm = new VAlarm();
        // The alarm value must come back unchanged from getTriggerInMinutes.
        alarm.setTrigger(1500);
        timed.setAlarm(alarm);

        VCalendar calendar = new VCalendar();
        calendar.setProdId("-//stopstory//EN");
        calendar.addEvent(allDay);
        calendar.addEvent(timed);
        String text = calendar.toString();
        // toString ends lines with "\n", writes VERSION:2.0 on its own, and lists the events in
        // the order they were added.
        assertTrue(text.startsWith("BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:-//stopstory//EN\nBEGIN:VEVENT\n"));
        assertTrue(text.endsWith("END:VEVENT\nEND:VCALENDAR\n"));

        VCalendar back = VCalendarParser.parse(text);

        assertEquals("2.0", back.getVersion());
        assertEquals("-//stopstory//EN", back.getProdId());
        assertEquals(2, back.getEvents().size());
        VEvent first = back.getEvents().get(0);
        assertEquals("event-1", first.getUid());
        assertTrue(first.isAllDay());
        assertEquals(MAY_FIRST, first.getDtStart());
        assertEquals("Holiday", first.getSummary());
        assertNull(first.getAlarm());
        VEvent second = back.getEvents().get(1);
        assertEquals("event-2", second.getUid());
        assertFalse(second.isAllDay());
        assertEquals("mailto:anna@example.com", second.getOrganizer());
        // getDtStamp returns the formatted text of the stamp, not a millisecond value as
        // getDtStart does.
        assertEquals("20240501T000000Z", second.getDtStamp());
        assertEquals(start, second.getDtStart());
        assertEquals(start + 90 * 60000L, second.getDtEnd());
        assertEquals("Meeting\nroom 2", second.getSummary());
        assertEquals("Agenda", second.getDescription());
        assertEquals(1500, second.getAlarm().getTriggerInMinutes());
        // Parsing and re-rendering must reproduce the exact text, so nothing is lost or reordered.
        assertEquals(text, back.toString());
    }

    @Test
    public void foldedAndParameterisedLinesAreRead() {
        // A line starting with a space continues the previous one, and the space is dropped. UID
        // "event-" plus " 3" joins to event-3, and the date splits across a fold. CALSCALE and
        // DURATION have no field here, and the test only needs them not to break parsing.
        String text = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//other//EN\r\nCALSCALE:GREGORIAN\r\n"
                + "BEGIN:VEVENT\r\nUID:event-\r\n 3\r\nORGANIZER;CN=Anna:mailto:anna@exa\r\n mple.com\r\n"
                + "DTSTART;VALUE=DATE:2024\r\n 0501\r\nDURATION:P1D\r\n"
                + "SUMMARY;LANGUAGE=en:A long sum\r\n mary\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

        VCalendar calendar = VCalendarParser.parse(text);

        VEvent event = calendar.getEvents().get(0);
        assertEquals("event-3", event.getUid());
        // The CN parameter is dropped, and only the value after the last part of the property name
        // is kept.
        assertEquals("mailto:anna@example.com", event.getOrganizer());
        assertEquals("A long summary", event.getSummary());
        // VALUE=DATE makes the event all-day. Its date parses to MAY_FIRST, taken in UTC.
        assertTrue(event.isAllDay());
        assertEquals(MAY_FIRST, event.getDtStart());
    }
}
