package com.elravan.gallerylock.view.lock;

/**
 * Callbacks of {@link PasswordView}.
 */
public final class PasswordInputCallbacks {

    private PasswordInputCallbacks() {
    }

    public interface OnPasswordInputListener {
        /**
         * Called with the 4 digits once the last one is entered.
         */
        void onPasswordInput(String password);
    }
}
