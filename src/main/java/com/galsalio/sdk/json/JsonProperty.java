/*
 * Annotation kept at runtime so reflection can read its one optional string value, which is empty
 * by default.
 */
package com.galsalio.sdk.json;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Simple json property annotation
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonProperty {
    String value() default "";
}
