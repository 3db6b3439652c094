/*
 * Stand-in for Firebase Authentication, whose SDK and service can't be had here: accounts by email
 * and password, kept in memory for as long as the process runs. Only the members that the app calls.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /**
     * Unlike Firebase, there is no check on email form or password strength, failures are plain
     * Exceptions rather than FirebaseAuth exception types, and the task is already complete on
     * return.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) {
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        }
        String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
        FirebaseUser user = new FirebaseUser(this, uid, email, password);
        accounts.put(email, user);
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (user == null) return Tasks.forException(new Exception("There is no user record for this email."));
        if (!user.hasPassword(password)) return Tasks.forException(new Exception("The password is invalid."));
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    synchronized boolean holds(FirebaseUser user) {
        return accounts.get(user.getEmail()) == user;
    }

    synchronized void remove(FirebaseUser user) {
        accounts.remove(user.getEmail(), user);
        if (currentUser == user) currentUser = null;
    }
}
