/*
 * Receives the non-empty password entered when PasswordChangeDialog's Done button closes it.
 */
package com.melviza.common.passwordchange;

public interface PasswordChangeDialogOwner {
    void passwordChangeDialogDismissed(String newPassword);
}
