// Stand-in for Firebase's instance-id result (the real service is Google's cloud): holds the
// token FirebaseInstanceId issued.
package com.google.firebase.iid;

/**
 * In Firebase this is an interface with getId and getToken, while here it is a class with only
 * getToken.
 */
public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
