/*
 * Callback through which the space manager reports each space parsed from a successful backoffice
 * response.
 */
package co.vallemex.neioo.internal.backoffice;

import co.vallemex.neioo.model.NeiooSpace;

public interface SpaceListener {
	public void onSpaceUpdated(NeiooSpace space);
}
