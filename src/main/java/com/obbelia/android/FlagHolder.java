/*
 * Mutable boolean wrapper; the field is volatile so a change on one thread is visible to others.
 */
package com.obbelia.android;

class FlagHolder {
    public volatile boolean active = false;
}
