/*
 * Gives the key of the item at an index by applying the key function.
 */
package app.elvetec.ui

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
