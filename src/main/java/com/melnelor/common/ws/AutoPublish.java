/*
 * Marks a class with an address string, kept at runtime so reflection can read it.
 */
package com.melnelor.common.ws;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AutoPublish {
    /**
     * No default value, so every use must supply it.
     */
    public String publishAddress();
}
