/*
 * Copies the picture and email from an OAuth2 Userinfo into final serializable fields at
 * construction.
 */
package com.galnevel.asfedash.api;

import com.google.api.services.oauth2.model.Userinfo;

import java.io.Serializable;

public class UserData implements Serializable {
    private final String picture;
    private final String email;

    public UserData(final Userinfo userinfo) {
        picture = userinfo.getPicture();
        email = userinfo.getEmail();
    }
}
