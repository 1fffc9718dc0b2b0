package pelravik

/** Gets the answer of NetworkService.sendAsync: the body on success, else the body or message and the code. */
interface ResponseListener {
    fun onSuccess(response: String?)

    /**
     * errorCode is -1 when no HTTP answer arrived or the request was missing.
     */
    fun onError(response: String?, errorCode: Int)
}
