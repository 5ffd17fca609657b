/*
 * Plain stand-in for the SDK's internal JSON helper, not the SDK: h tells whether two states are
 * the same, by their JSON text.
 */
package com.iab.omid.library.inmobi.utils;

import org.json.JSONObject;

public final class c {

    public static boolean h(JSONObject first, JSONObject second) {
        return first == second || (first != null && second != null && first.toString().equals(second.toString()));
    }
}
