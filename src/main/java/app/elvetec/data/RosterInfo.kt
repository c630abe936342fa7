/*
 * Carries a member count, a remote flag and an update timestamp as one value.
 */
package app.elvetec.data

data class RosterInfo(val count: Int, val remote: Boolean, val updatedAt: Long)
