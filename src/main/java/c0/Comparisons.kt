/*
 * Orders two values by trying selector functions in turn; the first selector whose results differ
 * decides, and a null result sorts before any non-null one.
 */
package c0

fun compareNullable(v1: Comparable<Any?>?, v2: Comparable<Any?>?): Int {
    if (v1 === v2) return 0;
    if (v1 == null) return -1;
    if (v2 == null) return 1;

    return v1.compareTo(v2);
}

private fun <T> compareBySelectorsInOrder(t1: T, t2: T, functions: Array<out (T) -> Comparable<Any?>?>) : Int {
    for (f in functions) {
        val v = compareNullable(f(t1), f(t2))
        if (v != 0) {
            return v
        }
    }

    return 0
}

fun <T> compareBySelectors(t1: T, t2: T, vararg functions: (T) -> Comparable<Any?>?): Int {
    // With no selectors, require throws IllegalArgumentException.
    require(functions.count() > 0)
    return compareBySelectorsInOrder(t1, t2, functions)
}
