/*
 * Keeps the Application in a static field from onCreate onward, so util classes reach a Context
 * through getContext, which is null before then.
 */
package com.pelnetra.dailybrief;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * The application: gives code outside the activities its context, and starts Firebase for the
 * push token.
 */
public class App extends Application {

  private static App instance;

  public static Context getContext() {
    return instance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    FirebaseApp.initializeApp(this);
  }
}
