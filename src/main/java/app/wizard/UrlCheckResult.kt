/*
 * Holds the outcome of checking a URL in one of three forms. The first is a completed response
 * with message, code and success flag. The second is an exception raised while checking a given
 * URL. The third is an error message with no URL, wrapped as an IllegalStateException. Private
 * setters fix the values after construction.
 */
package app.wizard

class UrlCheckResult {
    val checkedUrl: String?

    // request resulted in an exception
    var error: Exception? = null
        private set
    var responseMsg: String? = null
        private set
    var responseCode = 0
        private set
    var isSuccess = false
        private set

    // request completed with a response
    constructor(checkedUrl: String, responseMsg: String, responseCode: Int, isSuccess: Boolean) {
        this.checkedUrl = checkedUrl
        this.responseMsg = responseMsg
        this.responseCode = responseCode
        this.isSuccess = isSuccess
    }

    constructor(checkedUrl: String, e: Exception) {
        this.checkedUrl = checkedUrl
        this.error = e
    }

    /**
     * checkedUrl is null here, and in both exception forms responseCode stays 0 and isSuccess
     * stays false.
     */
    constructor(errMsg: String) {
        checkedUrl = null
        error = IllegalStateException(errMsg)
    }
}
