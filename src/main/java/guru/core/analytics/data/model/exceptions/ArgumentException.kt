/*
 * Declares an empty class with no constructor parameters, fields or methods.
 */
package guru.core.analytics.data.model.exceptions

class ArgumentException() {
}
