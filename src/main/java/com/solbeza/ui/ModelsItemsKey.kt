package com.solbeza.ui

// Maps a lazy list index to the key of the item at that index.
internal class ModelsItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException; items must match the list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
