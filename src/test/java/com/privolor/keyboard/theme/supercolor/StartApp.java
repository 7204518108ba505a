package com.privolor.keyboard.theme.supercolor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: Main under Robolectric with the content server stand-in, printing
 * what its screen shows at start and after Back. Not a test (surefire runs it only by name).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        System.out.println("Main started, content server at " + server.baseUrl());
        print(main.getWindow().getDecorView(), "");
        System.out.println("Back pressed: the exit sheet shows");
        main.onBackPressed();
        idle(500);
        print(sheet().requireDialog().getWindow().getDecorView(), "");
    }

    /**
     * Prints visible views depth-first, indenting two more spaces per level.
     */
    private static void print(View view, String indent) {
        // Returning here skips the whole subtree, so children of a hidden container are never
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view without an id gets an empty name, because getResourceEntryName throws for NO_ID.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A view with neither id nor text prints no line, but its children are still walked.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
