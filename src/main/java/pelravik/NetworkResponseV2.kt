package pelravik

data class NetworkResponseV2(
    val responseCode: Int,
    val responseBody: String,
    val isSuccess: Boolean
) {
    // Members are listed with isSuccess first, ahead of the constructor order.
    override fun toString(): String =
        "NetworkResponseV2(isSuccess=$isSuccess, responseCode=$responseCode, responseBody=$responseBody)"

    /**
     * Folds isSuccess first, then responseCode, then responseBody, each step multiplying by 31, so
     * a success with code 200 starts from 1*31+200.
     */
    override fun hashCode(): Int {
        var result = if (isSuccess) 1 else 0
        result = result * 31 + responseCode.hashCode()
        result = result * 31 + responseBody.hashCode()
        return result
    }
}
