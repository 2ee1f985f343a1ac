// Stand-in for com.google.android.gms.common.data.AbstractDataBuffer (Google Play services
// client): a released-after-use list of results plus the status of the call that made it.
package com.google.android.gms.common.data;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractDataBuffer<T> implements Iterable<T>, Result {

    private final Status mStatus;
    private List<T> mItems;

    protected AbstractDataBuffer(Status status, List<T> items) {
        mStatus = status;
        mItems = items;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    public int getCount() {
        return mItems.size();
    }

    public T get(int position) {
        return mItems.get(position);
    }

    @Override
    public Iterator<T> iterator() {
        return mItems.iterator();
    }

    /**
     * Drops the items; the buffer is empty afterwards.
     */
    public void release() {
        mItems = Collections.emptyList();
    }
}
