/*
 * Exercises Unipass's synchronous contacts and calendar requests against a freshly registered,
 * signed-in user. Contacts travel as VCard lists and calendars as VCalendar objects; the GET
 * responses are parsed back with VCardParser and VCalendarParser. Each test posts items, reads
 * them, removes one by sending it to the delete request, and reads again. It then checks that
 * lastModified moved and that HEAD reports the same value as the latest GET.
 */
package pl.velvilin.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.velvilin.android.common.vcalendar.VCalendar;
import pl.velvilin.android.common.vcalendar.VCalendarParser;
import pl.velvilin.android.common.vcalendar.VEvent;
import pl.velvilin.android.common.vcard.VCard;
import pl.velvilin.android.common.vcard.VCardParser;
import standin.StandInServer;

/** The contacts and calendar calls against the stand-in server, after a sign-in. */
@RunWith(RobolectricTestRunner.class)
public class UnipassTest {

    private Context mContext;
    private Unipass mUnipass;

    @Before
    public void signIn() throws IOException {
        // Each test has its own address, so the second test never sees contacts or events posted
        // by the first.
        String email = "data-" + UUID.randomUUID() + "@example.com";
        StandInServer.start().unipass.addUser(email, "secret1");
        mContext = RuntimeEnvironment.getApplication();
        mUnipass = Unipass.getInstance(mContext);
        // Clears any sign-in left on the shared instance before logging in as the new user.
        mUnipass.logout(mContext);
        assertNotNull(mUnipass.login(email, "secret1"));
    }

    @After
    public void signOut() {
        mUnipass.logout(mContext);
    }

    @Test
    public void contactsArePostedReadReplacedAndDeleted() throws IOException {
        VCard anna = card("card-a", "Kowalska", "Anna", "+48 600 100 200");
        VCard jan = card("card-b", "Nowak", "Jan", "+48 600 300 400");
        // Both cards go in one POST, and the GET below must return them in the same order.
        assertEquals(200, mUnipass.requestPostContacts(Arrays.asList(anna, jan)).statusCode);

        Unipass.Response got = mUnipass.requestGetContacts();
        List<VCard> cards = VCardParser.parse(got.response);
        assertEquals(2, cards.size());
        assertEquals("card-a", cards.get(0).getUid());
        assertEquals("Kowalska", cards.get(0).getFamilyName());
        assertEquals("card-b", cards.get(1).getUid());
        assertEquals("Jan", cards.get(1).getGivenName());

        // the same UID replaces the card
        mUnipass.requestPostContacts(Collections.singletonList(card("card-b", "Nowak", "Jan", "+48 22 000")));
        // Deleting needs only the card object to remove, here the original anna with UID card-a.
        mUnipass.requestDeleteContacts(Collections.singletonList(anna));
        Unipass.Response after = mUnipass.requestGetContacts();
        cards = VCardParser.parse(after.response);
        assertEquals(1, cards.size());
        assertEquals("card-b", cards.get(0).getUid());
        // Only card-b remains, carrying the telephone number of the replacing post.
        assertEquals("+48 22 000", cards.get(0).getTel());

        // lastModified comes from the response, not the body. It must be set on the first read and
        // differ once the post and delete have changed the contacts.
        assertNotNull(got.lastModified);
        assertNotEquals(got.lastModified, after.lastModified);
        Unipass.Response head = mUnipass.requestHeadContacts();
        // HEAD returns an empty body but the same lastModified as the GET right after the changes.
        assertEquals("", head.response);
        assertEquals(after.lastModified, head.lastModified);
    }

    @Test
    public void calendarEventsArePostedReadAndDeleted() throws IOException {
        VEvent meeting = event("event-a", "Meeting");
        VEvent trip = event("event-b", "Trip");
        VCalendar calendar = new VCalendar();
        // Every event in this calendar is sent in the single requestPostCalendar call below.
        calendar.setProdId("-//stopstory//EN");
        calendar.addEvent(meeting);
        calendar.addEvent(trip);
        assertEquals(200, mUnipass.requestPostCalendar(calendar).statusCode);

        Unipass.Response got = mUnipass.requestGetCalendar();
        List<VEvent> events = VCalendarParser.parse(got.response).getEvents();
        assertEquals(2, events.size());
        assertEquals("event-a", events.get(0).getUid());
        assertEquals("Meeting", events.get(0).getSummary());
        assertEquals("event-b", events.get(1).getUid());
        // The start time is compared as the long returned by getDtStart, so it must survive the
        // server round trip unchanged.
        assertEquals(meeting.getDtStart(), events.get(0).getDtStart());

        // The calendar for deletion holds only the event to remove; the server keeps trip, the one
        // left out.
        VCalendar gone = new VCalendar();
        gone.addEvent(meeting);
        mUnipass.requestDeleteCalendar(gone);
        Unipass.Response after = mUnipass.requestGetCalendar();
        events = VCalendarParser.parse(after.response).getEvents();
        assertEquals(1, events.size());
        assertEquals("Trip", events.get(0).getSummary());

        assertNotNull(got.lastModified);
        assertNotEquals(got.lastModified, after.lastModified);
        // As with contacts, the last-modified value must change on edits and match between a fresh
        // GET and HEAD.
        assertEquals(after.lastModified, mUnipass.requestHeadCalendar().lastModified);
    }

    private static VCard card(String uid, String familyName, String givenName, String tel) {
        VCard card = new VCard();
        card.setUid(uid);
        card.setFamilyName(familyName);
        card.setGivenName(givenName);
        card.setTel(tel);
        return card;
    }

    private static VEvent event(String uid, String summary) {
        VEvent event = new VEvent();
        event.setUid(uid);
        event.setSummary(summary);
        // A timed event, since the last argument is false.
        event.setDtStart(1714557600000L, TimeZone.getTimeZone("UTC"), false);
        return event;
    }
}
