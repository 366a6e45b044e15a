/*
 * Empty abstract class with no members, state or behavior.
 */
package com.aldabex.christmasringtones;

public abstract class AbstractBase {
}
