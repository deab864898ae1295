/*
 * Holds an application's id, name, region config and service flags, built from a JSON object and
 * converted back to JSON or through an Android Parcel. The JSON constructor and toJSONObject use
 * the keys "_id", "name", "regionConfig" and "services". Parceling instead uses a Bundle with its
 * own key constants, storing the two JSON objects as strings and parsing them back on read.
 * hasServiceEnabled looks up a flag by one of the public service key names.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificareApplicationInfo implements Parcelable {

    private static String ID_KEY = "id";
    private static String NAME_KEY = "name";
    private static String REGION_CONFIG_KEY = "region_config";
    private static String SERVICES_KEY = "services";

    /**
     * Names of flags inside the services object, meant for hasServiceEnabled.
     */
    public static String SERVICE_KEY_OAUTH2 = "oauth2";
    public static String SERVICE_KEY_RICH_PUSH = "richPush";
    public static String SERVICE_KEY_LOCATION_SERVICES = "locationServices";
    public static String SERVICE_KEY_APNS = "apns";
    public static String SERVICE_KEY_GCM = "gcm";
    public static String SERVICE_KEY_WEBSOCKETS = "websockets";
    public static String SERVICE_KEY_PASSBOOK = "passbook";
    public static String SERVICE_KEY_IN_APP_PURCHASE = "inAppPurchase";

    private String id;
    private String name;
    private JSONObject regionConfig;
    private JSONObject services;

    public NotificareApplicationInfo(JSONObject applicationInfo) throws JSONException {
        // getString throws JSONException if "_id" is missing, so an id is required; optString
        // gives an empty string for a missing name, and optJSONObject gives null when the key is
        // absent or not an object.
        this.id = applicationInfo.getString("_id");
        this.name = applicationInfo.optString("name");
        this.regionConfig = applicationInfo.optJSONObject("regionConfig");
        this.services = applicationInfo.optJSONObject("services");
    }

    public NotificareApplicationInfo(Parcel in) {
        final Bundle data = in.readBundle(NotificareApplicationInfo.class.getClassLoader());
        this.id = data.getString(ID_KEY);
        this.name = data.getString(NAME_KEY);

        try {
            String regionConfigString = data.getString(REGION_CONFIG_KEY);
            // A string that fails to parse yields null rather than an exception, so a damaged
            // parcel still builds an object.
            this.regionConfig = regionConfigString != null ? new JSONObject(regionConfigString) : null;
        } catch (JSONException e) {
            this.regionConfig = null;
        }

        try {
            String servicesString = data.getString(SERVICES_KEY);
            this.services = servicesString != null ? new JSONObject(servicesString) : null;
        } catch (JSONException e) {
            this.services = null;
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public JSONObject getRegionConfig() {
        return regionConfig;
    }

    public JSONObject getServices() {
        return services;
    }

    public Boolean hasServiceEnabled(String serviceName) {
        // False when services is null, the flag is missing, or its value is not true or "true".
        return services != null && services.optBoolean(serviceName);
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject application = new JSONObject();
        application.put("_id", this.getId());
        application.put("name", this.getName());
        // org.json removes a key when put with null, so a missing region config or services is
        // left out of the result.
        application.put("regionConfig", this.getRegionConfig());
        application.put("services", this.getServices());
        return application;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keys and string encoding here must match the Parcel constructor, which reads them back
        // in the same form.
        final Bundle data = new Bundle();
        data.putString(ID_KEY, this.getId());
        data.putString(NAME_KEY, this.getName());
        data.putString(REGION_CONFIG_KEY, this.getRegionConfig() != null ? this.getRegionConfig().toString() : null);
        data.putString(SERVICES_KEY, this.getServices() != null ? this.getServices().toString() : null);
        dest.writeBundle(data);
    }

    /**
     * Android uses this to rebuild instances and arrays when reading from a Parcel.
     */
    public static Creator<NotificareApplicationInfo> CREATOR = new Creator<NotificareApplicationInfo>() {
        @Override
        public NotificareApplicationInfo createFromParcel(Parcel in) {
            return new NotificareApplicationInfo(in);
        }

        @Override
        public NotificareApplicationInfo[] newArray(int size) {
            return new NotificareApplicationInfo[size];
        }
    };

}
