/*
 * Carries the list of missing fields; message and cause go straight to f_2.
 */
package errors

import E7.f_2

class MissingFieldsError(
    val missingFields: List<*>,
    message: String?,
    cause: MissingFieldsError?
) : f_2(message, cause)
