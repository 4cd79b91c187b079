/*
 * Annotation kept at runtime, placed on classes, that names their identifier field; idFieldName
 * defaults to "id" when it is not given.
 */
package com.fendator.medplat_workflow_engine.common.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface IdAnnotation {
    String idFieldName() default "id";
}
