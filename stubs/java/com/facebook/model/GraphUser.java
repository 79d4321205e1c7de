/*
 * Stand-in for the Facebook sign-in service's SDK (not the real SDK): a plain in-process
 * replacement with one signed-in user, so the app's sign-in and sharing run without the service.
 */
package com.facebook.model;

import java.util.Map;

/**
 * A user as the service describes it: named properties ("id", "first_name", "email", ...).
 */
public final class GraphUser {

    private final Map<String, Object> mProperties;

    /**
     * A class here; in the SDK GraphUser is an interface.
     */
    public GraphUser(Map<String, Object> properties) {
        mProperties = properties;
    }

    public String getId() {
        return (String) mProperties.get("id");
    }

    public String getFirstName() {
        return (String) mProperties.get("first_name");
    }

    public String getLastName() {
        return (String) mProperties.get("last_name");
    }

    public String getUsername() {
        return (String) mProperties.get("username");
    }

    public Object getProperty(String name) {
        return mProperties.get(name);
    }
}
