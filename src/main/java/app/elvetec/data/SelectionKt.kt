@file:JvmName("SelectionKt")

package app.elvetec.data

/**
 * This returns a new set. Example: {a,b}.toggle("b") -> {a}, and {a}.toggle("b") -> {a,b}.
 */
fun Set<String>.toggle(key: String): Set<String> = if (key in this) this - key else this + key
