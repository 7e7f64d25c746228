/*
 * Contract for objects that report whether their current state is valid.
 */
package com.welvanex.SportsTrekker.util;

public interface Validator {
    boolean isValid();
}
