// Stand-in for the Adjust SDK (com.adjust.sdk.*): no ad click is ever attributed here.
package com.adjust.sdk;

public class Adjust {
    /** The attribution of this install; null while Adjust has none, which here is always. */
    public static AdjustAttribution getAttribution() {
        return null;
    }
}
