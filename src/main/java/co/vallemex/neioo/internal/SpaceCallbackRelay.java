/*
 * Relays space entries and exits to the app callback when one is set. On exit, it removes the
 * space from the back office before notifying.
 */
package co.vallemex.neioo.internal;

import co.vallemex.neioo.model.NeiooSpace;

class SpaceCallbackRelay implements SpaceListener {
	final NeiooCore owner;
	
	SpaceCallbackRelay(NeiooCore owner) {
		this.owner = owner;
	}
	
	@Override
	public void onSpaceEntered(NeiooSpace space){
		if (owner.callback != null) {
			owner.callback.onEnterSpace(space);
		}
	}
	
	@Override
	public void onSpaceExited(NeiooSpace space){
		owner.backOffice.removeSpace(space);
		
		if (owner.callback != null) {
			owner.callback.onExitSpace(space);
		}
	}
}
