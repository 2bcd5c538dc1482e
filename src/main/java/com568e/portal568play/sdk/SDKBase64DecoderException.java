/*
 * Checked exception with an optional message; both constructors only pass through to Exception.
 */
package com568e.portal568play.sdk;

class SDKBase64DecoderException extends Exception {
    private static final long serialVersionUID = 1L;

    public SDKBase64DecoderException() {
        super();
    }

    public SDKBase64DecoderException(String s) {
        super(s);
    }
}
