/*
 * Plain stand-in for the SDK's internal async-task base, not the SDK: an AsyncTask with an Object
 * result, and the b_2 state provider that holds the last published state.
 */
package com.iab.omid.library.inmobi.walking.async;

import android.os.AsyncTask;

import org.json.JSONObject;

public abstract class b extends AsyncTask<Object, Void, Object> {

    public interface b_2 {
        JSONObject a();

        void a(JSONObject state);
    }
}
