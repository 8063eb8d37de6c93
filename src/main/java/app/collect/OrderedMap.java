/*
 * Indexes SafeIterableMap's linked entries in a HashMap so that find is a hash lookup, while the
 * list keeps insertion order.
 */
package app.collect;

import java.util.HashMap;

public final class OrderedMap<K, V> extends SafeIterableMap<K, V> {

    public final HashMap<K, Node<K, V>> entries = new HashMap();

    /**
     * An existing key keeps its value, which is returned; null means a new tail node was added.
     */
    public final V putIfAbsent(K key, V value) {
        Node<K, V> entry = find(key);
        if (entry != null) {
            return entry.getValue();
        }
        Node<K, V> v = new Node(key, value);
        size++;
        if (tail == null) {
            head = v;
        } else {
            Node node = tail;
            node.next = v;
            v.prev = node;
        }
        tail = v;
        entries.put(key, v);
        return null;
    }

    public final Node<K, V> find(K k) {
        return (Node) entries.get(k);
    }

    public final V remove(K k) {
        V v = super.remove(k);
        // super.remove looks the node up through this class's find, so the index entry is cleared
        // only afterwards.
        entries.remove(k);
        return v;
    }
}
