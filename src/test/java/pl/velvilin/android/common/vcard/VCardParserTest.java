/*
 * Checks VCardParser against VCard's own text and against folded CRLF text. The first test fills
 * every field, including a photo and two extras, renders it, checks the layout and the
 * 75-character line limit, and parses two concatenated cards. It then compares each field and the
 * re-rendered text. The second shows how folded lines are joined and which properties end up as
 * extras.
 */
package pl.velvilin.android.common.vcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VCardParserTest {

    @Test
    public void cardWithEveryFieldReadsBackFromItsText() {
        byte[] photo = new byte[300];
        for (int i = 0; i < photo.length; i++) {
            // The cast wraps, so 256 through 299 become 0 through 43 again; the photo has 300
            // bytes that are not all distinct.
            photo[i] = (byte) i;
        }
        VCard card = new VCard();
        card.setFamilyName("Kowalska");
        card.setGivenName("Anna");
        card.setTel("+48 600 100 200");
        card.setEmail("anna@example.com");
        card.setBirthday("1990-02-15");
        card.setGender("F");
        card.setPhoto(photo);
        card.setPhotoUrl("https://www.service.example/avatar/anna.jpg");
        card.setUid("card-1");
        card.putExtra("NOTE", "first");
        card.putExtra("TEL;TYPE=work", "+48 22 000 00 00");

        String text = card.toString();
        assertTrue(text.startsWith("BEGIN:VCARD\n"));
        assertTrue(text.endsWith("\nEND:VCARD\n"));
        // N lists the family name, then the given name, then three empty parts; FN puts the given
        // name first.
        assertTrue(text.contains("\nN:Kowalska;Anna;;;\nFN:Anna Kowalska\n"));
        assertTrue(text.contains("\nPHOTO:data:image/jpeg;base64,"));
        // the long photo line is folded
        for (String line : text.split("\n")) {
            // The photo is written as base64 data, so its line must be folded to stay within 75
            // characters.
            assertTrue(line, line.length() <= 75);
        }

        // A blank line between two cards still yields two cards. Only the UID differs in the
        // second one.
        List<VCard> cards = VCardParser.parse(text + "\n" + text.replace("card-1", "card-2"));
        assertEquals(2, cards.size());
        VCard back = cards.get(0);
        // toString writes version 4.0 without it being set.
        assertEquals("4.0", back.getVersion());
        assertEquals("Kowalska", back.getFamilyName());
        assertEquals("Anna", back.getGivenName());
        assertEquals("+48 600 100 200", back.getTel());
        assertEquals("anna@example.com", back.getEmail());
        assertEquals("1990-02-15", back.getBirthday());
        assertEquals("F", back.getGender());
        assertArrayEquals(photo, back.getPhoto());
        assertEquals("https://www.service.example/avatar/anna.jpg", back.getPhotoUrl());
        assertEquals("card-1", back.getUid());
        List<Map.Entry<String, String>> extras = back.getExtras();
        // Extras keep their insertion order and their full keys, including parameters such as
        // TYPE=work.
        assertEquals(2, extras.size());
        assertEquals("NOTE", extras.get(0).getKey());
        assertEquals("first", extras.get(0).getValue());
        assertEquals("TEL;TYPE=work", extras.get(1).getKey());
        assertEquals("+48 22 000 00 00", extras.get(1).getValue());
        // Re-rendering the parsed card must give exactly the original text.
        assertEquals(text, back.toString());
        assertEquals("card-2", cards.get(1).getUid());
    }

    @Test
    public void foldedLinesWithCrLfAreJoined() {
        // A fold drops only one leading space. "  note" leaves " note", so NOTE joins to "a long
        // note", and EMAIL joins "jan.nowak@exa" with "mple.com".
        String text = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Nowak;Jan;;;\r\nFN:Jan Nowak\r\n"
                + "EMAIL:jan.nowak@exa\r\n mple.com\r\nNOTE:a long\r\n  note\r\nEND:VCARD\r\n";

        List<VCard> cards = VCardParser.parse(text);

        assertEquals(1, cards.size());
        VCard card = cards.get(0);
        assertEquals("3.0", card.getVersion());
        assertEquals("Nowak", card.getFamilyName());
        assertEquals("Jan", card.getGivenName());
        assertEquals("jan.nowak@example.com", card.getEmail());
        // VERSION, N, FN and EMAIL map to fields. NOTE is the only property kept as an extra.
        assertEquals(1, card.getExtras().size());
        assertEquals("a long note", card.getExtras().get(0).getValue());
    }
}
