/*
 * Keeps Node entries in a doubly linked list from head to tail; find walks it comparing keys with
 * equals, and remove unlinks the match. Each result of iterator() is registered in a weak-keyed
 * listeners map. remove notifies every registered iterator before unlinking, so an iterator whose
 * cursor or end sits on the removed node can step past it. toString, equals and hashCode all walk
 * the entries through iterator().
 */
package app.collect;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class SafeIterableMap<K, V> implements Iterable<Map.Entry<K, V>> {

    public Node<K, V> head;
    public int size = 0;
    public Node<K, V> tail;
    public final WeakHashMap<ModificationListener<K, V>, Boolean> listeners = new WeakHashMap();

    public interface ModificationListener<K, V> {

        void onRemove(Node<K, V> node);
    }

    // Walks from the head and also reaches entries appended after it got to the last one
    public final class LiveIterator implements Iterator, ModificationListener<K, V> {

        public Node<K, V> current;
        public boolean beforeStart = true;

        @Override
        public final void onRemove(Node<K, V> node) {
            // If the node just returned is removed, step back to its predecessor; when there is
            // none, the next call starts over at head.
            Node<K, V> removed = current;
            if (node == removed) {
                beforeStart = (current = removed.prev) == null;
            }
        }

        public final boolean hasNext() {
            if (beforeStart) {
                return head != null;
            }
            return current != null && current.next != null;
        }

        public final Object next() {
            Node<K, V> node;
            if (beforeStart) {
                beforeStart = false;
                node = head;
            } else {
                node = (current != null) ? current.next : null;
            }
            current = node;
            return node;
        }
    }

    /**
     * Walks from cursor to end inclusive; subclasses choose the direction, with backward giving
     * the step toward end and forward the step back toward the start.
     */
    public static abstract class BaseIterator<K, V> implements Iterator, ModificationListener<K, V> {

        public Node<K, V> end;
        public Node<K, V> cursor;

        public abstract Node<K, V> backward(Node<K, V> node);

        public abstract Node<K, V> forward(Node<K, V> node);

        public BaseIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            this.end = expectedEnd;
            this.cursor = start;
        }

        public final boolean hasNext() {
            return this.cursor != null;
        }

        public final Object next() {
            Node<K, V> result=cursor;
            // Stopping once end is returned means nodes added beyond the end captured at creation
            // are never visited.
            cursor=(cursor==end || end==null) ?(null) :backward(cursor);
            return result;
        }

        @Override
        public final void onRemove(Node<K, V> node) {
            Node<K, V> node2 = null;
            // Removing the only node still to visit, which is both cursor and end, ends the walk.
            if (end==node && node==cursor) {
                end = null;
                cursor = null;
            }
            if (end == node) {
                // A removed end moves one step back toward the cursor, so the walk still finishes
                // on a linked node.
                end = forward(end); }
            if (cursor == node) {
                // A removed cursor moves on to its successor in walk order: walking A, B, C with
                // cursor on B, removing B makes C come next.
                if (cursor!=end && end!=null) {node2=backward(cursor);} cursor=node2;
            }
        }
    }

    /**
     * Walks from start toward head through prev links.
     */
    public static final class DescendingIterator<K, V> extends BaseIterator<K, V> {

        public DescendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        public final Node<K, V> backward(Node<K, V> node) {
            return node.prev;
        }

        public final Node<K, V> forward(Node<K, V> node) {
            return node.next;
        }
    }

    /**
     * Walks from start toward tail through next links; iterator() runs it from head to tail.
     */
    public static final class BackwardIterator<K, V> extends BaseIterator<K, V> {

        public BackwardIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        public final Node<K, V> backward(Node<K, V> node) {
            return node.next;
        }

        public final Node<K, V> forward(Node<K, V> node) {
            return node.prev;
        }
    }

    public static final class Node<K, V> implements Map.Entry<K, V> {

        public final K key;
        public Node<K, V> prev;
        public final V value;
        public Node<K, V> next;

        public Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        public final K getKey() {
            return this.key;
        }

        public final V getValue() {
            return this.value;
        }

        public final V setValue(V v) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        public final String toString() {
            return this.key + "=" + this.value;
        }

        public final boolean equals(Object obj) {
            boolean z = false;
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node)) {
                return false;
            }
            Node node = (Node) obj;
            if (this.key.equals(node.key) && this.value.equals(node.value)) {
                z = true;
            }
            return z;
        }

        /**
         * Uses the key-XOR-value formula of the Map.Entry contract, consistent with equals on both
         * fields.
         */
        public final int hashCode() {
            return this.key.hashCode() ^ this.value.hashCode();
        }
    }

    public Node<K, V> find(K k) {
        Node node = this.head;
        // Linear walk from head; the first node with an equal key wins, and null means no match.
        while (node != null && !node.key.equals(k)) {
            node = node.next;
        }
        return node;
    }

    public V remove(K k) {
        Node<K, V> find = find(k);
        if (find == null) {
            return null;
        }
        this.size--;
        // Listeners are told before unlinking, while the node's prev and next are still intact for
        // them to follow.
        if (!this.listeners.isEmpty()) {
            for (ModificationListener listener : this.listeners.keySet()) {
                listener.onRemove(find);
            }
        }
        if (find.prev != null) {
            find.prev.next = find.next;
        } else {
            this.head = find.next;
        }
        if (find.next != null) {
            find.next.prev = find.prev;
        } else {
            this.tail = find.prev;
        }
        // Clearing the links keeps the detached node from holding on to its former neighbours.
        find.next = null;
        find.prev = null;
        return find.value;
    }
    public final Iterator<Map.Entry<K, V>> iterator() {
        BackwardIterator riterator = new BackwardIterator(this.head, this.tail);
        // Held weakly, so registering does not keep an abandoned iterator alive.
        this.listeners.put(riterator, Boolean.valueOf(false));
        return riterator;
    }

    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Produces text such as [a=1, b=2].
        stringBuilder.append("[");
        Iterator it = iterator();
        while (it.hasNext()) {
            stringBuilder.append(((Map.Entry) it.next()).toString());
            if (it.hasNext()) {
                stringBuilder.append(", ");
            }
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap safeIterableMap = (SafeIterableMap) obj;
        boolean z = true;
        // Different sizes mean unequal at once; otherwise entries are compared pairwise in order,
        // so the same pairs in a different order are unequal.
        if (this.size != safeIterableMap.size) {
            return false;
        }
        Iterator it = iterator();
        Iterator it2 = safeIterableMap.iterator();
        while (it.hasNext() && it2.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Object next = it2.next();
            if ((entry == null && next != null) || (entry != null && !entry.equals(next))) {
                return false;
            }
        }
        if (it.hasNext() || it2.hasNext()) {
            z = false;
        }
        return z;
    }

    public final int hashCode() {
        int i = 0;
        Iterator it = iterator();
        while (it.hasNext()) {
            // A sum does not depend on order, unlike equals, and an empty map hashes to 0.
            i += ((Map.Entry) it.next()).hashCode();
        }
        return i;
    }
}
