/*
 * Salt source that supplies UUID values.
 */
package app.salt;

import java.util.UUID;

public interface UuidSaltSource extends SaltSource<UUID> {
}
