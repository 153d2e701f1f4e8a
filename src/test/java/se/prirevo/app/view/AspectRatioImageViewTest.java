/*
 * Inflates the grid list item under the application's theme and checks that its image view derives
 * one side from the other by the ratio it is given. With the flag true and the width fixed, it
 * computes the height; with the flag false and the height fixed, it computes the width.
 */
package se.prirevo.app.view;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.prirevo.app.R;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void listItemImageInflatedUnderTheAppThemeKeepsItsRatio() {
        Application app = RuntimeEnvironment.getApplication();
        // Wrapping the application in its manifest theme lets themed attributes in the item layout
        // resolve as they do in the app.
        View item = LayoutInflater.from(new ContextThemeWrapper(app, app.getApplicationInfo().theme))
                .inflate(R.layout.grid_smart_face_list_item, null);
        AspectRatioImageView image = item.findViewById(R.id.smart_face_list_item_image);

        image.setAspectRatio(1.5f, true);
        image.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(0, UNSPECIFIED));
        // 300 wide × 1.5 gives 450 high.
        assertEquals(450, image.getMeasuredHeight());

        image.setAspectRatio(1.5f, false);
        image.measure(makeMeasureSpec(0, UNSPECIFIED), makeMeasureSpec(450, EXACTLY));
        // 450 high / 1.5 gives 300 wide.
        assertEquals(300, image.getMeasuredWidth());
    }
}
