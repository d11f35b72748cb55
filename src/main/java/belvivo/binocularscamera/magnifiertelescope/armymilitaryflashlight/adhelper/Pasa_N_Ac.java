/*
 * Application subclass that keeps the running instance in a static field, so code without a
 * Context can reach it.
 */
package belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.adhelper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * The app's Application. Its ad calls are a stand-in for the ad service: they show no ad.
 */
public class Pasa_N_Ac extends Application {

    private static Pasa_N_Ac instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set when the process's Application is created; until then all three getters return null.
        instance = this;
    }

    public static Pasa_N_Ac getInstance() {
        return instance;
    }

    /**
     * getContext and getAppContext return the same object as getInstance, typed as Context.
     */
    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    /** Ad service stand-in: shows no ad. */
    public static void showInterstitial(Activity activity, Object listener) {
    }

    /** Ad service stand-in: shows no ad. */
    public static void showAd(Activity activity, Object listener) {
    }
}
