/*
 * Class annotation giving the first published ordinal, from which EnumAdapter numbers the
 * constants in declaration order.
 */
package com.mirafen.xml.enumadapter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface EnumOrdinalBase
{
   int base();
}
