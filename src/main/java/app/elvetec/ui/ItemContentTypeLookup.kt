/*
 * Gives the content type of the item at an index; an index outside the list throws.
 */
package app.elvetec.ui

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
