package state

import android.os.Bundle

/** What B2bPgActivity observes: the pay API's answer, or the result to hand back to the merchant. */
sealed class PgState {
    data class ApiResponse(val response: PgApiResult) : PgState()
    data class Finished(val result: String?, val cancelled: Boolean?, val extras: Bundle?) : PgState()
}
