/*
 * Plain data holder for one speaker: four public String fields with getters, plus setters for id,
 * name and type. Gson fills the public fields directly, and SdkSpUtils.setVcSpeaker stores one as
 * JSON.
 */
package com.pellanex.sdk.req;

/**
 * A voice chat speaker (timbre), parsed by Gson from the server's speakerList.
 */
public class VcSpeaker {

    public String id;
    public String name;
    public String type;
    public String role;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRole() {
        return role;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }
}
