/*
 * Holds the app's custom permission string as a constant, nested so code can refer to it as
 * Manifest.permission.iab.
 */
package com.jalnetra.wearmessages;

import com.probelytics.runtime.ClassMetadata;

@ClassMetadata(clazz = -2459053275353750672L,container = -2459053275353750672L,user = true)
public final class Manifest {

    @ClassMetadata(clazz = -430421933398504355L,container = -2459053275353750672L,user = true)
    public static final class permission {

        public static final String iab = "com.jalnetra.wearmessages.permission.iab";
    }
}
