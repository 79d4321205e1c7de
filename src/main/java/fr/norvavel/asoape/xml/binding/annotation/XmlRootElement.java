package fr.norvavel.asoape.xml.binding.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface XmlRootElement {
    /**
     * Defines the root element's name.
     */
    String name() default "##default";

    /**
     * Define a namespace for assigning every sub element to
     */
    String namespace() default "";
}
