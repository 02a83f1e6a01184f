package com.solbeza.ui

// Maps a lazy list index to the content type of the item at that index.
internal class ModelsItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException; items must match the list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
