/*
 * Contract for home list rows: an id plus a view type chosen from the four codes 0 to 3 kept in
 * HomeItemConstants.
 */
package com.valrenix.screens.main.adapter.home;

import org.jetbrains.annotations.NotNull;

public interface HomeItem {

    @NotNull
    HomeItem.HomeItemConstants CONSTANTS = HomeItem.HomeItemConstants.INSTANCE;
    /**
     * Each field copies the matching nested constant. Changing a value in HomeItemConstants
     * therefore changes it here too, while implementers can keep using the short names.
     */
    int TYPE_FIRST = HomeItem.HomeItemConstants.TYPE_FIRST;
    int TYPE_SECOND = HomeItem.HomeItemConstants.TYPE_SECOND;
    int TYPE_THIRD = HomeItem.HomeItemConstants.TYPE_THIRD;
    int TYPE_FOURTH = HomeItem.HomeItemConstants.TYPE_FOURTH;

    int getId();

    int type();


    public final static class HomeItemConstants {
        static final HomeItem.HomeItemConstants INSTANCE = new HomeItem.HomeItemConstants();
        public static final int TYPE_FIRST = 0;
        public static final int TYPE_SECOND = 1;
        public static final int TYPE_THIRD = 2;
        public static final int TYPE_FOURTH = 3;

        private HomeItemConstants() {
        }
    }
}
