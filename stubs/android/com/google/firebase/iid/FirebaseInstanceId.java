// Stand-in for Firebase's instance-id client class. The real one gets its token from Google's
// cloud service, which can't be reached here; this one issues the token itself: a random
// UUID-based token made on first use, so each fresh app process has its own.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private static String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    // The token is already issued, so the task is handed back completed.
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult(getToken()));
    }

    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            if (token == null) {
                // Firebase's getToken can return null until a token is generated, but this stub
                // never returns null.
                token = UUID.randomUUID().toString().replace("-", "");
            }
            return token;
        }
    }
}
