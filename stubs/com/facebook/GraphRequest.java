/* Stand-in for the Facebook SDK's GraphRequest (only the "me" request the app makes). There is no Graph service:
 * executeAndWait() answers from the one local identity that the stand-in LoginManager signs in, read from Java system
 * properties:
 *   facebook.id, facebook.email, facebook.name (first_name / last_name are its first word / the rest),
 *   facebook.gender, facebook.locale, facebook.timezone, facebook.age_min, facebook.age_max (-> age_range{min,max}),
 *   facebook.friends (comma-separated Facebook ids -> friends{data:[{id}]}).
 * Unset properties leave their field out. As with the Graph API,
 * a "fields" parameter limits the answer to the listed fields (id is always given). The callback runs on the calling
 * thread, before executeAndWait() returns. */
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    public GraphResponse executeAndWait() {
        GraphResponse response;
        String localId = System.getProperty("facebook.id", "").trim();
        if (accessToken == null) {
            response = new GraphResponse(null, new FacebookException("no access token: not signed in"));
        } else if (localId.isEmpty() || !localId.equals(accessToken.getUserId())) {
            response = new GraphResponse(null, new FacebookException("the access token is not the local Facebook identity's"));
        } else {
            try {
                response = new GraphResponse(profile(localId), null);
            } catch (JSONException | NumberFormatException e) {
                response = new GraphResponse(null, new FacebookException("local profile: " + e.getMessage()));
            }
        }
        if (callback != null) {
            callback.onCompleted(response.getJSONObject(), response);
        }
        return response;
    }

    private JSONObject profile(String id) throws JSONException {
        Set<String> wanted = null;
        String fields = parameters.getString("fields");
        if (fields != null && !fields.trim().isEmpty()) {
            wanted = new HashSet<String>();
            for (String field : fields.split(",")) {
                wanted.add(field.trim());
            }
        }

        JSONObject me = new JSONObject();
        me.put("id", id);
        String name = System.getProperty("facebook.name");
        if (name != null) {
            String trimmed = name.trim();
            int space = trimmed.indexOf(' ');
            put(me, wanted, "name", name);
            put(me, wanted, "first_name", space < 0 ? trimmed : trimmed.substring(0, space));
            put(me, wanted, "last_name", space < 0 ? "" : trimmed.substring(space + 1).trim());
        }
        put(me, wanted, "email", System.getProperty("facebook.email"));
        put(me, wanted, "gender", System.getProperty("facebook.gender"));
        put(me, wanted, "locale", System.getProperty("facebook.locale"));
        put(me, wanted, "timezone", System.getProperty("facebook.timezone"));

        String ageMin = System.getProperty("facebook.age_min");
        String ageMax = System.getProperty("facebook.age_max");
        if (ageMin != null || ageMax != null) {
            JSONObject ageRange = new JSONObject();
            if (ageMin != null) {
                ageRange.put("min", Integer.parseInt(ageMin.trim()));
            }
            if (ageMax != null) {
                ageRange.put("max", Integer.parseInt(ageMax.trim()));
            }
            put(me, wanted, "age_range", ageRange);
        }

        String friends = System.getProperty("facebook.friends");
        if (friends != null) {
            JSONArray data = new JSONArray();
            for (String friendId : friends.split(",")) {
                if (!friendId.trim().isEmpty()) {
                    data.put(new JSONObject().put("id", friendId.trim()));
                }
            }
            put(me, wanted, "friends", new JSONObject().put("data", data));
        }
        return me;
    }

    private static void put(JSONObject me, Set<String> wanted, String key, Object value) throws JSONException {
        if (value != null && (wanted == null || wanted.contains(key))) {
            me.put(key, value);
        }
    }
}
