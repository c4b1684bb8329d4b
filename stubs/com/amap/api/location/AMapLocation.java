// Stand-in for the AMap SDK's AMapLocation: a platform fix with an error code and the address parts the Geocoder gave.
package com.amap.api.location;

import android.location.Address;
import android.location.Location;

public class AMapLocation extends Location {
    private final int errorCode;
    private final String errorInfo;
    private final int locationType;
    private String address = "", country = "", province = "", city = "", district = "", street = "", streetNum = "";

    AMapLocation(Location fix, int locationType) {
        super(fix);
        this.errorCode = 0;
        this.errorInfo = "success";
        this.locationType = locationType;
    }

    AMapLocation(int errorCode, String errorInfo) {
        super("lbs");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
        this.locationType = 0;
    }

    void setAddress(Address a) {
        address = a.getMaxAddressLineIndex() >= 0 ? text(a.getAddressLine(0)) : "";
        country = text(a.getCountryName());
        province = text(a.getAdminArea());
        city = text(a.getLocality());
        district = text(a.getSubLocality());
        street = text(a.getThoroughfare());
        streetNum = text(a.getSubThoroughfare());
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    /** 1 for a GPS fix, 5 for any other provider, 0 with an error. */
    public int getLocationType() {
        return locationType;
    }

    public String getAddress() {
        return address;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNum() {
        return streetNum;
    }

    /**
     * Always empty here, like the ad code, AOI name, building id and floor below, whereas the AMap
     * SDK fills these from its own location results.
     */
    public String getCityCode() {
        return "";
    }

    public String getAdCode() {
        return "";
    }

    public String getAoiName() {
        return "";
    }

    public String getBuildingId() {
        return "";
    }

    public String getFloor() {
        return "";
    }

    /** 1 when the fix came from GPS, else 0. */
    public int getGpsAccuracyStatus() {
        return locationType == 1 ? 1 : 0;
    }
}
