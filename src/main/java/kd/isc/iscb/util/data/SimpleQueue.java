/*
 * Thread-safe first-in first-out queue over a LinkedList; every method synchronizes on the queue
 * instance, so enqueue, dequeue and size checks from different threads do not interleave.
 */
package kd.isc.iscb.util.data;

import java.util.LinkedList;
import java.util.List;

public class SimpleQueue<O> {
    
    private LinkedList<O> queue;
    
    /**
     * The given list is copied into a new LinkedList, so its first element is the first dequeued.
     */
    public SimpleQueue(List<O> actors) {
        queue = new LinkedList<O>(actors);
    }
    
    public SimpleQueue() {
        queue = new LinkedList<O>();
    }
    
    public synchronized void enqueue(O o) {
        queue.addLast(o);
    }
    
    /**
     * Returns null on an empty queue rather than throwing; since null can be enqueued, a stored
     * null also comes back as null.
     */
    public synchronized O dequeue() {
        if (queue.isEmpty()) {
            return null;
        } else {
            return queue.removeFirst();
        }
    }
    
    public synchronized int size() {
        return queue.size();
    }
    
    public synchronized boolean isEmpty() {
        return queue.isEmpty();
    }
    
}
