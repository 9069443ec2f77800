// Stand-in for androidx.security-crypto's MasterKey: security-crypto is served only as an AAR whose keys live in the
// Android key store, which the host here does not have. It names the key that EncryptedSharedPreferences uses.
package androidx.security.crypto;

import android.content.Context;

public final class MasterKey {
    public enum KeyScheme { AES256_GCM }

    private MasterKey() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder setKeyScheme(KeyScheme keyScheme) {
            return this;
        }

        public MasterKey build() {
            return new MasterKey();
        }
    }
}
