/*
 * Field annotation that sets one constant's published ordinal and overrides any EnumOrdinalBase
 * numbering.
 */
package com.mirafen.xml.enumadapter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface PublishOrdinal
{
   int ordinal();
}
