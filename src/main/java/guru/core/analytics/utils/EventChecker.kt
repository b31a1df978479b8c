/*
 * containsNonAlphaNumeric is true when any character lies outside ASCII letters, digits and
 * underscore.
 */
package guru.core.analytics.utils

object EventChecker {
    private val nonAlphaNumeric = Regex("[^a-zA-Z0-9_]")

    fun isAlphabet(ch: Char) = ch in 'a'..'z' || ch in 'A'..'Z'

    fun containsNonAlphaNumeric(name: String): Boolean {
        return nonAlphaNumeric.containsMatchIn(name)
    }
}
