/*
 * Adapts a per-member content-type function to the index-based form by reading items[index].
 */
package app.elvetec.ui

import app.elvetec.data.Member

class MembersScreenItemContentType(
    private val contentType: Function1<Member, Any?>,
    private val items: List<Member>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
