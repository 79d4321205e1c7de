package fr.norvavel.asoape.xml.binding.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Inherited only has effect on class annotations, so on this field-level annotation it changes
 * nothing.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface XmlAttribute {
    /**
     * (Optional) The name of the attribute
     */
    String name() default "##default";

    /**
     * (Optional) Defines wehter the value of the field or property may be null
     */
    boolean nullable() default true;

    /**
     * (Optional) The target type of the attribute
     */
    Class<?> targetType() default DEFAULT.class;

    /**
     * Marker class used as the targetType default, since annotation members cannot default to
     * null. Its presence means no target type was given.
     */
    public static final class DEFAULT {
    }
}
