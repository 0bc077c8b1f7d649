/*
 * Wraps a Tink KeyData proto and its output prefix type as a TinkKey, and decides once, in the
 * constructor, whether the key holds secret material. getKeyTemplate is not supported and always
 * throws.
 */
package app.keys;

import com.google.errorprone.annotations.Immutable;

import com.google.crypto.tink.proto.KeyData;
import com.google.crypto.tink.KeyTemplate;
import com.google.crypto.tink.tinkkey.TinkKey;

@Immutable
public final class KeyDataHandle implements TinkKey {

    private final boolean hasKeyMaterial;
    private final KeyData keyData;
    private final KeyTemplate.OutputPrefixType outputPrefixType;

    public KeyDataHandle(KeyData keyData, KeyTemplate.OutputPrefixType outputPrefixType) {

        this.hasKeyMaterial = isKeyMaterialType(keyData);
        this.keyData = keyData;
        this.outputPrefixType = outputPrefixType;
    }

    /**
     * Unknown, symmetric and asymmetric-private material count as secret; any other type, such as
     * ASYMMETRIC_PUBLIC, yields false. A null keyData fails here with a NullPointerException.
     */
    private static boolean isKeyMaterialType(KeyData keyData) {

        return keyData.getKeyMaterialType() == KeyData.KeyMaterialType.UNKNOWN_KEYMATERIAL
                || keyData.getKeyMaterialType() == KeyData.KeyMaterialType.SYMMETRIC
                || keyData.getKeyMaterialType() == KeyData.KeyMaterialType.ASYMMETRIC_PRIVATE;
    }

    @Override
    public boolean hasSecret() {
        return hasKeyMaterial;
    }

    @Override
    public KeyTemplate getKeyTemplate() {

        throw new UnsupportedOperationException();
    }

    public KeyTemplate.OutputPrefixType getOutputPrefixType() {
        return outputPrefixType;
    }

    public KeyData getKeyData() {
        return keyData;
    }
}
