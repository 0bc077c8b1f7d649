/*
 * Holds a credential user's name, binary id and display name.
 */
package credentials

import androidx.annotation.RestrictTo

/**
 * User entity of a public key credential.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
data class UserEntity(
    val name: String,
    val id: ByteArray,
    val displayName: String,
) {
    /**
     * Arrays print by identity by default, so contentToString shows the id bytes instead.
     */
    override fun toString(): String {
        return "PublicKeyCredentialUserEntity(name=$name, id=${id.contentToString()}, displayName=$displayName)"
    }
}
