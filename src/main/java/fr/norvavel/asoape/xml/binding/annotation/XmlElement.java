package fr.norvavel.asoape.xml.binding.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface XmlElement {
    /**
     * (Optional) The name of the element
     */
    String name() default "##default";

    /**
     * (Optional) The target type of the element
     */
    Class<?> targetType() default DEFAULT.class;

    /**
     * (Optional) Defines wehter the value of the field or property may be null
     */
    boolean nullable() default true;

    /**
     * Describe you element relation
     */
    Cardinality cardinality() default Cardinality.ONE;

    /**
     * Tells whether the field holds a single element (ONE) or a repeated one (MANY).
     */
    static enum Cardinality {
        /**
         * One-To-One
         * One-To-Many
         * Default value, when not defined
         */
        ONE,
        /**
         * (Many-To-One)
         * (Many-To-Many)
         */
        MANY
    }

    /**
     * Marker class used as the targetType default, since annotation members cannot default to
     * null. Its presence means no target type was given.
     */
    public static final class DEFAULT {
    }
}
