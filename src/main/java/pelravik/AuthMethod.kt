/*
 * Sealed type with two credential variants, one holding an appId, one holding a primerToken;
 * exhaustive when-expressions cover both.
 */
package pelravik

sealed class AuthMethod {
    data class SdkChecksumAuth(val appId: String) : AuthMethod()
    data class PrimerTokenAuth(val primerToken: String)  : AuthMethod()
}
