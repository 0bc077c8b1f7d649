/*
 * Eight nested final classes implement v_2, each with a private constructor and one public static
 * final instance a. There is therefore exactly one object per variant, and variants can be
 * compared by identity. Inside v_2, the simple names e_2, f_2 and g_2 refer to these nested
 * classes, not to the top-level types of the same names in this package.
 */
package io.github.pritatia.kjwt;

import annotations.NotNull;

/**
 * Closed set of singleton variants.
 */
public interface v_2 extends s_2 {

    final class d_2 implements v_2 {
        @NotNull
        public static final v_2.d_2 a = new v_2.d_2();

        private d_2() {
        }
    }

    final class g_2 implements v_2 {
        @NotNull
        public static final v_2.g_2 a = new v_2.g_2();

        private g_2() {
        }
    }

    final class a_2 implements v_2 {
        @NotNull
        public static final v_2.a_2 a = new v_2.a_2();

        private a_2() {
        }
    }

    final class f_2 implements v_2 {
        @NotNull
        public static final v_2.f_2 a = new v_2.f_2();

        private f_2() {
        }
    }

    final class b_2 implements v_2 {
        @NotNull
        public static final v_2.b_2 a = new v_2.b_2();

        private b_2() {
        }
    }

    final class e_2 implements v_2 {
        @NotNull
        public static final v_2.e_2 a = new v_2.e_2();

        private e_2() {
        }
    }

    final class h_2 implements v_2 {
        @NotNull
        public static final v_2.h_2 a = new v_2.h_2();

        private h_2() {
        }
    }

    final class c_2 implements v_2 {
        @NotNull
        public static final v_2.c_2 a = new v_2.c_2();

        private c_2() {
        }
    }
}
