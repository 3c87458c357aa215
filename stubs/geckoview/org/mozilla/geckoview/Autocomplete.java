/*
 * Stand-in for GeckoView's Autocomplete (the engine is served by no registry here): login entries,
 * the save option the engine offers, and the storage delegate the runtime hands logins to.
 */
package org.mozilla.geckoview;

public class Autocomplete {

    public static class LoginEntry {
        public final String guid, origin, formActionOrigin, httpRealm, username, password;

        LoginEntry(Builder b) {
            guid = b.guid; origin = b.origin; formActionOrigin = b.formActionOrigin;
            httpRealm = b.httpRealm; username = b.username; password = b.password;
        }

        public static class Builder {
            String guid, origin, formActionOrigin, httpRealm, username, password;

            public Builder guid(String v) { guid = v; return this; }
            public Builder origin(String v) { origin = v; return this; }
            public Builder formActionOrigin(String v) { formActionOrigin = v; return this; }
            public Builder httpRealm(String v) { httpRealm = v; return this; }
            public Builder username(String v) { username = v; return this; }
            public Builder password(String v) { password = v; return this; }
            public LoginEntry build() { return new LoginEntry(this); }
        }
    }

    public abstract static class Option<T> {
        public final T value;

        /**
         * Unlike GeckoView's Option, which also carries a hint field of flags, this one holds only
         * the value.
         */
        Option(T value) { this.value = value; }
    }

    public static class LoginSaveOption extends Option<LoginEntry> {
        public LoginSaveOption(LoginEntry value) { super(value); }
    }

    public interface StorageDelegate {
        default GeckoResult<LoginEntry[]> onLoginFetch(String domain) { return null; }
        default void onLoginSave(LoginEntry login) {}
        default void onLoginUsed(LoginEntry login, int usedFields) {}
    }
}
