package fr.norvavel.asoape.xml.binding;

import fr.norvavel.asoape.xml.binding.annotation.XmlAttribute;
import fr.norvavel.asoape.xml.binding.annotation.XmlElement;
import fr.norvavel.asoape.xml.binding.annotation.XmlRootElement;
import fr.norvavel.asoape.xml.binding.annotation.XmlType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the classes that may be the root of a document and reads their bindings from the
 * annotations. Only fields carrying XmlAttribute or XmlElement are bound; the others are left
 * alone. A field whose type (or item type) carries XmlRootElement is written as that class's own
 * element, so such classes need not be added to be reachable from a root.
 */
public class BindingContext {

    /**
     * An annotation name equal to this marker means no name was given, so one is derived.
     */
    static final String DEFAULT_NAME = "##default";

    /**
     * Root element name to class, in the order the classes were added.
     */
    private final Map<String, Class<?>> mRoots = new LinkedHashMap<String, Class<?>>();

    public BindingContext() {
    }

    /**
     * Adds a class that carries XmlRootElement.
     */
    public void add(Class<?> type) {
        // rootName reads the annotation without a null check, so a class without XmlRootElement is
        // refused here.
        if (!isBound(type)) {
            throw new IllegalArgumentException(type.getName() + " has no XmlRootElement");
        }
        // Two classes with the same root name share one key; the one added last wins, and marshall
        // then refuses the other.
        mRoots.put(rootName(type), type);
    }

    public Marshaller createMarshaller() {
        return new Marshaller(this);
    }

    public Unmarshaller createUnmarshaller() {
        return new Unmarshaller(this);
    }

    Class<?> rootClass(String name) {
        return mRoots.get(name);
    }

    static boolean isBound(Class<?> type) {
        return type.getAnnotation(XmlRootElement.class) != null;
    }

    /**
     * The XmlRootElement's name, or the class's simple name with a lower-case first letter.
     */
    static String rootName(Class<?> type) {
        String name = type.getAnnotation(XmlRootElement.class).name();
        if (DEFAULT_NAME.equals(name)) {
            name = type.getSimpleName();
            // For example, OrderLine becomes orderLine.
            name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
        }
        return name;
    }

    /**
     * The bound fields of a class and its superclasses: first those named in XmlType.propOrder,
     * in that order, then the rest in declaration order.
     */
    static List<Binding> bindings(Class<?> type) {
        List<Binding> found = new ArrayList<Binding>();
        // Walks from the class up through its superclasses, so a subclass's fields come before
        // those it inherits.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Static fields are never bound, even when annotated.
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (f.getAnnotation(XmlAttribute.class) == null
                        && f.getAnnotation(XmlElement.class) == null) continue;
                found.add(new Binding(f));
            }
        }
        XmlType xmlType = type.getAnnotation(XmlType.class);
        if (xmlType == null) {
            return found;
        }
        List<Binding> ordered = new ArrayList<Binding>();
        for (String prop : xmlType.propOrder()) {
            for (Binding b : found) {
                // A propOrder name that matches no bound field is ignored, and a name listed twice
                // is placed once. A shadowed name matches the field in each class that declares
                // it.
                if (b.field.getName().equals(prop) && !ordered.contains(b)) {
                    ordered.add(b);
                }
            }
        }
        // The unnamed fields keep the subclass-first order of found.
        for (Binding b : found) {
            if (!ordered.contains(b)) {
                ordered.add(b);
            }
        }
        return ordered;
    }

    static Object newInstance(Class<?> type) throws ReflectiveOperationException {
        // Any no-argument constructor works, private ones too; without one this throws
        // NoSuchMethodException.
        Constructor<?> c = type.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    /**
     * These are written as text. parse reads back only String, Date, enums, the primitives and
     * their boxes; any other Number fails there.
     */
    static boolean isSimple(Class<?> type) {
        return type.isPrimitive() || type == String.class || type == Date.class || type.isEnum()
                || Number.class.isAssignableFrom(type) || type == Boolean.class
                || type == Character.class;
    }

    /**
     * Dates are written as milliseconds since the epoch, so they read back to the same instant.
     */
    static String format(Object value) {
        if (value instanceof Date) {
            // For example, new Date(0) is written as "0".
            return Long.toString(((Date) value).getTime());
        }
        if (value instanceof Enum) {
            // Written by name() so that Enum.valueOf in parse reads it back whatever toString
            // returns.
            return ((Enum<?>) value).name();
        }
        return String.valueOf(value);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static Object parse(Class<?> type, String text) {
        // Strings are returned untrimmed so their white space survives; every other type is
        // trimmed first, e.g. " 42\n" reads as 42.
        if (type == String.class) return text;
        text = text.trim();
        // A number out of range or badly formed throws NumberFormatException, which is an
        // IllegalArgumentException.
        if (type == int.class || type == Integer.class) return Integer.valueOf(text);
        if (type == long.class || type == Long.class) return Long.valueOf(text);
        if (type == float.class || type == Float.class) return Float.valueOf(text);
        if (type == double.class || type == Double.class) return Double.valueOf(text);
        if (type == short.class || type == Short.class) return Short.valueOf(text);
        if (type == byte.class || type == Byte.class) return Byte.valueOf(text);
        if (type == boolean.class || type == Boolean.class) {
            // Only lower-case "true" and "false" are accepted; any other text throws instead of
            // becoming false.
            if ("true".equals(text)) return Boolean.TRUE;
            if ("false".equals(text)) return Boolean.FALSE;
            throw new IllegalArgumentException("Not a boolean: " + text);
        }
        if (type == char.class || type == Character.class) {
            // The length is checked after trimming, so blank text or text of several characters
            // throws.
            if (text.length() != 1) throw new IllegalArgumentException("Not a char: " + text);
            return Character.valueOf(text.charAt(0));
        }
        if (type == Date.class) return new Date(Long.parseLong(text));
        if (type.isEnum()) return Enum.valueOf((Class<Enum>) type, text);
        throw new IllegalArgumentException("Unsupported type " + type.getName());
    }

    /**
     * One bound field with what its annotation says.
     */
    static final class Binding {
        final Field field;
        final boolean attribute;
        final boolean many;
        final boolean nullable;
        /**
         * The value's class, or for a MANY field the class of its items.
         */
        final Class<?> type;
        /**
         * The attribute's or element's name; for a bound type without its own name, the type's
         * root element name.
         */
        final String name;

        Binding(Field f) {
            field = f;
            // Marshaller and Unmarshaller read and set the field directly, even when it is
            // private.
            f.setAccessible(true);
            XmlAttribute a = f.getAnnotation(XmlAttribute.class);
            XmlElement e = f.getAnnotation(XmlElement.class);
            // When a field carries both annotations, XmlAttribute is used.
            attribute = a != null;
            String given;
            Class<?> target;
            if (attribute) {
                many = false;
                nullable = a.nullable();
                given = a.name();
                // DEFAULT.class is the marker for "no targetType given".
                target = a.targetType() == XmlAttribute.DEFAULT.class ? null : a.targetType();
            } else {
                many = e.cardinality() == XmlElement.Cardinality.MANY;
                nullable = e.nullable();
                given = e.name();
                target = e.targetType() == XmlElement.DEFAULT.class ? null : e.targetType();
            }
            if (target == null) {
                target = many ? itemType(f) : f.getType();
            }
            type = target;
            // The check uses the declared field type, not targetType.
            if (many && !Collection.class.isAssignableFrom(f.getType())) {
                throw new IllegalArgumentException("MANY field " + f + " is not a collection");
            }
            // An attribute holds text only, so its type must be simple after targetType is
            // applied.
            if (attribute && !isSimple(type)) {
                throw new IllegalArgumentException("Attribute " + f + " is not of a simple type");
            }
            if (!DEFAULT_NAME.equals(given)) {
                name = given;
            } else if (!attribute && isBound(type)) {
                name = rootName(type);
            } else {
                name = f.getName();
            }
        }

        private static Class<?> itemType(Field f) {
            Type t = f.getGenericType();
            if (t instanceof ParameterizedType) {
                Type[] args = ((ParameterizedType) t).getActualTypeArguments();
                // For example, List<String> gives String.
                if (args.length == 1 && args[0] instanceof Class) {
                    return (Class<?>) args[0];
                }
                if (args.length == 1 && args[0] instanceof ParameterizedType) {
                    // For example, List<List<String>> gives List. A raw collection, a wildcard or
                    // a type variable ends at the throw below.
                    return (Class<?>) ((ParameterizedType) args[0]).getRawType();
                }
            }
            throw new IllegalArgumentException("No item type known for " + f + "; give targetType");
        }
    }
}
