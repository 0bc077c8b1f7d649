/*
 * Builds a map once, at class initialization, from the c() string of each a_2.d() entry to that
 * entry, and returns it through a().
 */
package io.github.pritatia.kjwt;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.F_2;
import kotlin.collections.l0_2;

import annotations.NotNull;

/**
 * The entries of a_2.d(), keyed by c().
 */
public final class z_2 {
    @NotNull
    private static final Map<String, i_2> a;

    public static final Map a() {
        return a;
    }

    static {
        Iterable algorithms = a_2.d();

        int capacity = kotlin.ranges.s_2.u(l0_2.j(F_2.b0(algorithms, 10)), 16);
        Map byKey = new LinkedHashMap(capacity);

        for (Object element : algorithms) {
            i_2 it = (i_2) element;
            // A repeated c() key overwrites the earlier entry but keeps its first position in the
            // LinkedHashMap.
            byKey.put(it.c(), element);
        }

        a = byKey;
    }
}
