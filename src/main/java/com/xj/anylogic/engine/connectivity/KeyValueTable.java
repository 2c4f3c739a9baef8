package com.xj.anylogic.engine.connectivity;

import com.xj.anylogic.engine.internal.support.Messages;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Caches the key and value columns of a database table or query.
 *
 * The interface of the KeyValueTable is similar to that of the java.util.Map interface.
 */
public final class KeyValueTable<K, V> extends DatabaseOperation {
    private static final long serialVersionUID = 2334475410314343522L;

    private final String tableName, keyColumn, valueColumn;
    /**
     * Null means not loaded yet. Accessors load it on demand, and after deserialization it is null
     * again.
     */
    private transient Map<K, V> cache = null;

    public KeyValueTable(String name, Database database, String tableName, String keyColumn, String valueColumn) {
        super(name, database, true);
        checkEngine();

        if (tableName == null || tableName.length() == 0)
            throw new IllegalArgumentException(String.format(Messages.keyValueNoTable, name));

        if (keyColumn == null || keyColumn.length() == 0)
            throw new IllegalArgumentException(String.format(Messages.keyValueNoKeyColumn, name));

        if (valueColumn == null || valueColumn.length() == 0)
            throw new IllegalArgumentException(String.format(Messages.keyValueNoValueColumn, name));

        this.tableName = tableName;
        this.keyColumn = keyColumn;
        this.valueColumn = valueColumn;
    }

    public final void execute() {
        checkNotDestroyed();
        // Rows go into a local map that is published only at the end, so readers never see a
        // partly filled cache. If reading fails, the previous cache stays in place.
        Map<K, V> map = new HashMap<>();
        Connection c = database.getConnection();
        try {
            java.sql.Statement s = c.createStatement();
            // Key and value columns are bracket-quoted, and the table name is used as given.
            java.sql.ResultSet rs =
                    s.executeQuery("SELECT [" + keyColumn + "], [" + valueColumn + "] FROM " + tableName);

            while (rs.next()) {
                // These casts are unchecked, so a type mismatch shows up only where the caller
                // uses the key or value.
                K k = (K) rs.getObject(1);
                V v = (V) rs.getObject(2);
                V previous = map.put(k, v);
                // For a repeated key the later row wins. It is reported only when the replaced
                // value was non-null.
                if (previous != null) {
                    System.err.println(String.format(Messages.keyValueDuplicateKey, String.valueOf(k),
                            String.valueOf(previous), String.valueOf(v)));
                }
            }

            rs.close();
            s.close();
        } catch (SQLException ex) {
            throw new RuntimeException(String.format(Messages.keyValueReadFailed, tableName), ex);
        }

        // Publishing under the same lock as the accessors makes the new map visible to them.
        synchronized (this) {
            cache = map;
        }
    }

    // always invoke in synchronized block
    private void ensureLoaded() {
        if (cache == null) {
            synchronized (this) {
                if (cache == null) {
                    // If loading throws, cache stays null and the next accessor retries.
                    execute();
                }
            }
        }
    }

    /**
     * Obtains an element with {@code key} from this table.
     * @param key The key of element.
     * @return Element with {@code key} or {@code null} if such element is not contained in this table.
     */
    public final synchronized V get(K key) {
        ensureLoaded();
        return cache.get(key);
    }

    /**
     * Obtains a set of all keys contained in this table.
     * @return Set of all keys.
     */
    public final synchronized Set<K> keySet() {
        ensureLoaded();
        // The view wraps the current map. A later execute installs a new map, so the view keeps
        // showing the old contents, and onDestroy empties it.
        return Collections.unmodifiableSet(cache.keySet());
    }

    /**
     * Returns true if {@code key} is contained in this table; false otherwise.
     * @param key Key to lookup.
     * @return Whether {@code key} is contained in this table.
     */
    public final synchronized boolean containsKey(Object key) {
        ensureLoaded();
        return cache.containsKey(key);
    }

    /**
     * Returns true if {@code value} is contained in this table; false otherwise.
     * @param value Value to lookup.
     * @return Whether {@code value} is contained in this table.
     */
    public final synchronized boolean containsValue(Object value) {
        ensureLoaded();
        return cache.containsValue(value);
    }

    /**
     * Retrieves whether this table is empty.
     * @return True if this table is empty; false otherwise.
     */
    public final synchronized boolean isEmpty() {
        ensureLoaded();
        return cache.isEmpty();
    }

    /**
     * Obtains the number of elements in this table.
     * @return Number of elements contained in this table.
     */
    public final synchronized int size() {
        ensureLoaded();
        return cache.size();
    }

    /**
     * Obtains an immutable collection of all values contained in this table.
     * @return Immutable collections of values.
     */
    public final synchronized Collection<V> values() {
        ensureLoaded();
        return Collections.unmodifiableCollection(cache.values());
    }

    @Override
    protected final String detail() {
        return "KeyValueTable";
    }

    @Override
    protected final void onDestroy() {
        // Clearing also empties any views previously handed out by keySet or values.
        if (cache != null) {
            cache.clear();
        }
        cache = null;
        super.onDestroy();
    }
}
