/*
 * Robolectric tests for NotificareApplicationInfo covering three things: reading back-end JSON,
 * writing it back with toJSONObject, and round trips through an Android Parcel. They fix these
 * rules: _id is required, a missing name reads as empty, and a missing regionConfig stays null. A
 * service is enabled by true but not by false, by the number 1 or by its absence.
 */
package re.notifica.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificareApplicationInfoTest {

    /**
     * The services mix true, false and the number 1, so the tests can show that a non-boolean
     * value does not enable a service.
     */
    private static final String JSON = "{\"_id\":\"app1\",\"name\":\"Demo\",\"regionConfig\":{\"proximityUUID\":\"u1\"},"
            + "\"services\":{\"richPush\":true,\"gcm\":false,\"websockets\":1}}";

    @Test
    public void readsAndWritesBackEndJson() throws Exception {
        NotificareApplicationInfo info = new NotificareApplicationInfo(new JSONObject(JSON));
        assertEquals("app1", info.getId());
        assertEquals("Demo", info.getName());
        assertEquals("u1", info.getRegionConfig().getString("proximityUUID"));
        assertTrue(info.hasServiceEnabled(NotificareApplicationInfo.SERVICE_KEY_RICH_PUSH));

        // Round trip: the JSON from toJSONObject must rebuild an equal object, with nested parts
        // compared by their string form.
        NotificareApplicationInfo copy = new NotificareApplicationInfo(info.toJSONObject());
        assertEquals("app1", copy.getId());
        assertEquals("Demo", copy.getName());
        assertEquals(info.getRegionConfig().toString(), copy.getRegionConfig().toString());
        assertEquals(info.getServices().toString(), copy.getServices().toString());
    }

    @Test
    public void missingIdThrowsAndOnlyTrueServicesAreEnabled() throws Exception {
        // A JSON object without _id makes the constructor throw JSONException.
        assertThrows(JSONException.class, () -> new NotificareApplicationInfo(new JSONObject("{\"name\":\"Demo\"}")));

        NotificareApplicationInfo info = new NotificareApplicationInfo(new JSONObject(JSON));
        assertFalse(info.hasServiceEnabled(NotificareApplicationInfo.SERVICE_KEY_GCM));
        assertFalse(info.hasServiceEnabled(NotificareApplicationInfo.SERVICE_KEY_WEBSOCKETS));
        // APNS is absent from the services, and absence reads as disabled.
        assertFalse(info.hasServiceEnabled(NotificareApplicationInfo.SERVICE_KEY_APNS));

        NotificareApplicationInfo bare = new NotificareApplicationInfo(new JSONObject("{\"_id\":\"app2\"}"));
        // A missing name reads as an empty string, not null.
        assertEquals("", bare.getName());
        assertFalse(bare.hasServiceEnabled(NotificareApplicationInfo.SERVICE_KEY_RICH_PUSH));
    }

    @Test
    public void travelsThroughParcelWithNullsKept() throws Exception {
        NotificareApplicationInfo info = new NotificareApplicationInfo(
                new JSONObject("{\"_id\":\"app1\",\"name\":\"Demo\",\"services\":{\"gcm\":true}}"));
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it is rewound before reading.
        parcel.setDataPosition(0);

        NotificareApplicationInfo copy = NotificareApplicationInfo.CREATOR.createFromParcel(parcel);
        assertEquals("app1", copy.getId());
        assertEquals("Demo", copy.getName());
        // The source JSON had no regionConfig, and it is still null after the parcel round trip.
        assertNull(copy.getRegionConfig());
        assertTrue(copy.hasServiceEnabled(NotificareApplicationInfo.SERVICE_KEY_GCM));
        parcel.recycle();
    }
}
