/*
 * Declares an empty package-private class with no members.
 */
package com.obbelia.android;

class ReservedStub {
}
