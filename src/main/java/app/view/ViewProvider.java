package app.view;

import android.view.View;

import b7.m_2;

/**
 * Gives access to an Android View through one accessor.
 */
public interface ViewProvider {

    @m_2
    View getView();
}
