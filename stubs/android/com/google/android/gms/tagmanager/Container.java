// Stand-in for Google Tag Manager (com.google.android.gms.tagmanager), which no registry serves: a loaded container (its JSON and version).
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

public class Container {
    private final String containerId;
    private final JSONObject resource;

    Container(String containerId, JSONObject resource) {
        this.containerId = containerId;
        this.resource = resource;
    }

    public String getContainerId() {
        return containerId;
    }

    /**
     * The "version" of the container's resource, "" when it has none.
     */
    public String getVersion() {
        JSONObject res = resource.optJSONObject("resource");
        return res == null ? "" : res.optString("version");
    }
}
