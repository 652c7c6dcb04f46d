package com.miui.zeus.mimo.sdk;

/**
 * Stand-in for the Mimo SDK's location value; the app never supplies one.
 */
public class MimoLocation {
}
