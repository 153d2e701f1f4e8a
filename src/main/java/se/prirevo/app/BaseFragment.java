/*
 * Base for fragments that share a rewards listener with CreditsManager: observeCredits builds it,
 * onViewCreated registers it and onDestroyView removes it, so it is registered only while the
 * fragment has a view. Subclasses must call observeCredits before super.onViewCreated runs, as
 * MainFragment does from onCreateView, or nothing is registered.
 */
package se.prirevo.app;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.Map;

import se.prirevo.app.credits.CreditsManager;
import se.prirevo.app.model.Reward;
import se.prirevo.app.network.ServerHelper;
import se.prirevo.app.network.ServerListener;

public abstract class BaseFragment extends Fragment {

    private ServerListener creditsListener;

    /**
     * Initiates observing credits
     *
     * @param handleDisplay handles updating the display of credit view
     */
    protected void observeCredits(boolean handleDisplay) {
        // With handleDisplay false the field becomes null and both lifecycle methods skip it. Only
        // onRewardsLoaded does any work; the other callbacks are empty.
        creditsListener = !handleDisplay ? null : new ServerListener() {
            @Override
            public void onRewardsLoaded(Map<String, Reward> rewards) {
                View rootView = getView();
                // Rewards can arrive after the view is gone or while the fragment is detached, so
                // both are checked before views are touched. The icon is shown when a free revisit
                // is available and made INVISIBLE otherwise, so it keeps its toolbar space.
                if (rootView != null && isAdded()) {
                    View notificationIconView = rootView.findViewById(R.id.toolbar_credits_notification_icon);
                    if (notificationIconView != null) {
                        boolean isFreeRevisitAvailable = CreditsManager.getInstance().isRevisitingAvailable();
                        notificationIconView.setVisibility(isFreeRevisitAvailable ? View.VISIBLE : View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onItemResult(int credits, int addedCredits, String rewardKey, boolean hideProgressDialog) {

            }

            @Override
            public void onError(ServerHelper.RequestErrorResult result) {

            }

            @Override
            public void onErrorDetail(ServerHelper.RequestErrorResult result, String rewardKey, boolean hideProgressDialog) {

            }
        };
    }

    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onDestroyView() {
        if (creditsListener != null) {
            CreditsManager.getInstance().removeListener(creditsListener);
        }

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (creditsListener != null) {
            CreditsManager.getInstance().addListener(creditsListener);
        }
    }

    public void onRefresh() {
        // to be overriden
    }
}
