/*
 * Stand-in for Firebase Authentication's signed-in user: one in-memory account of FirebaseAuth.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid;
    private final String email;
    private volatile String password;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String password) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    boolean hasPassword(String value) {
        return password.equals(value);
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (!auth.holds(this)) return Tasks.forException(new Exception("The user account has been deleted."));
        // A uid, a dot and a UUID, not a signed JWT as Firebase issues.
        return Tasks.forResult(new GetTokenResult(uid + "." + UUID.randomUUID()));
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        if (!auth.holds(this)) return Tasks.forException(new Exception("The user account has been deleted."));
        if (!email.equals(credential.email) || !hasPassword(credential.password)) {
            return Tasks.forException(new Exception("The password is invalid."));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> updatePassword(String newPassword) {
        if (!auth.holds(this)) return Tasks.forException(new Exception("The user account has been deleted."));
        // No recent-login or strength check, both of which Firebase applies.
        password = newPassword;
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        auth.remove(this);
        return Tasks.forResult(null);
    }
}
