/*
 * Callback that Cfg.changed() invokes on each registered listener, in order.
 */
package com.dornelia.gbgs5;

public interface CfgListener
{
    public void cfgChanged();    
}
