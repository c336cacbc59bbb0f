/*
 * Stand-in for the GSM module's own Java API (com.cinterion.io), which no registry serves: the
 * exception an AT channel throws when it cannot be opened or used.
 */
package com.cinterion.io;

public class ATCommandFailedException extends Exception {

    public ATCommandFailedException(String message) {
        super(message);
    }

}
