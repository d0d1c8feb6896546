/*
 * Holds the app's custom permission name as a string constant.
 */
package com.draravan.cfpapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.draravan.smu_tx.permission.C2D_MESSAGE";
    }
}
