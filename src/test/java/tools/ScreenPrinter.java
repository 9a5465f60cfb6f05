/*
 * Starts each of the four listed activities under Robolectric, lets queued main-looper work run,
 * then prints the activity's class and title followed by its window's view tree. printScreens
 * drives the loop and print walks the tree recursively, one line per visible view, indented by
 * depth, with a TextView's text in quotes.
 */
package tools;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.superroot.appstart.AppStartActivity;
import com.baidu.superroot.appstart.AppWakeupDetailActivity;
import com.baidu.superroot.permission.PermActivity;
import com.daldato.superuser.perm.PermDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Not a test: starts each activity of the app under Robolectric and prints its screen, one line
 * a shown view (README: mvn -B test -Dtest=ScreenPrinter).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenPrinter {

    @Test
    public void printScreens() throws Exception {
        Class<?>[] screens = { AppStartActivity.class, AppWakeupDetailActivity.class,
                PermActivity.class, PermDetailActivity.class };
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
            // The pause gives other threads time to post to the main looper, and the idle then
            // runs everything queued, so the printed views reflect that work.
            Thread.sleep(300);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + screen.getSimpleName() + " \"" + activity.getTitle() + "\"");
            print(activity.getWindow().getDecorView(), "");
        }
    }

    private static void print(View view, String indent) {
        // Returning before the recursion drops an invisible or gone view's whole subtree, not just
        // its own line.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A null text still prints, as "null" in quotes, through string concatenation.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level adds two spaces, so a child of the decor view gets two and its child
                // four.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
