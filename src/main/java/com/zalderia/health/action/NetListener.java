/*
 * Receives a server reply as a JSONObject from NetTools posts.
 */
package com.zalderia.health.action;

import org.json.JSONObject;

public interface NetListener {
    void onResponse(JSONObject response);
}
