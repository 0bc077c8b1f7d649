package app.appset;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AppSetIdInfo {

    private final int scope;

    @NonNull
    private final String id;

    /**
     * The scope is stored unchecked, so values other than SCOPE_APP (1) and SCOPE_DEVELOPER (2)
     * pass through.
     */
    public AppSetIdInfo(@NonNull String id, int scope) {
        this.id = id;
        this.scope = scope;
    }

    /**
     * Returns the app set ID.
     */
    @NonNull
    public String getId() {
        return id;
    }

    /**
     * Returns the scope of the ID.
     */
    public int getScope() {
        return scope;
    }

    /**
     * Annotation for the scope of the app set ID.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ScopeDef {}

    public static final int SCOPE_APP = 1;

    public static final int SCOPE_DEVELOPER = 2;
}
