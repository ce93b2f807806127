/*
 * Holds the user data Gson reads from a reply; field names match the JSON keys, which is why
 * profile_pic and subscription_plan keep their underscores.
 */
package com.zalvavik.zalvavik.module.onboarding.model;

/**
 * The signed-in user; subscription_plan 1 is free, 2 is pro.
 */
public class UserModel {

    private String id;
    private String name;
    private String email;
    private String token;
    private String website;
    private String profile_pic;
    /**
     * Boxed Integer, so a missing plan reads as null rather than as either plan.
     */
    private Integer subscription_plan;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    public String getWebsite() {
        return website;
    }

    public String getProfile_pic() {
        return profile_pic;
    }

    public Integer getSubscription_plan() {
        return subscription_plan;
    }
}
