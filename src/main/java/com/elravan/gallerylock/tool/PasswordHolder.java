package com.elravan.gallerylock.tool;

/**
 * Keeps the first entry of a new password until it is typed a second time.
 */
public class PasswordHolder {
    public static String password;
}
