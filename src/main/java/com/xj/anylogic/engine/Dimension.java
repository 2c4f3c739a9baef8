package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Messages;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class represents a dimension - a set of indexed slots assigned to a multi-dimensional array.
 * AnyLogic model contains a field for each dimension with the name of the field matching
 * the name of the represented dimension.
 *
 */
public final class Dimension implements Serializable {
private static final long serialVersionUID = -3034467768764646182L;

private static final String ARRAYS_CLASS_NAME = "HyperArrays";
/**
 * Matches a single index such as 7 or an inclusive range such as 3-5, with optional spaces around
 * the dash; text between matches is ignored, so "1, 3-5" gives {1, 3, 4, 5}.
 */
private static Pattern INDEX_PATTERN = Pattern.compile("(\\d+)(?:\\s*\\-\\s*(\\d+))?");

/**
 * The indexes of the dimension.
 */
public final transient int[] indexes;
/**
 * The cached derived information for quick access, see {@link #getIndexPosition(int)}.
 */
private final transient int[] positions;
/**
 * The package of the model and the dimension name.
 */
private final String packageName, name;
private final transient /* Nullable(null) */ Dimension superDimension;
private final transient /* Nullable(null) */ String[] indexNames;

/**
 * Falls back to the default on null, as for a match without an upper end, or on text
 * Integer.parseInt rejects, such as digits beyond the int range.
 */
private static int parseIntOrDefault(String s, int defaultValue) {
    if (s != null)
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return defaultValue;
        }
    return defaultValue;
}

private static int[] parseIndexes(final String definition) {
    final String s = definition.trim();
    if (s.length() == 0)
        return new int[0];
    // Two passes over the same matches: the first counts indexes to size the array, the second
    // fills it. Both skip a match whose start cannot be parsed, so the counts agree.
    int n = 0;
    Matcher m = INDEX_PATTERN.matcher(s);
    while (m.find()) {
        final int ind0 = parseIntOrDefault(m.group(1), -1);
        if (ind0 < 0)
            continue;
        n += parseIntOrDefault(m.group(2), ind0) - ind0 + 1; // +1 to include both border values
    }

    int[] indexes = new int[n];
    int count = 0;
    m.reset();
    while (m.find())
        if ((n = parseIntOrDefault(m.group(1), -1)) >= 0) { // start of interval
            int k = parseIntOrDefault(m.group(2), n);
            for (; n <= k; n++)
                indexes[count++] = n;
        }
    return indexes;
}

private Dimension(String packageName, String name, int[] indexes, /* Nullable(null) */ String[] indexNames, /* Nullable(null) */ Dimension superDimension) {
    this.packageName = packageName;
    this.name = name;

    this.indexes = indexes;
    this.indexNames = indexNames;
    this.superDimension = superDimension;

    if (indexes == null || indexes.length == 0)
        throw new RuntimeException(String.format(Messages.emptyDimension, name));

    for (int i = 0; i < indexes.length; i++)
        for (int j = i + 1; j < indexes.length; j++)
            if (indexes[j] == indexes[i])
                throw new RuntimeException(String.format(Messages.duplicateIndex, name, indexes[i]));

    int maxIndex = Integer.MIN_VALUE;
    for (int i : indexes) {
        if (i < 0)
            throw new RuntimeException(String.format(Messages.negativeIndex, name, i));
        else if (i > maxIndex)
            maxIndex = i;
    }
    // positions maps an index to its slot, -1 for gaps: indexes {2, 5} give {-1, -1, 0, -1, -1,
    // 1}. Its size follows the largest index, not the count.
    positions = new int[maxIndex + 1];
    Arrays.fill(positions, -1);
    int position = 0;
    for (int i : indexes)
        positions[i] = position++;
}

public Dimension(String packageName, String name, int... indexes) {
    this(packageName, name, indexes, null, null);
}

public Dimension(String packageName, String name, String indexes) {
    this(packageName, name, parseIndexes(indexes));
}

@Deprecated
public Dimension(String name, int... indexes) {
    this(callerPackageName(), name, indexes, null, null);
}

/**
 * Creates a dimension with the specified index names.
 *
 * @param indexes    the numbers assigned to the elements
 * @param indexNames the name of each index to be used in the user interface, must match the indexes array
 */
public Dimension(String packageName, String name, int[] indexes, String[] indexNames) {
    this(packageName, name, indexes, indexNames, null);
}

public Dimension(String name, int[] indexes, String[] indexNames) {
    this(callerPackageName(), name, indexes, indexNames, null);
}

/**
 * Creates a derived dimension.
 *
 * @param packageName    the package name of the model
 * @param name           dimension name, such as {@code "staff"}
 * @param superDimension the super-dimension containing the indexes
 * @param indexes        the super-indexes, a subset of those defined in the super-dimension
 */
public Dimension(String packageName, String name, Dimension superDimension, int... indexes) {
    this(packageName, name, indexes, null, superDimension);
    // Every index must exist in the super-dimension, checked through its positions table.
    if (superDimension == null)
        return;
    for (int i : indexes)
        if (i >= superDimension.positions.length || superDimension.positions[i] < 0)
            throw new RuntimeException(String.format(Messages.indexNotInSuperDimension, name, i));
}

public Dimension(String packageName, String name, Dimension superDimension, String indexes) {
    this(packageName, name, superDimension, parseIndexes(indexes));
}

public Dimension(String name, Dimension superDimension, int... indexes) {
    this(callerPackageName(), name, indexes, null, superDimension);
}

/**
 * Returns the name of the dimension.
 *
 * @return dimension name, such as {@code "staff"}
 */
public final String getName() {
    return name;
}

public final int size() {
    return indexes.length;
}

public final Dimension getSuperDimension() {
    return superDimension;
}

/**
 * Returns the position of the index in the dimension or {@code -1} if the index does not belong to the dimension.
 *
 * @param index the index
 * @return the position of the index
 */
public final int getIndexPosition(int index) {
    // -1 marks indexes that do not belong to the dimension, also those outside 0..largest index.
    return index >= 0 && index < positions.length ? positions[index] : -1;
}

/**
 * Returns the human-readable name of the index from the specified dimension, e.g. first shift, second shift, etc.
 * If the dimension has a super-dimension {@link #getSuperDimension()}, the name is taken from it.
 *
 * @param index the index
 * @return human-readable name of the index
 * @see #getSuperDimension()
 */
public final String getIndexName(int index) {
    // A derived dimension holds super-indexes, so its names are looked up in the super-dimension
    // by the same index.
    if (superDimension != null)
        return superDimension.getIndexName(index);
    if (indexNames == null)
        return Utilities.format(index);
    int pos = positions[index];
    return indexNames[pos];
}

public final String getIndexNameByPosition(int pos) {
    if (superDimension != null)
        return superDimension.getIndexName(indexes[pos]);
    if (indexNames == null)
        return Utilities.format(indexes[pos]);
    return indexNames[pos];
}

public final int getIndexByPosition(int pos) {
    return indexes[pos];
}

/**
 * Returns the package of the first stack frame whose class is named HyperArrays; the constructors
 * without a package name depend on being called from that class.
 */
private static String callerPackageName() {
    final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
    final String HYPER_ARRAYS = "." + ARRAYS_CLASS_NAME;
    for (final StackTraceElement element : trace) {
        final String className = element.getClassName();
        if (className.endsWith(HYPER_ARRAYS)) {
            return className.substring(0, className.length() - HYPER_ARRAYS.length());
        }
    }
    assert false : "Could not obtain package name for dimension. Dimension should be created from HyperArrays class.";
    // With assertions disabled, a caller outside HyperArrays gets null.
    return null;
}

private String getPackageName() {
    return packageName;
}

/**
 * On deserialization the instance is replaced by the one in the model's HyperArrays field of the
 * same name, so the transient indexes, positions and names come from it and all references share
 * one object.
 */
protected final Object readResolve() {
    final String dimensionsClassName = packageName + "." + ARRAYS_CLASS_NAME;
    final Class<?> dimensionsClass;
    try {
        dimensionsClass = Class.forName(dimensionsClassName);
    } catch (ClassNotFoundException e) {
        throw new RuntimeException(String.format(Messages.arraysClassNotFound, dimensionsClassName), e);
    }
    try {
        // the arrays class holds a public field for each dimension, named after it
        final Field instanceField = dimensionsClass.getField(name);
        // The field is read as static, so the argument passed is ignored.
        return (Dimension) instanceField.get(dimensionsClass);
    } catch (Exception e) {
        throw new RuntimeException(String.format(Messages.dimensionFieldNotFound, name, dimensionsClass.getName()), e);
    }
}
}
