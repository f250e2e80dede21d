package com.symetix.neoapplib.profile;

/**
 * The result of Profile.loginToServer: status 0 with the server's temptoken, 1 when the server
 * refused the login, 2 when its answer could not be read (temptoken "" for both).
 */
public class ProfileLoginResponse {
    private final int status;
    private final String temptoken;

    public ProfileLoginResponse(int status, String temptoken) {
        this.status = status;
        this.temptoken = temptoken;
    }

    public int getStatus() {
        return status;
    }

    public String getTemptoken() {
        return temptoken;
    }
}
