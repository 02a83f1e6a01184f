package com.solbeza.ui

// Default content type for lazy list items: none.
internal object ModelsItemsDefaultContentType : (Any?) -> Void? {
    /**
     * Returns null for every item, so all items share one type.
     */
    override fun invoke(item: Any?): Void? = null
}
