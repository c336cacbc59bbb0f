/*
 * Stand-in for the GSM module's own Java API (com.cinterion.io), which no registry serves: told by
 * an InPort when the levels of its pins change.
 */
package com.cinterion.io;

public interface InPortListener {

    void portValueChanged(int portValue);

}
