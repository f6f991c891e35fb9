package com.google.firebase;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for Firebase's FirebaseApp, the default app that the other stand-ins share: it holds
 * the running Application, which the real SDK gets at start-up from its own content provider.
 * A new Application (a new app process; under Robolectric, each test) gets a new FirebaseApp, and
 * the stand-ins keep their data per FirebaseApp, so each starts empty.
 */
public class FirebaseApp {

    private static FirebaseApp instance;

    private final Application application;

    private FirebaseApp(Application application) {
        this.application = application;
    }

    public static synchronized FirebaseApp getInstance() {
        Application current;
        try {
            current = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No running application", e);
        }
        if (instance == null || instance.application != current) {
            instance = new FirebaseApp(current);
        }
        return instance;
    }

    public Context getApplicationContext() {
        return application;
    }
}
