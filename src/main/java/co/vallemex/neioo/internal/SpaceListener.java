/*
 * The callback through which SpaceTracker reports the first beacon entering a space and the last
 * beacon leaving it.
 */
package co.vallemex.neioo.internal;

import co.vallemex.neioo.model.NeiooSpace;

public interface SpaceListener {

    public void onSpaceEntered(NeiooSpace space);
    
    public void onSpaceExited(NeiooSpace space);
    
}
