package app.appset;

import com.google.android.gms.common.Feature;

/**
 * FEATURES lists APP_SET_ID_FEATURE, the one Feature declared here, at version 1.
 */
public final class AppSetIdConstants {

    /**
     * The app set ID feature.
     */
    public static final Feature APP_SET_ID_FEATURE = new Feature("app_set_id", 1L);

    /**
     * All app set ID features.
     */
    public static final Feature[] FEATURES = {APP_SET_ID_FEATURE};
}
