/*
 * Declares an empty class with no fields or methods.
 */
package com.brimeria.hbc.tool;

public class BGABadgeInit {
}
