/*
 * Persists the session token, legal-terms acceptance flag and installation id in one private
 * SharedPreferences file, each under its own key. Writes go through apply(), so they are queued
 * asynchronously and return before reaching disk.
 */
package cn.fenririx.compend

import android.content.Context
import android.content.SharedPreferences

class SessionStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("compend_android_session", Context.MODE_PRIVATE)

    /**
     * A stored empty or whitespace-only token is reported as null, the same as a missing one.
     */
    fun readToken(): String? =
        prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun writeToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    fun clearToken() {
        prefs.edit().remove(KEY_TOKEN).apply()
    }

    fun hasAcceptedLegalTerms(): Boolean =
        prefs.getBoolean(KEY_LEGAL_TERMS_ACCEPTED, false)

    fun writeLegalTermsAccepted(value: Boolean) {
        prefs.edit().putBoolean(KEY_LEGAL_TERMS_ACCEPTED, value).apply()
    }

    fun readInstallationId(): String? =
        prefs.getString(KEY_INSTALLATION_ID, null)?.takeIf { it.isNotBlank() }

    fun writeInstallationId(value: String) {
        prefs.edit().putString(KEY_INSTALLATION_ID, value).apply()
    }

    /**
     * Removes every key in this file, including the legal-terms flag and installation id, not just
     * the token.
     */
    fun clearAll() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_LEGAL_TERMS_ACCEPTED = "legal_terms_accepted"
        const val KEY_INSTALLATION_ID = "installation_id"
    }
}
