/*
 * Realm model for the show on air: its name and phone number, stored as plain strings with getters
 * and setters.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * The show on air, as the station's homepage gives it.
 */
public class OnAir extends RealmObject {

    private String name;
    private String phone;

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
}
