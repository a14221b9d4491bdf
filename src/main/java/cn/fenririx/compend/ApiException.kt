/*
 * Carries an integer status code along with the message passed up to Exception.
 */
package cn.fenririx.compend

class ApiException(
    val statusCode: Int,
    override val message: String,
) : Exception(message)
