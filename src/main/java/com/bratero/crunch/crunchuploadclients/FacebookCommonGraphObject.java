/*
 * Serializable value holding a Facebook Graph id, picture URL, display name and optional address.
 * Two helpers build it from Graph JSON: the place helper also reads the street, and the friends
 * helper leaves the address null. Equality and hashing use only the id, so two objects with the
 * same id count as one in sets and list lookups.
 */
package com.bratero.crunch.crunchuploadclients;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookCommonGraphObject implements Serializable {
    public final String Id;
    public final String IconUrl;
    public final String LocationName;
    public final String Address;

    public FacebookCommonGraphObject(String id, String iconUrl, String locationName, String address) {
        Id = id;
        IconUrl = iconUrl;
        LocationName = locationName;
        Address = address;
    }

    @Override
    public boolean equals(Object o) {
        // Comparison and hashCode rely on Id being non-null. The parsers read it with getString,
        // which throws JSONException when the key is missing.
        return o instanceof FacebookCommonGraphObject
                && ((FacebookCommonGraphObject) o).Id.equals(Id);
    }

    @Override
    public int hashCode() {
        return Id.hashCode();
    }

    public static class LocationParseHellper {
        private static final String IMAGE_ICON = "https://graph.facebook.com/%s/picture?type=normal";

        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String LOCATION = "location";
        public static final String STREET = "street";
        public static final String ZIP = "zip";

        /**
         * A missing name becomes an empty string through optString. Without a location object the
         * address stays null, while a location that lacks a street gives an empty string.
         */
        public static FacebookCommonGraphObject from(JSONObject object) throws JSONException {
            String name = object.optString(NAME);
            String id = object.getString(ID);
            JSONObject location = object.optJSONObject(LOCATION);

            String street = null;
            if (location != null) {
                street = location.optString(STREET);
            }

            return new FacebookCommonGraphObject(id, makeIconFromUrl(id), name, street);
        }

        /**
         * The id is substituted into the URL template, so id 42 yields the normal-size picture URL
         * for Graph object 42.
         */
        public static String makeIconFromUrl(String id) {
            return String.format(IMAGE_ICON, id);
        }
    }

    public static class FriendsParseHellpe {
        private static final String IMAGE_ICON = "https://graph.facebook.com/%s/picture?type=square";

        public static final String ID = "id";
        public static final String NAME = "name";

        public static FacebookCommonGraphObject from(JSONObject object) throws JSONException {
            String name = object.optString(NAME);
            String id = object.getString(ID);

            return new FacebookCommonGraphObject(id, makeIconFromUrl(id), name, null);
        }

        public static String makeIconFromUrl(String id) {
            return String.format(IMAGE_ICON, id);
        }
    }
}
