/*
 * AT command channel whose send logs each query and its response under a tag built from the given
 * name.
 */
package com.dornelia.modem;

import com.cinterion.io.ATCommand;
import com.cinterion.io.ATCommandFailedException;
import com.dornelia.log.Logger;

public class SyncAtCommand extends ATCommand {

    private String name = "@at";

//-----------------------------------------------------------------------------

    public SyncAtCommand(boolean csdSupport, String name) throws ATCommandFailedException {
        super(csdSupport);
        this.name = "@" + name;
    }

//-----------------------------------------------------------------------------

    public synchronized String send(String ATCmd) throws ATCommandFailedException {
        // Synchronized, so calls on one instance run one at a time and each query is logged before
        // its own response.
        Logger.log(name, "q=" + ATCmd);
        String response = super.send(ATCmd);
        Logger.log(name, "r=" + response);
        return response;
    }

}
