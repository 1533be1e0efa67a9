/*
 * Declares an empty final resource class that has no members.
 */
package com.github.ralnedex;

public final class R$attr {
}
