/*
 * Carries request fields for app, auth, device, network, user and room under snake_case field
 * names. camelCase accessors read and write these fields, e.g. setCpuArc writes cpu_arc. Every
 * field is public and nothing is validated, so callers may fill it either way. toString prints
 * every field for logging.
 */
package com.lanvitor.rtc.internal.entity;

import org.json.JSONObject;

public class LVRequestParams {
    @Override
    public String toString() {
        // String fields are wrapped in single quotes and print as 'null' when unset. sdk_version
        // prints bare. ip_info is the one field that prints as '' instead of 'null' when absent,
        // so the two cases read differently in logs.
        return "LVRequestParams{" +
                "app_id='" + app_id + '\'' +
                ", auth='" + auth + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", nonce='" + nonce + '\'' +
                ", model='" + model + '\'' +
                ", brand='" + brand + '\'' +
                ", os='" + os + '\'' +
                ", os_type='" + os_type + '\'' +
                ", cpu_model='" + cpu_model + '\'' +
                ", cpu_arc='" + cpu_arc + '\'' +
                ", gpu='" + gpu + '\'' +
                ", sdk_version=" + sdk_version +
                ", app_version='" + app_version + '\'' +
                ", network='" + network + '\'' +
                ", iso_country_code='" + iso_country_code + '\'' +
                ", user_id='" + user_id + '\'' +
                ", sdk_room_id='" + sdk_room_id + '\'' +
                ", token='" + token + '\'' +
                ", ip_info='" + (ip_info == null ? "" : ip_info.toString()) + '\'' +
                '}';
    }

    /**
     * app_id, auth, timestamp and nonce are all kept as strings, so timestamp and nonce hold
     * exactly the text the caller formatted rather than numbers.
     */
    public String app_id;
    public String auth;
    public String timestamp;
    public String nonce;
    public String model;
    public String brand;
    public String os;
    public String os_type;
    public String cpu_model;
    public String cpu_arc;
    public String gpu;
    /**
     * The only numeric field; it defaults to 0 when setSdkVersion is never called.
     */
    public int sdk_version;
    public String app_version;
    public String network;
    public String iso_country_code;
    public String user_id;
    public String sdk_room_id;
    /**
     * Held as a JSONObject rather than a string. toString prints it through JSONObject.toString,
     * which gives its compact JSON text.
     */
    public JSONObject ip_info;
    /**
     * Declared after ip_info but printed before it by toString.
     */
    public String token;

    public String getAppId() {
        return app_id;
    }

    public void setAppId(String appId) {
        this.app_id = appId;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOsType() {
        return os_type;
    }

    public void setOsType(String osType) {
        this.os_type = osType;
    }

    public String getCpuModel() {
        return cpu_model;
    }

    public void setCpuModel(String cpuModel) {
        this.cpu_model = cpuModel;
    }

    public String getCpuArc() {
        return cpu_arc;
    }

    public void setCpuArc(String cpuArc) {
        this.cpu_arc = cpuArc;
    }

    public String getGpu() {
        return gpu;
    }

    public void setGpu(String gpu) {
        this.gpu = gpu;
    }

    public int getSdkVersion() {
        return sdk_version;
    }

    public void setSdkVersion(int sdkVersion) {
        this.sdk_version = sdkVersion;
    }

    public String getAppVersion() {
        return app_version;
    }

    public void setAppVersion(String appVersion) {
        this.app_version = appVersion;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getIsoCountryCode() {
        return iso_country_code;
    }

    public void setIsoCountryCode(String isoCountryCode) {
        this.iso_country_code = isoCountryCode;
    }

    public String getUserId() {
        return user_id;
    }

    public void setUserId(String userId) {
        this.user_id = userId;
    }

    public JSONObject getIpInfo() {
        return ip_info;
    }

    /**
     * Stores the given object itself, so later changes the caller makes to it show up here and in
     * toString.
     */
    public void setIpInfo(JSONObject ip_info) {
        this.ip_info = ip_info;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * The accessor name is SdkRoomId while the field is sdk_room_id, following the same
     * camelCase-to-snake_case mapping as the other accessors.
     */
    public String getSdkRoomId() {
        return sdk_room_id;
    }

    public void setSdkRoomId(String sdkRoomId) {
        this.sdk_room_id = sdkRoomId;
    }
}
