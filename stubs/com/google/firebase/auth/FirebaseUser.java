/* Stand-in for a signed-in Firebase user (see FirebaseAuth): the app only checks that one exists. */
package com.google.firebase.auth;

public class FirebaseUser {
}
