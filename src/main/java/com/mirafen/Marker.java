/*
 * Declares an empty interface with no methods, usable as a type tag.
 */
package com.mirafen;

public interface Marker {

}
