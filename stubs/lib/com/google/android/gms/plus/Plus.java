// Stand-in for Google+ sign-in: the current person is the client's signed-in account.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    private Plus() {
    }

    public static final class PeopleApi {
        private PeopleApi() {
        }

        /** Null when the client is not connected. */
        public static Person getCurrentPerson(GoogleApiClient client) {
            String id = client.getPersonId();
            return id == null ? null : new Person(id);
        }
    }

    public static final class AccountApi {
        private AccountApi() {
        }

        /** Forgets the picked account, so the next connect asks for sign-in again. */
        public static void clearDefaultAccount(GoogleApiClient client) {
            GoogleApiClient.setTestAccount(null);
        }

        public static void revokeAccessAndDisconnect(GoogleApiClient client) {
            GoogleApiClient.setTestAccount(null);
            client.disconnect();
        }
    }
}
