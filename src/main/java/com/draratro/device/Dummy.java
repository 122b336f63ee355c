/*
 * Declares an empty final class whose private constructor blocks instantiation.
 */
package com.draratro.device;

public final class Dummy {

    private Dummy() {
    }

}
