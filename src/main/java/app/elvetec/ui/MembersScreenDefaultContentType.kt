package app.elvetec.ui

// Default content type for list items: no distinct type.
object MembersScreenDefaultContentType : Function1<Any?, Any?> {
    /**
     * Every item maps to null, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
