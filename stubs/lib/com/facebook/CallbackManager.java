// Stand-in for Facebook's callback manager: the stand-in login answers without an activity result, so none is ever its.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /**
     * Returns whether the result belonged to a Facebook request.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
