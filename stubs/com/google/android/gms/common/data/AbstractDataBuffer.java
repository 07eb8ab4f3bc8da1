// Stand-in for Play services' AbstractDataBuffer (play-services-base, Google Maven only, an AAR).
// Called members only: a list of what the Play Games stand-in held when the buffer was loaded.
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AbstractDataBuffer<T> implements Iterable<T> {
    private final List<T> items;

    public AbstractDataBuffer(List<T> items) {
        this.items = new ArrayList<T>(items);
    }

    public int getCount() {
        return items.size();
    }

    public T get(int position) {
        return items.get(position);
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    public void release() {
        items.clear();
    }

    public void close() {
        release();
    }
}
