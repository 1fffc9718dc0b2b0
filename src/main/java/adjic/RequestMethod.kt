package adjic

/** A call to the wallet app's MerchantService: the method's name and its request. */
data class RequestMethod(val name: String, val request: String?)
