// Stand-in for the webview plugin's error helper: hands errors to the Dart callback.
package A

object a_2 {
    fun n(error: X4.a_2, apiName: String, callback: (Result<Unit>) -> Unit) {
        callback(Result.failure(error))
    }

    fun r(code: String, message: String?, details: Any?, apiName: String, callback: (Result<Unit>) -> Unit) {
        n(X4.a_2(code, message, details), apiName, callback)
    }
}
