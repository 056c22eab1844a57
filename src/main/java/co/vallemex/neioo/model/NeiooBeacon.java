/*
 * Holds a beacon's attributes, filled by Gson from a JSON object whose keys match the field names,
 * such as "sn" for the serial number. Every attribute is a string except the tag, which keeps
 * whatever shape the JSON had until getTags normalizes it. toString writes the fields back out as
 * pretty-printed JSON.
 */
package co.vallemex.neioo.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

import java.util.List;

public class NeiooBeacon {
    private String accelerometer_sensitivity;
    private String advertising_feq;
    private String battery;
    private String created_at;
    private String energy_saving_mode;
    private String firmware_version;
    private String id;
    private String lat;
    private String light;
    private String light_sampling_interval;
    private String lng;
    private String major;
    private String minor;
    private String model;
    private String name;
    private String sn;
    private String space;
    /**
     * Declared as Object so Gson accepts either form: a JSON string arrives as a String, and a
     * JSON array arrives as a List.
     */
    private Object tag;
    private String temp;
    private String temp_sampling_interval;
    private String transmit_power;
    private String umm;
    private String updated_at;
    private String uuid;

    /**
     * Gson matches keys to field names exactly, ignores unknown keys and leaves absent ones null.
     */
    public static NeiooBeacon createFromJSON(JSONObject jsonData) {
        return new Gson().fromJson(String.valueOf(jsonData), NeiooBeacon.class);
    }

    public String getAccelerometerSensitivity() {
        return accelerometer_sensitivity;
    }

    public String getAdvertisingFeq() {
        return advertising_feq;
    }

    public String getBattery() {
        return battery;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public String getEnergySavingMode() {
        return energy_saving_mode;
    }

    public String getFirmwareVersion() {
        return firmware_version;
    }

    public String getId() {
        return id;
    }

    public String getLat() {
        return lat;
    }

    public String getLight() {
        return light;
    }

    public String getLightSamplingInterval() {
        return light_sampling_interval;
    }

    public String getLng() {
        return lng;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public String getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public String getSerialNumber() {
        return sn;
    }

    public String getSpace() {
        return space;
    }

    /**
     * A plain string becomes a one-element array and a JSON array becomes an array of its
     * elements. Any other value, including a missing tag, gives null.
     */
    public String[] getTags() {
        if (tag instanceof String[]) {
            return (String[]) tag;
        } else if (tag instanceof String) {
            return new String[] {(String) tag};
        } else if (tag instanceof List) {
            List<?> list = (List<?>) tag;
            String[] tags = new String[list.size()];
            for (int i = 0; i < tags.length; i++) {
                tags[i] = String.valueOf(list.get(i));
            }
            return tags;
        } else {
            return null;
        }
    }

    public String getTemp() {
        return temp;
    }

    public String getTempSamplingInterval() {
        return temp_sampling_interval;
    }

    public String getTransmit_power() {
        return transmit_power;
    }

    public String getUMM() {
        return umm;
    }

    public String getUUID() {
        return uuid;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    @Override
    public String toString() {
        // A new pretty-printing Gson is built on each call. The output uses the JSON key names
        // rather than the getter names. Null fields are left out because serializeNulls is not
        // enabled.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(this);
    }
}
