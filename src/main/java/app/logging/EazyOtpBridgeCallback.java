/*
 * Callbacks for an OTP page: one reports the chosen text box, submit and optional resend scripts,
 * and two report submit and resend outcomes as error strings.
 */
package app.logging;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gets the OTP page's calls from EazyOTPBridgeHandler.
 */
public interface EazyOtpBridgeCallback {
    void onOtpFieldsSelected(@NotNull String selectedTextBoxJs, @NotNull String selectedSubmitJs, @Nullable String selectedResendJs);

    void onOtpSubmitted(@NotNull String error);

    void onOtpResend(@NotNull String error);
}
