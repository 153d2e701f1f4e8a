/*
 * Builds UserAgreementActivity on its own and checks two things. It must add one view per entry of
 * the ad services string array, in order, and its OK button must finish the activity.
 */
package se.prirevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The user agreement lists the ad services, and OK closes it. */
@RunWith(RobolectricTestRunner.class)
public class UserAgreementTest {

    @Test
    public void theAgreementListsTheAdServicesAndOkClosesIt() {
        UserAgreementActivity agreement = Robolectric.buildActivity(UserAgreementActivity.class).setup().get();
        ViewGroup services = agreement.findViewById(R.id.user_agreement_ad_services_container);
        assertEquals(agreement.getResources().getStringArray(R.array.user_agreement_ad_services).length, services.getChildCount());
        // The first child holds the text of the array's first entry.
        assertEquals("AdColony: video ads.", ((TextView) services.getChildAt(0)).getText().toString());

        agreement.findViewById(R.id.user_agreement_button_ok).performClick();
        // isFinishing is true once the button has called finish.
        assertTrue(agreement.isFinishing());
    }
}
