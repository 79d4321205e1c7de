package fr.norvavel.asoape.xml.binding.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface XmlType {

    /**
     * (Optional) Defines that the class represents an enum
     */
    boolean isEnum() default false;

    /**
     * (Required) props to extract name of xml sequence
     */
    String[] propOrder();
}
