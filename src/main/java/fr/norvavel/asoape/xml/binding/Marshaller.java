package fr.norvavel.asoape.xml.binding;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;

/**
 * Writes a bound object as an XML document. Attributes come from XmlAttribute fields, child
 * elements from XmlElement fields in XmlType.propOrder's order. A null value is left out, unless
 * its annotation says nullable = false, which makes marshall fail.
 */
public class Marshaller {

    private final BindingContext mContext;

    Marshaller(BindingContext context) {
        mContext = context;
    }

    /**
     * @throws IOException when writing fails, or when a field that is not nullable holds null
     * @throws IllegalArgumentException when the object's class was not added to the context
     */
    public void marshall(Object object, Writer writer) throws IOException {
        // The class must be exactly the one registered under its root name; a subclass of an added
        // class is refused.
        if (object == null || !BindingContext.isBound(object.getClass())
                || mContext.rootClass(BindingContext.rootName(object.getClass())) != object.getClass()) {
            throw new IllegalArgumentException("Not a class of the context: " + object);
        }
        // The whole document is built in memory first, so a failure part-way writes nothing to the
        // writer.
        StringBuilder out = new StringBuilder();
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        writeElement(out, BindingContext.rootName(object.getClass()), object, 0);
        writer.write(out.toString());
        writer.flush();
    }

    private void writeElement(StringBuilder out, String name, Object object, int depth)
            throws IOException {
        List<BindingContext.Binding> bindings = BindingContext.bindings(object.getClass());
        indent(out, depth);
        out.append('<').append(name);
        for (BindingContext.Binding b : bindings) {
            // Attributes go in the start tag, so all of them are written before any child.
            if (!b.attribute) continue;
            Object value = get(b, object);
            if (value == null) continue;
            out.append(' ').append(b.name).append("=\"");
            escape(out, BindingContext.format(value), true);
            out.append('"');
        }
        // Children are buffered so that an element without any can be closed as "<name/>".
        StringBuilder children = new StringBuilder();
        for (BindingContext.Binding b : bindings) {
            if (b.attribute) continue;
            Object value = get(b, object);
            if (value == null) continue;
            if (b.many) {
                for (Object item : (Collection<?>) value) {
                    // Null items are skipped even when the field is not nullable; that check
                    // covers only the collection itself.
                    if (item == null) continue;
                    writeValue(children, b, item, depth + 1);
                }
            } else {
                writeValue(children, b, value, depth + 1);
            }
        }
        if (children.length() == 0) {
            out.append("/>\n");
        } else {
            out.append(">\n").append(children);
            indent(out, depth);
            out.append("</").append(name).append(">\n");
        }
    }

    private void writeValue(StringBuilder out, BindingContext.Binding b, Object value, int depth)
            throws IOException {
        // Chosen by the value's runtime class, not by the binding's type.
        if (BindingContext.isBound(value.getClass())) {
            writeElement(out, b.name, value, depth);
        } else if (BindingContext.isSimple(value.getClass())) {
            indent(out, depth);
            out.append('<').append(b.name).append('>');
            escape(out, BindingContext.format(value), false);
            out.append("</").append(b.name).append(">\n");
        } else {
            throw new IllegalArgumentException("Cannot bind " + value.getClass().getName()
                    + " of " + b.field);
        }
    }

    private static Object get(BindingContext.Binding b, Object object) throws IOException {
        final Object value;
        try {
            value = b.field.get(object);
        } catch (IllegalAccessException e) {
            throw new IOException("Cannot read " + b.field, e);
        }
        // Only a null is checked; a value that is present is never refused here.
        if (value == null && !b.nullable) {
            throw new IOException(b.field + " is null but not nullable");
        }
        return value;
    }

    private static void indent(StringBuilder out, int depth) {
        for (int i = 0; i < depth; i++) {
            out.append("    ");
        }
    }

    /**
     * In attributes the white space characters are written as references too, since a parser
     * turns them into plain spaces otherwise.
     */
    private static void escape(StringBuilder out, String text, boolean attribute) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            // A carriage return is always written as a reference, because a parser turns bare line
            // ends into a single new line.
            case '\r': out.append("&#13;"); break;
            case '\n': out.append(attribute ? "&#10;" : "\n"); break;
            case '\t': out.append(attribute ? "&#9;" : "\t"); break;
            default: out.append(c);
            }
        }
    }
}
