/*
 * Flips a member's record flag in the selection and reports the result through onChange.
 */
package app.elvetec.ui

import app.elvetec.data.Member
import app.elvetec.data.Selection
import app.elvetec.data.Tier

/**
 * The Boolean argument is ignored; toggleRecord on idnUser and tier decides the new value.
 */
private data class ToggleRecord(private val onChange: (Selection) -> Unit, private val sel: Selection, private val m: Member, private val tier: Tier) : (Boolean) -> Unit { override fun invoke(v: Boolean) { onChange(sel.toggleRecord(m.idnUser, tier)) } }

/**
 * Invokes the toggle at once, so this call fires onChange itself rather than returning a listener.
 */
internal fun memberSwitchChange(onChange: (Selection) -> Unit, sel: Selection, m: Member, tier: Tier) =
    ToggleRecord(onChange, sel, m, tier)(true)
