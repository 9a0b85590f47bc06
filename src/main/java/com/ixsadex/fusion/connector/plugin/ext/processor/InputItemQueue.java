/*
 * Holds input items in a two-lane bounded blocking queue: getKey sends leaf nodes of Hierarchical
 * items to sub-queue 0 and every other object to sub-queue 1, and each insert method writes
 * straight into the chosen sub-queue. Removal, peeking, waiting and draining go through the
 * multi-queue as a whole, which picks among sub-queues by their priority values, so readers never
 * choose a lane themselves. Size, emptiness, remaining capacity and clear combine both lanes.
 */
package com.ixsadex.fusion.connector.plugin.ext.processor;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.InputItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.Hierarchical;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import lbmq.LinkedBlockingMultiQueue;

/**
 * The {@link InputItemQueue} class wraps a {@link LinkedBlockingMultiQueue} with two sub-queues, one for
 * {@link Hierarchical#isLeafNode()}s and one for the rest of the {@link InputItem}s.
 */
@SuppressWarnings({"WeakerAccess", "unchecked"})
public class InputItemQueue implements BlockingQueue<InputItem> {

    private final LinkedBlockingMultiQueue<Integer, InputItem> q = new LinkedBlockingMultiQueue<>();

    // Non-Hierarchical values, null included, fall to key 1, so only leaf nodes use key 0.
    public static int getKey(Object item) {
        if (item instanceof Hierarchical) {
            Hierarchical node = (Hierarchical) item;
            if (node.isLeafNode()) return 0;
        }
        return 1;
    }

    // Both sub-queues get the same capacity, so the queue as a whole can hold up to twice that;
    // sub-queue 0 has priority value 0 and sub-queue 1 priority value 1.
    public InputItemQueue(int capacity) {

        q.addSubQueue(0, 0, capacity);
        q.addSubQueue(1, 1, capacity);
    }

    @Override
    public boolean add(InputItem message) {

        return q.getSubQueue(getKey(message)).add(message);
    }

    @Override
    public boolean offer(InputItem message) {
        return q.getSubQueue(getKey(message)).offer(message);
    }

    @Override
    public InputItem remove() {
        return q.remove();
    }

    @Override
    public InputItem poll() {
        return q.poll();
    }

    @Override
    public InputItem element() {
        return q.element();
    }

    @Override
    public InputItem peek() {
        return q.peek();
    }

    @Override
    public void put(InputItem message) throws InterruptedException {
        q.getSubQueue(getKey(message)).put(message);
    }

    @Override
    public boolean offer(InputItem message, long timeout, TimeUnit unit) throws InterruptedException {
        return q.getSubQueue(getKey(message)).offer(message, timeout, unit);
    }

    @Override
    public InputItem take() throws InterruptedException {
        return q.take();
    }

    @Override
    public InputItem poll(long timeout, TimeUnit unit) throws InterruptedException {
        return q.poll(timeout, unit);
    }

    @Override
    public int remainingCapacity() {
        // Sums both lanes; with capacity 100, 30 leaves and 10 other items queued, this gives 70 +
        // 90 = 160.
        return q.getSubQueue(0).remainingCapacity() + q.getSubQueue(1).remainingCapacity();
    }


    @Override
    public boolean remove(Object o) {
        return q.getSubQueue(getKey(o)).remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        // An empty collection yields false, and otherwise the whole collection is checked against
        // the single sub-queue chosen by its first element's key.
        if (c.isEmpty()) return false;
        return q.getSubQueue(getKey(c.iterator().next())).containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends InputItem> c) {
        if (c.isEmpty()) return false;
        boolean changed = false;
        // The non-short-circuit |= makes every item get added even after one has already changed
        // the queue.
        for (InputItem item : c) changed |= q.getSubQueue(getKey(item)).add(item);
        return changed;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        if (c.isEmpty()) return false;
        // As with containsAll, the sub-queue is chosen from the first element alone, and retainAll
        // below does the same.
        return q.getSubQueue(getKey(c.iterator().next())).removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        if (c.isEmpty()) return false;
        return q.getSubQueue(getKey(c.iterator().next())).retainAll(c);
    }

    @Override
    public void clear() {
        q.getSubQueue(0).clear();
        q.getSubQueue(1).clear();
    }

    @Override
    public int size() {
        return q.totalSize();
    }

    @Override
    public boolean isEmpty() {
        return q.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return q.getSubQueue(getKey(o)).contains(o);
    }

    @Override
    public Iterator<InputItem> iterator() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public Object[] toArray() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public <T> T[] toArray(T[] a) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public int drainTo(Collection<? super InputItem> c) {
        // Draining is left to the multi-queue, which decides the order taken across the two lanes.
        return q.drainTo(c);
    }

    @Override
    public int drainTo(Collection<? super InputItem> c, int maxElements) {
        return q.drainTo(c, maxElements);
    }
}
