/*
 * Persists each updated space's raw data to the cache as the last known space. NeiooCore registers
 * it as the back office's listener.
 */
package co.vallemex.neioo.internal;

import android.content.Context;

import co.vallemex.neioo.internal.backoffice.SpaceListener;
import co.vallemex.neioo.internal.cache.CacheManager;
import co.vallemex.neioo.model.NeiooSpace;

class SpaceCacheListener implements SpaceListener {
	final NeiooCore owner;
	final Context context;
	
	SpaceCacheListener(NeiooCore owner, Context context) {
		this.owner = owner;
		this.context = context;
	}
	
	@Override
	public void onSpaceUpdated(NeiooSpace space){
		CacheManager.getInstance(context).saveLastSpace(space.getRaw());
	}
}
