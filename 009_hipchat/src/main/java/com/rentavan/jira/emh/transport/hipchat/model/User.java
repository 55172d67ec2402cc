/*
 * Holds a chat user bound by Jackson from snake_case JSON properties through the annotated
 * constructor; id, name and email are final, and the other fields have setters.
 */
package com.rentavan.jira.emh.transport.hipchat.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class User {

    private final String userId;
    private final String name;
    private final String email;
    private String status;
    private String photoUrl;
    private String mentionName;
    /**
     * Kept as the int values given in is_group_admin and is_deleted, not converted to booleans.
     */
    private int isGroupAdmin;
    private int isDeleted;

    @JsonCreator
    public User(@JsonProperty("user_id") String userId,
            @JsonProperty("email") String email,
            @JsonProperty("is_deleted") int isDeleted,
            @JsonProperty("is_group_admin") int isGroupAdmin,
            @JsonProperty("name") String name,
            @JsonProperty("mention_name") String mentionName,
            @JsonProperty("photo_url") String photoUrl,
            @JsonProperty("status") String status) {

        this.userId = userId;
        this.email = email;
        this.isDeleted = isDeleted;
        this.isGroupAdmin = isGroupAdmin;
        this.name = name;
        this.mentionName = mentionName;
        this.photoUrl = photoUrl;
        this.status = status;

    }

    /**
     * Parses the string id to a Long, e.g. "42" gives 42L. For the API sender, whose id is "api",
     * it returns null instead, and any other non-numeric id throws NumberFormatException.
     */
    public Long getUserId() {
        if (!isApiUser()) {
            return Long.valueOf(userId);
        } else {
            return null;
        }
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Exact, case-sensitive match against "api", the marker getUserId checks before parsing.
     */
    public boolean isApiUser() {
        return userId.equals("api");
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getMentionName() {
        return mentionName;
    }

    public void setMentionName(String mentionName) {
        this.mentionName = mentionName;
    }

    public int getIsGroupAdmin() {
        return isGroupAdmin;
    }

    public void setIsGroupAdmin(int isGroupAdmin) {
        this.isGroupAdmin = isGroupAdmin;
    }

    public int getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(int isDeleted) {
        this.isDeleted = isDeleted;
    }

}
