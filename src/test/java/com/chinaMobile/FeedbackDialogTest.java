/*
 * Exercises FeedbackDialog's buttons under Robolectric, with a LocalServer that captures the form
 * POST the positive button sends. The click helper presses a button and then idles the main
 * looper, so work and toasts that the click posts have happened before the assertions run.
 */
package com.chinaMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import valledor.framework.testutil.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogTest {

    private FeedbackDialog dialog;

    @Before
    public void setUp() {
        dialog = new FeedbackDialog(Robolectric.buildActivity(Activity.class).setup().get());
        // getButton returns the buttons only once the dialog has been shown.
        dialog.show();
    }

    private void click(int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void submitPostsChosenFieldsToServer() throws Exception {
        try (LocalServer server = new LocalServer("result: OK")) {
            dialog.contentInput.setText("很好 & 快");
            // Spinner positions 2 and 1 choose the age and sex values that appear in the encoded
            // body below.
            dialog.ageSpinner.setSelection(2);
            dialog.sexSpinner.setSelection(1);
            click(DialogInterface.BUTTON_POSITIVE);

            LocalServer.Request request = server.take(10);
            assertEquals("http://feedback.example/SAFUpgradeServer/feedback", request.uri);
            // The body is form-URL-encoded UTF-8 in the order age, sex, content. A space becomes
            // '+' and '&' becomes %26, so the typed content stays a single field.
            assertEquals("age=18-24%E5%B2%81&sex=%E7%94%B7&content=%E5%BE%88%E5%A5%BD+%26+%E5%BF%AB",
                    request.body);
        }
    }

    @Test
    public void placeholdersAreSentEmpty() throws Exception {
        try (LocalServer server = new LocalServer("result: OK")) {
            dialog.contentInput.setText("hi");
            click(DialogInterface.BUTTON_POSITIVE);

            // With the spinners left at their first entries, age and sex are sent as empty values.
            assertEquals("age=&sex=&content=hi", server.take(10).body);
        }
    }

    @Test
    public void emptyContentToastsAndSendsNothing() throws Exception {
        try (LocalServer server = new LocalServer("result: OK")) {
            click(DialogInterface.BUTTON_POSITIVE);

            // Empty content shows this toast, and take(1) returning null shows that no request
            // reached the server.
            assertEquals("请输入反馈信息", ShadowToast.getTextOfLatestToast());
            assertNull(server.take(1));
        }
    }

    @Test
    public void cancelDismisses() {
        click(DialogInterface.BUTTON_NEGATIVE);

        // The negative button only dismisses the dialog.
        assertFalse(dialog.isShowing());
    }
}
