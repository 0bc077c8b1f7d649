/*
 * Supplies an Android View; the return is marked nullable.
 */
package app.view;

import android.view.View;

import org.jetbrains.annotations.Nullable;

public interface ViewProvider {

    @Nullable
    View getView();
}
