/*
 * Copies a Collection into an array without trusting its `size` to match what the iterator yields.
 * Each copy allocates from `size`, grows by about half when the iterator yields more, and trims
 * when it yields fewer. `toObjectArray` returns a new Object array, or one shared empty array when
 * nothing is yielded. `toTypedArray` fills the caller's array when it is large enough and nulls
 * the slot after the last element. Otherwise it allocates an array with the same component type as
 * the caller's.
 */
package app.support

public fun Collection<*>.toObjectArray(): Array<Any?> {
    val size = this.size
    // A zero size, or an iterator that yields nothing despite a nonzero size, falls through to the
    // shared EMPTY_ARRAY.
    if (size != 0) {
        val iterator = this.iterator()
        if (iterator.hasNext()) {
            var array: Array<Any?> = arrayOfNulls(size)
            var i = 0
            while (true) {
                array[i] = iterator.next()
                if (++i >= array.size) {
                    if (!iterator.hasNext()) return array
                    // grow by about half, capped just below Int.MAX_VALUE
                    var newSize = i * 3 + 1 ushr 1
                    // The unsigned shift keeps the result positive even when i*3+1 wraps past
                    // Int.MAX_VALUE; for example, i=4 gives 13 ushr 1 = 6. Only near the cap does
                    // newSize fail to exceed i. It is then pinned to 2147483645, or an
                    // OutOfMemoryError is thrown if i is already there.
                    if (newSize <= i) {
                        if (i >= 2147483645) throw OutOfMemoryError()
                        newSize = 2147483645
                    }
                    array = array.copyOf(newSize)
                } else {
                    // The iterator ran out before the array filled, so the result is trimmed to
                    // exactly i elements.
                    if (!iterator.hasNext()) {
                        return array.copyOf(i)
                    }
                }
            }
        }
    }

    return EMPTY_ARRAY
}

/**
 * One zero-length array is shared by every empty result of toObjectArray.
 */
private val EMPTY_ARRAY: Array<Any?> = arrayOfNulls<Any?>(0)

public fun Collection<*>.toTypedArray(typedArray: Array<Any?>): Array<Any?> {
    val size = this.size
    if (size == 0) {
        // Empty collection: when the caller's array has room, its first slot is nulled as the end
        // marker, and the array itself is returned.
        if (typedArray.size > 0) typedArray[0] = null
        return typedArray
    }

    val iterator = this.iterator()
    if (!iterator.hasNext()) {
        if (typedArray.size > 0) typedArray[0] = null
        return typedArray
    }
    // The caller's array is reused when it fits `size`. The reflective allocation keeps its
    // runtime component type, so a String[] destination yields a String[] result.
    var array: Array<Any?> = if (size <= typedArray.size) {
        typedArray
    } else {
        java.lang.reflect.Array.newInstance(typedArray.javaClass.componentType, size) as Array<Any?> // array of the same type as destination
    }
    var i = 0
    while (true) {
        array[i] = iterator.next()
        if (++i >= array.size) {
            if (!iterator.hasNext()) return array
            var newSize = i * 3 + 1 ushr 1
            if (newSize <= i) {
                if (i >= 2147483645) throw OutOfMemoryError()
                newSize = 2147483645
            }
            // After growing, `array` is no longer the caller's array, so a later shortfall trims
            // with copyOf instead of writing a null terminator.
            array = array.copyOf(newSize)
            continue
        } else {
            if (!iterator.hasNext()) {
                if (array === typedArray) {
                    // Only the slot after the last element is nulled and the rest are left as they
                    // were; for example, a 5-slot array given 3 elements gets slot 3 nulled and
                    // slot 4 untouched.
                    array[i] = null
                    return array
                } else {
                    return array.copyOf(i)
                }
            }
        }
    }
}
