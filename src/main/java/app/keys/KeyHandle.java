package app.keys;

import com.google.crypto.tink.internal.g_2;
import com.google.crypto.tink.proto.m2_2;
import com.google.crypto.tink.tinkkey.d_2;

public final class KeyHandle extends com.google.crypto.tink.tinkkey.b_2 {

    /**
     * The status is passed through g_2.a before it reaches the base constructor.
     */
    public KeyHandle(d_2 key, m2_2 status, int keyId) {
        super(key, g_2.a(status), keyId);
    }
}
