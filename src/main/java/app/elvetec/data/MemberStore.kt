package app.elvetec.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Kelola penyuntingan roster: tambah manual, edit, sembunyikan/hapus + pulihkan bawaan. */
class MemberStore(private val context: Context) {
    private val prefs =
        context.getSharedPreferences("members_edit", Context.MODE_PRIVATE)

    /** Key unik member. Prefer IDN user, lalu Showroom (sr_), lalu TikTok (tt_). */
    fun key(m: Member): String =
        (m.idnUser.ifBlank { if (m.showroomKey.isNotBlank()) "sr_${m.showroomKey}" else "tt_${m.tiktokUser}" }).lowercase()

    /**
     * SharedPreferences forbids modifying the returned set, so it is copied before callers change
     * it.
     */
    fun hidden(): Set<String> =
        prefs.getStringSet("hidden", emptySet())?.toSet() ?: emptySet()

    /** Stempel revisi roster — berubah kalau member ditambah/diedit/dihapus. */
    fun rev(): Long = prefs.getLong("rev", 0L)

    /**
     * The revision is wall-clock millis, so two edits in the same millisecond leave rev unchanged.
     */
    private fun bump() {
        prefs.edit().putLong("rev", System.currentTimeMillis()).apply()
    }

    /**
     * Corrupt stored JSON yields an empty list rather than throwing; missing fields read as "" or
     * 0.
     */
    fun custom(): List<Member> = runCatching {
        val arr = JSONArray(prefs.getString("custom", "[]") ?: "[]")
        List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            Member(
                o.optString("name"),
                o.optString("fullName"),
                o.optString("showroomKey"),
                o.optLong("showroomId"),
                o.optString("idnUser"),
                o.optString("idnUuid"),
                o.optString("tiktokUser"),
            )
        }
    }.getOrElse { emptyList() }

    private fun save(list: List<Member>) {
        val arr = JSONArray()
        list.forEach { m ->
            arr.put(JSONObject().apply {
                put("name", m.name); put("fullName", m.fullName); put("showroomKey", m.showroomKey)
                put("showroomId", m.showroomId)
                put("idnUser", m.idnUser); put("idnUuid", m.idnUuid)
                put("tiktokUser", m.tiktokUser)
            })
        }
        prefs.edit().putString("custom", arr.toString()).apply()
        bump()
    }

    /** Tambah/timpa member custom dengan key yang sama. Return key-nya. */
    fun add(m: Member): String {
        // Writing the fallback into idnUser keeps key() stable. A member with no IDN, Showroom or
        // TikTok id is stored under key "tt_".
        val mm = when {
            m.idnUser.isNotBlank() -> m
            m.showroomKey.isNotBlank() -> m.copy(idnUser = "sr_${m.showroomKey}")
            m.tiktokUser.isNotBlank() -> m.copy(idnUser = "tt_${m.tiktokUser}")
            else -> m
        }
        val k = key(mm)
        val list = custom().filter { key(it) != k }.toMutableList()
        list.add(mm)
        save(list)
        // Re-adding a hidden member unhides it; hidden is rewritten only if the key was present.
        hidden().toMutableSet().let { if (it.remove(k)) prefs.edit().putStringSet("hidden", it).apply() }
        return k
    }

    /** Tambah/timpa banyak member sekaligus (import JSON). Aman jalankan berulang: key sama → timpa. */
    fun addAll(list: List<Member>): Int {
        // Unlike add(), members with no IDN, Showroom or TikTok id are dropped here.
        val valid = list.filter {
            it.idnUser.isNotBlank() || it.showroomKey.isNotBlank() || it.tiktokUser.isNotBlank()
        }
        val normalized = valid.map { m ->
            when {
                m.idnUser.isNotBlank() -> m
                m.showroomKey.isNotBlank() -> m.copy(idnUser = "sr_${m.showroomKey}")
                else -> m.copy(idnUser = "tt_${m.tiktokUser}")
            }
        }
        // Nothing is saved and rev is not bumped when no entry is usable.
        if (normalized.isEmpty()) return 0
        val keys = normalized.map { key(it) }.toSet()
        // Duplicate keys within one import are all stored; apply() later keeps only the first.
        save(custom().filter { key(it) !in keys } + normalized)
        // Member yang diimpor ulang dikeluarkan dari daftar sembunyi agar langsung tayang.
        prefs.edit().putStringSet("hidden", hidden() - keys).apply()
        // The count includes in-import duplicates.
        return normalized.size
    }

    /** Hapus semua member custom (buang impor lama). Bawaan & sembunyi tidak berubah. */
    fun clearCustom() {
        // Hidden keys stay hidden after clearing.
        prefs.edit().remove("custom").apply()
        bump()
    }

    /** Sembunyikan/hapus member: ilangin dari tayangan, masuk daftar pulihkan. */
    fun hide(m: Member) {
        val k = key(m)
        // kalau berasal dari custom, buang biar tidak numpuk
        save(custom().filter { key(it) != k })
        // Base members are hidden by key only; apply() filters them out.
        prefs.edit().putStringSet("hidden", hidden() + k).apply()
    }

    /** Pulihkan semua yang disembunyikan. */
    fun restoreAll() {
        prefs.edit().remove("hidden").apply()
        bump()
    }

    /** Terapkan suntingan ke roster bawaan: buang yang tersembunyi, tambah custom, buang key ganda, urut nama. */
    fun apply(base: List<Member>): List<Member> {
        val h = hidden()
        // Custom entries come first, so distinctBy keeps an edited member over the base one with the
        // same key.
        return (custom() + base.filter { key(it) !in h })
            .distinctBy { key(it) }
            .sortedBy { it.name.lowercase() }
    }
}
