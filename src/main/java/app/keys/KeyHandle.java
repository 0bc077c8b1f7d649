package app.keys;

import com.google.crypto.tink.internal.KeyStatusTypeProtoConverter;
import com.google.crypto.tink.tinkkey.TinkKey;

public final class KeyHandle extends com.google.crypto.tink.tinkkey.KeyHandle {

    /**
     * The status is passed through KeyStatusTypeProtoConverter.fromProto before it reaches the base
     * constructor.
     */
    public KeyHandle(TinkKey key, com.google.crypto.tink.proto.KeyStatusType status, int keyId) {
        super(key, KeyStatusTypeProtoConverter.fromProto(status), keyId);
    }
}
