package app.elvetec.ui

/** Satu akun sosial beserta isian link/username-nya. */
internal data class SocialInput(val platform: Social, val value: String = "")
