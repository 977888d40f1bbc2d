/*
 * Prints instead of asserting, so it fails only if an activity cannot be built or its class cannot
 * be loaded. The launch test takes activities from the main screen's queue of started intents and
 * hands each to print(Activity), which walks the view tree from the content root through
 * print(View).
 */
package com.belsatia.smartcol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * Starts the app as the phone does (run with `mvn -q test -Dtest=Launch`): MainActivity from the
 * launcher, its permission request answered by a user who allows all, each activity that the app
 * asks the system to start, and each screen's visible texts printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Only when MainActivity asked for permissions; granting them in the shadow application
        // first makes later permission checks agree with the granted results passed to the
        // callback.
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        print(main);
        // Each getNextStartedActivity call removes the intent it returns, so the loop drains the
        // queue and ends at null.
        for (Intent next = shadowOf(main).getNextStartedActivity(); next != null; next = shadowOf(main).getNextStartedActivity()) {
            if (next.getComponent() != null) { // the permission request goes to the system's own screen
                print(Robolectric.buildActivity(classOf(next), next).setup().get());
            }
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.findViewById(android.R.id.content));
    }

    static void print(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText prints its hint in parentheses; an empty plain TextView gives an
            // empty string and prints nothing.
            String shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText().toString() : "(" + text.getHint() + ")";
            if (!shown.isEmpty()) {
                System.out.println(view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
