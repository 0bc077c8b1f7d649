package app.salt;

import app.async.Supplier;

/**
 * Fetches or produces a salt instance of the parameterized type.
 *
 * @param <SALT> the type of the salt instance to return
 */
public interface SaltSource<SALT> extends Supplier<SALT> {
}
