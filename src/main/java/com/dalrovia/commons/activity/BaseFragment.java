package com.dalrovia.commons.activity;

import com.dalrovia.commons.extensions.ContextExtensionsKt;

/**
 * Every subclass gets handleFragment applied after the superclass's s1 runs.
 */
public abstract class BaseFragment extends androidx.fragment.app.m_2 {

    @Override
    public void s1() {

        super.s1();

        ContextExtensionsKt.handleFragment(this);
    }
}
