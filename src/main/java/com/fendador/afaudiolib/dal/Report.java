/*
 * Holds one tracking event about a device, its app and a channel, and turns it into either a
 * string map or a JSONObject with the same keys. ReportType supplies the "tracking_event" value as
 * lower-case text. Both serializers write every field as text through string concatenation, and
 * add "extra" only when extraData is non-empty.
 */
package com.fendador.afaudiolib.dal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Report {
    /**
     * rawValue gives each event a fixed number from 0 to 3 in declaration order; toString gives
     * the lower-case name sent as "tracking_event".
     */
    public enum ReportType {
        START(0), END(1), PING(2), ADS(3);
        public final int rawValue;

        private ReportType(int val) {
            this.rawValue = val;
        }

        @Override public String toString() {
            String result;
            switch (this) {
                case START:
                    result = "start";
                    break;
                case END:
                    result = "end";
                    break;
                case ADS:
                    result = "ads";
                    break;
                // PING shares the default branch, so any constant not listed above would also
                // serialize as "ping".
                case PING:
                default:
                    result = "ping";
                    break;
            }

            return result;
        }
    }

    /**
     * bundleId and versionNumber are stored as appBundle and appVersion. apbSerial is kept but
     * neither serializer sends it, and extraData is not a parameter, so it must be assigned after
     * construction.
     */
    public Report(String apbSerial, String apbIp, int apbChannel, String lat, String lng, String uuid,
                  String deviceIp, String deviceMac, String deviceTimezone,
                  String device, String model, String system, String version,
                  String bundleId, String versionNumber, ReportType reportType) {
        this.apbSerial = apbSerial;
        this.apbIp = apbIp;
        this.apbChannel = apbChannel;
        this.lat = lat;
        this.lng = lng;
        this.uuid = uuid;
        this.deviceIp = deviceIp;
        this.deviceMac = deviceMac;
        this.deviceTimezone = deviceTimezone;
        this.device = device;
        this.model = model;
        this.system = system;
        this.version = version;
        this.appBundle = bundleId;
        this.appVersion = versionNumber;
        this.reportType = reportType;
    }

    public String apbSerial;
    public String apbIp;
    public int apbChannel;
    public String lat;
    public String lng;
    public String uuid;
    public String deviceIp;
    public String deviceMac;
    public String deviceTimezone;

    public String device;
    public String model;
    public String system;
    public String version;

    public String appBundle;
    public String appVersion;

    public ReportType reportType;

    public String extraData;

    /**
     * Appending "" turns null fields into the text "null" and apbChannel into decimal text, e.g. 7
     * gives "7". reportType must be non-null, since its toString is called directly.
     */
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("ip", apbIp + "");
        params.put("channel", apbChannel + "");
        params.put("lat", lat + "");
        params.put("lng", lng + "");
        params.put("uuid", uuid + "");
        params.put("device", device + "");
        params.put("model", model + "");
        params.put("system", system + "");
        params.put("version", version + "");
        params.put("app_bundle", appBundle + "");
        params.put("app_version", appVersion + "");
        params.put("tracking_event", reportType.toString());
        params.put("device_ip", deviceIp + "");
        params.put("device_mac", deviceMac + "");
        params.put("device_tz", deviceTimezone + "");

        // An empty or null extraData adds no "extra" key at all rather than an empty value.
        if ((null != extraData) && (!extraData.isEmpty())) {
            params.put("extra", extraData);
        }

        return params;
    }

    /**
     * Writes the same keys and values as getParams; if any put throws JSONException, the method
     * returns null instead of a partial object.
     */
    public JSONObject toJson() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("ip", apbIp + "");
            jObj.put("channel", apbChannel + "");
            jObj.put("lat", lat + "");
            jObj.put("lng", lng + "");
            jObj.put("uuid", uuid + "");
            jObj.put("device", device + "");
            jObj.put("model", model + "");
            jObj.put("system", system + "");
            jObj.put("version", version + "");
            jObj.put("app_bundle", appBundle + "");
            jObj.put("app_version", appVersion + "");
            jObj.put("tracking_event", reportType.toString());
            jObj.put("device_ip", deviceIp + "");
            jObj.put("device_mac", deviceMac + "");
            jObj.put("device_tz", deviceTimezone + "");

            if ((null != extraData) && (!extraData.isEmpty())) {
                jObj.put("extra", extraData);
            }
        } catch (JSONException e) {
            jObj = null;
        }

        return jObj;
    }

    /**
     * Falls back to an empty string when toJson returned null, so the result is never null.
     */
    @Override public String toString() {
        JSONObject jObj = toJson();
        String result = ((null != jObj) ? jObj.toString() : null);

        if (null == result) {
            result = "";
        }

        return result;
    }
}
