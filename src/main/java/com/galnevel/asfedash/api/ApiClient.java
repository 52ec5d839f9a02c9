package com.galnevel.asfedash.api;

import com.google.common.base.Joiner;

import java.io.IOException;

/**
 * Represents an abstracted Adsense API Client
 */
public interface ApiClient {

    String API_SCOPE = Joiner.on(":").join("oauth2", Joiner.on(' ').join(
            "profile",
            "email",
            "https://www.googleapis.com/auth/adsense.readonly"));

    /**
     * Shutdown the underlying HTTP transport for the client
     */
    void shutdown();

    /**
     * Fetch data
     * @param bearerToken bearer token to validate requests
     * @return data container with methods to access underlying data
     * @throws InvalidTokenException token was unable to validate requests
     * @throws IOException problems communication with the API
     * @throws NoAdsenseAccountException there was no AdSense account associated with the requester
     */
    ClientData fetchData(String bearerToken) throws InvalidTokenException, NoAdsenseAccountException, IOException;
}
