/*
 * Declares an empty class with no state or behaviour.
 */
package com.mirafen.core;

public class Placeholder
{
}
