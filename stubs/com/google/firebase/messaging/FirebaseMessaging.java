// Stand-in for Firebase Cloud Messaging's client: hands out this installation's token, made once per process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    /**
     * New in each process, unlike FCM's token, which is kept across runs.
     */
    private final String token = "fcm-" + UUID.randomUUID();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** An already completed task with the token (listeners run on the main looper). */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
