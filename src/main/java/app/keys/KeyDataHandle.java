package app.keys;

import app.markers.ImmutableType;

import com.google.crypto.tink.proto.k2_2;
import com.google.crypto.tink.t_2;
import com.google.crypto.tink.tinkkey.d_2;

@ImmutableType
public final class KeyDataHandle implements d_2 {

    private final boolean hasKeyMaterial;
    private final k2_2 keyData;
    private final t_2.b_2 outputPrefixType;

    public KeyDataHandle(k2_2 keyData, t_2.b_2 outputPrefixType) {

        // Worked out once here. A null keyData fails at this call with NullPointerException.
        this.hasKeyMaterial = isKeyMaterialType(keyData);
        this.keyData = keyData;
        this.outputPrefixType = outputPrefixType;
    }

    private static boolean isKeyMaterialType(k2_2 keyData) {

        // True only for UNKNOWN_KEYMATERIAL, SYMMETRIC and ASYMMETRIC_PRIVATE. Any other material
        // type yields false.
        return keyData.S1() == k2_2.c_2.UNKNOWN_KEYMATERIAL
                || keyData.S1() == k2_2.c_2.SYMMETRIC
                || keyData.S1() == k2_2.c_2.ASYMMETRIC_PRIVATE;
    }

    @Override
    public boolean a() {
        return hasKeyMaterial;
    }

    @Override
    public t_2 b() {

        // Always throws UnsupportedOperationException. Key contents are reachable only through
        // getKeyData().
        throw new UnsupportedOperationException();
    }

    public t_2.b_2 getOutputPrefixType() {
        return outputPrefixType;
    }

    public k2_2 getKeyData() {
        return keyData;
    }
}
