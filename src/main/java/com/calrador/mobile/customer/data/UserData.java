/*
 * Mutable holder for the session. The profile strings start as empty strings, while the
 * pick-location fields start as null and 0.0. setUserData is the only bulk setter that writes
 * apiToken. setUserProfile writes the same profile fields plus photoUrl and keeps the current
 * token. All eleven fields also have their own getter and setter.
 */
package com.calrador.mobile.customer.data;

/**
 * The logged-in user, held in CommonHelper.currentLoginUser.
 * Besides the profile it carries the last place picked on the pick-location screen
 * (locPickUp is null until a place has been picked).
 */
public class UserData {
    /**
     * Profile fields default to "" rather than null, so reading them before any setter runs gives
     * empty text.
     */
    private String apiToken = "";
    private String userId = "";
    private String username = "";
    private String email = "";
    private String name = "";
    private String phone = "";
    private String photoUrl = "";

    /**
     * The pick-location screen writes the same address text into both locPickUp and
     * locPickAddress.
     */
    private String locPickUp;
    private String locPickAddress;
    /**
     * Both coordinates stay 0.0 until a pick is confirmed.
     */
    private double picklat;
    private double picklng;

    public UserData() {
    }

    /**
     * Leaves photoUrl and the pick-location fields untouched.
     */
    public void setUserData(String apiToken, String userId, String username, String email, String name, String phone) {
        this.apiToken = apiToken;
        this.userId = userId;
        this.username = username;
        this.email = email;
        this.name = name;
        this.phone = phone;
    }

    /**
     * Does not touch apiToken, so the stored token survives a profile update.
     */
    public void setUserProfile(String userId, String username, String email, String name, String phone, String photoUrl) {
        this.userId = userId;
        this.username = username;
        this.email = email;
        this.name = name;
        this.phone = phone;
        this.photoUrl = photoUrl;
    }

    public String getApiToken() {
        return apiToken;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getLocPickUp() {
        return locPickUp;
    }

    public void setLocPickUp(String locPickUp) {
        this.locPickUp = locPickUp;
    }

    public String getLocPickAddress() {
        return locPickAddress;
    }

    public void setLocPickAddress(String locPickAddress) {
        this.locPickAddress = locPickAddress;
    }

    public double getPicklat() {
        return picklat;
    }

    public void setPicklat(double picklat) {
        this.picklat = picklat;
    }

    public double getPicklng() {
        return picklng;
    }

    public void setPicklng(double picklng) {
        this.picklng = picklng;
    }
}
