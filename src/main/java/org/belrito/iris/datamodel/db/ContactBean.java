package org.belrito.iris.datamodel.db;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored contact: its ids, names, e-mail address, numbers and rooms.
 */
public class ContactBean {

    private String impId;
    private String userId;
    private String displayName;
    private String firstName;
    private String lastName;
    private String email;
    private String workNumber;
    private String mobileNumber;
    private String extension;
    private List<RoomBean> rooms = new ArrayList<>();

    /** The key the store keeps the contact under: the IM&P id, else the user id. */
    public String getKey() {
        return impId != null ? impId : userId;
    }

    /** The IM&P id, may be null for a directory contact. */
    public String getImpId() {
        return impId;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWorkNumber() {
        return workNumber;
    }

    public void setWorkNumber(String workNumber) {
        this.workNumber = workNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /** The contact's rooms. */
    public List<RoomBean> getRooms() {
        return rooms;
    }

    public void setRooms(List<RoomBean> rooms) {
        this.rooms = rooms;
    }
}
