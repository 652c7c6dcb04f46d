/*
 * Declares fini, which closeApp calls on its listener before closing.
 */
package com.dravarix.utils;

public interface Finishable
{
    void fini();
}
