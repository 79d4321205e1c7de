/*
 * Round-trip tests for the XML binding. A BindingContext is set up with the comics model classes
 * and a local Sample type, objects are written to a string, and that string is read back. The
 * tests check that a null field is left out, or rejected where it is declared not nullable. They
 * also check that text with markup characters, nested lists, longs, booleans and untyped lists
 * come back unchanged. Fields without binding annotations are neither written nor read.
 */
package fr.norvavel.asoape.xml.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.drawable.BitmapDrawable;

import fr.norvavel.asoape.xml.binding.annotation.XmlAttribute;
import fr.norvavel.asoape.xml.binding.annotation.XmlElement;
import fr.norvavel.asoape.xml.binding.annotation.XmlRootElement;
import fr.norvavel.asoape.xml.binding.annotation.XmlType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import pl.velvilin.android.stopstory.comics.Comics;
import pl.velvilin.android.stopstory.comics.Effect;
import pl.velvilin.android.stopstory.comics.Frame;

/**
 * Robolectric lets the tests build real Bitmap and BitmapDrawable objects for Frame on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class BindingContextTest {

    @XmlRootElement(name = "sample")
    @XmlType(propOrder = { "big", "flag", "tags" })
    public static class Sample {
        @XmlAttribute
        long big;
        @XmlElement
        boolean flag;
        // The raw List carries no element type, so targetType names String for the entries read
        // back.
        @SuppressWarnings("rawtypes")
        @XmlElement(name = "tag", cardinality = XmlElement.Cardinality.MANY, targetType = String.class)
        List tags = new ArrayList();
        // Carries no binding annotation, so it is never written, and reading leaves its
        // initializer value.
        String untouched = "kept";
    }

    /**
     * Built fresh on each call with every class the tests write or read.
     */
    private static BindingContext context() {
        BindingContext context = new BindingContext();
        context.add(Comics.class);
        context.add(Frame.class);
        context.add(Effect.class);
        context.add(Sample.class);
        return context;
    }

    private static String marshall(Object o) throws IOException {
        StringWriter w = new StringWriter();
        context().createMarshaller().marshall(o, w);
        return w.toString();
    }

    private static Object unmarshall(String xml) throws IOException {
        return context().createUnmarshaller()
                .unmarshall(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void nullIsLeftOutButFailsWhereNotNullable() throws IOException {
        Comics comics = new Comics();
        comics.setName("N");
        comics.setDate(new Date(5L));
        // The unset filter type is left out of the output, not written as empty.
        assertFalse(marshall(comics).contains("filterType"));

        // Comics' name is not nullable, so marshalling must fail with an IOException instead of
        // writing a partial document.
        comics.setName(null);
        try {
            marshall(comics);
            fail("a comics without a name was written");
        } catch (IOException expected) {
        }
    }

    @Test
    public void manyListsAndNestedElementsRoundTrip() throws IOException {
        Comics comics = new Comics();
        // Ampersand, quotes, newline and angle brackets all have to be escaped on writing and
        // restored on reading.
        comics.setName("Tom & \"Jerry\"\n<2>");
        comics.setDate(new Date(1234567890123L));
        comics.setRotation(3);
        comics.setFilterType("sketch");
        // Frames 4, 5 and 6 get 0, 1 and 2 effects. The frame at index 2 (id 6) holds effects at
        // tops 0 and 1, each with left -6 and scale 0.6.
        for (int id = 4; id < 7; id++) {
            Frame frame = new Frame(new BitmapDrawable(Bitmap.createBitmap(4, 4, Config.ARGB_8888)), id);
            comics.addFrame(frame);
            for (int i = 0; i < id - 4; i++) {
                Effect effect = new Effect("balloon_rb");
                effect.setLeft(-id);
                effect.setTop(i);
                effect.setScale(0.1f * id);
                effect.setText(" two\nlines ");
                frame.addEffect(effect);
            }
        }
        String xml = marshall(comics);
        Comics back = (Comics) unmarshall(xml);

        assertEquals(comics.getName(), back.getName());
        assertEquals(comics.getDate(), back.getDate());
        // Rotation 3 is read back as 270 degrees.
        assertEquals(270f, back.getRotation().getDegrees(), 0f);
        assertEquals("sketch", back.getFilterType());
        assertEquals(3, back.getFramesCount());
        assertEquals(6, back.getFrame(2).getId());
        Effect effect = back.getFrame(2).getEffects().get(1);
        assertEquals(-6, effect.getLeft());
        assertEquals(1, effect.getTop());
        assertEquals(0.1f * 6, effect.getScale(), 0f);
        assertEquals(" two\nlines ", effect.getText());
        // Writing the object read back gives identical text, so the output depends only on the
        // values.
        assertEquals(xml, marshall(back));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void longsBooleansAndUntypedListsRoundTripAndUnannotatedFieldsAreLeftAlone()
            throws IOException {
        Sample sample = new Sample();
        sample.big = Long.MIN_VALUE;
        sample.flag = true;
        // The empty string must come back as its own entry, not be dropped.
        sample.tags.addAll(Arrays.asList("a", "", "b c"));
        sample.untouched = "changed";
        String xml = marshall(sample);
        assertFalse(xml.contains("untouched") || xml.contains("changed"));

        Sample back = (Sample) unmarshall(xml);
        assertEquals(Long.MIN_VALUE, back.big);
        assertTrue(back.flag);
        assertEquals(Arrays.asList("a", "", "b c"), back.tags);
        assertEquals("kept", back.untouched);
    }
}
