/*
 * Holds no members, and its private constructor prevents instantiation.
 */
package app.appset;

public final class AppSetIdUtils {

    private AppSetIdUtils(){}
}
