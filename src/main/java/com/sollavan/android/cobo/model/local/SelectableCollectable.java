/*
 * Wraps a Collectable for selection lists: two wrappers are equal when their collectables share an
 * id, and they sort by the order in which they were selected, starting at -1 before any selection.
 */
package com.sollavan.android.cobo.model.local;

import com.sollavan.android.cobo.model.Collectable;

public class SelectableCollectable implements Comparable {
    public Collectable mCollectable;
    public int mSelectedOrder;

    public SelectableCollectable(Collectable collectable) {
        mCollectable = collectable;
        mSelectedOrder = -1;
    }

    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;
        if (object != null && object instanceof SelectableCollectable) {
            String otherId = ((SelectableCollectable) object).mCollectable.id;
            // Ids match when both are null or both are equal strings.
            sameSame = this.mCollectable.id == otherId
                    || (this.mCollectable.id != null && this.mCollectable.id.equals(otherId));
        }
        return sameSame;
    }

    @Override
    public int compareTo(Object another) {
        if (another != null && another instanceof SelectableCollectable) {
            // Subtraction gives ascending order, e.g. orders 2 and 5 give -3 so the first sorts
            // earlier; any other type compares as 0.
            return (this.mSelectedOrder - (((SelectableCollectable) another).mSelectedOrder));
        } else {
            return 0;
        }
    }
}
