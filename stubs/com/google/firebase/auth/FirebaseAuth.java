/*
 * Stand-in for Firebase sign-in, which is not rebuilt here. It holds the signed-in user: none
 * until the app's sign-in, or a test, sets one.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public FirebaseUser getCurrentUser() { return currentUser; }

    public void updateCurrentUser(FirebaseUser user) { currentUser = user; }

    public void signOut() { currentUser = null; }
}
