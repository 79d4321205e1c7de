package fr.norvavel.asoape.xml.binding;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads a document written by Marshaller back into objects. The root element picks the class
 * among those added to the context; each object is made with its no-argument constructor, so a
 * field whose attribute or element is missing keeps the value that constructor gave it. A MANY
 * field's collection is emptied and filled with the repeated elements.
 */
public class Unmarshaller {

    private final BindingContext mContext;

    Unmarshaller(BindingContext context) {
        mContext = context;
    }

    /**
     * @throws IOException when the stream cannot be read or does not hold a bound document
     */
    public Object unmarshall(InputStream in) throws IOException {
        final Element root;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            root = builder.parse(in).getDocumentElement();
        } catch (ParserConfigurationException e) {
            throw new IOException("No XML parser", e);
        } catch (SAXException e) {
            throw new IOException("Malformed XML", e);
        }
        Class<?> type = mContext.rootClass(root.getTagName());
        if (type == null) {
            throw new IOException("No class bound to <" + root.getTagName() + ">");
        }
        try {
            return read(root, type);
        } catch (RuntimeException e) {
            throw new IOException("Cannot read <" + root.getTagName() + ">", e);
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot make " + type.getName(), e);
        }
    }

    private Object read(Element element, Class<?> type)
            throws IOException, ReflectiveOperationException {
        Object object = BindingContext.newInstance(type);
        for (BindingContext.Binding b : BindingContext.bindings(type)) {
            if (b.attribute) {
                // A missing attribute keeps the constructor's value; one that is present but empty
                // still goes through parse, which throws for numbers.
                if (element.hasAttribute(b.name)) {
                    b.field.set(object, BindingContext.parse(b.type, element.getAttribute(b.name)));
                }
                continue;
            }
            // Only direct children with this tag, in document order.
            List<Element> children = children(element, b.name);
            if (b.many) {
                @SuppressWarnings("unchecked")
                Collection<Object> items = (Collection<Object>) b.field.get(object);
                // A null collection is replaced by an ArrayList; a field type that cannot hold one
                // makes set throw.
                if (items == null) {
                    items = new ArrayList<Object>();
                    b.field.set(object, items);
                }
                // Emptied first, so items the constructor added are not kept alongside the ones
                // read.
                items.clear();
                for (Element child : children) {
                    items.add(readValue(child, b.type));
                }
            } else if (!children.isEmpty()) {
                // Only the first matching child is read; any others are ignored.
                b.field.set(object, readValue(children.get(0), b.type));
            }
        }
        return object;
    }

    private Object readValue(Element element, Class<?> type)
            throws IOException, ReflectiveOperationException {
        // Chosen by the binding's type, not by what the element holds.
        if (BindingContext.isBound(type)) {
            return read(element, type);
        }
        // getTextContent joins the text of all descendants.
        return BindingContext.parse(type, element.getTextContent());
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(((Element) n).getTagName())) {
                found.add((Element) n);
            }
        }
        return found;
    }
}
