package com.dalrovia.commons.activity;

import com.dalrovia.commons.extensions.ContextExtensionsKt;

/**
 * Every subclass gets handleFragment applied after the superclass's onStart runs.
 */
public abstract class BaseFragment extends androidx.fragment.app.DialogFragment {

    @Override
    public void onStart() {

        super.onStart();

        ContextExtensionsKt.handleFragment(this);
    }
}
