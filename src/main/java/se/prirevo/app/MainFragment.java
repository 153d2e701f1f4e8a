/*
 * Builds the home screen: a collapsing app bar over three tabbed lists in a ViewPager, with a
 * toolbar that shows the credit balance. onCreateView asks BaseFragment to watch rewards for the
 * notification icon. onViewCreated builds the toolbar before the app bar, because setupAppBar
 * resizes the toolbar field. Between onViewCreated and onDestroyView the balance text follows
 * CoinBalance through onCreditsUpdated. Each list gets appBarListener, so reaching its top expands
 * the app bar again.
 */
package se.prirevo.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;

import se.prirevo.app.analytics.BaseAnalytics;
import se.prirevo.app.list.BasePrireVoListFragment;
import se.prirevo.app.list.FeaturedPrireVoFragment;
import se.prirevo.app.list.LatestPrireVoFragment;
import se.prirevo.app.list.ListTopListener;
import se.prirevo.app.list.PopularPrireVoFragment;
import se.prirevo.app.util.CoinBalance;
import se.prirevo.app.util.CreditsListener;

public class MainFragment extends BaseFragment implements CreditsListener {
    private String selectedTab;
    private Toolbar toolbar;
    private TextView creditsText;

    /**
     * Shared by all three list fragments.
     */
    private ListTopListener appBarListener = new ListTopListener() {

        @Override

        public void onListTopReached() {
            // A list can report this after the view is destroyed.
            if (getView() == null) {
                return;
            }
            AppBarLayout appBarLayout = getView().findViewById(R.id.app_bar);
            appBarLayout.setExpanded(true, true);
        }
    };

    private void setupAppBar(View rootView) {
        View headerView = rootView.findViewById(R.id.header);
        headerView.setVisibility(View.VISIBLE);

        // The toolbar sits in a CollapsingToolbarLayout; its params are held as the FrameLayout
        // superclass type, which is enough to set the height.
        FrameLayout.LayoutParams toolbarLayoutParams = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
        // Set the toolbar height to 100dp
        float scale = getResources().getDisplayMetrics().density;
        // Converts dp to px with rounding: at density 2.75, 100 * 2.75 + 0.5 = 275.5, truncated to
        // 275 px.
        toolbarLayoutParams.height = (int) (100 * scale + 0.5f);
        toolbar.setLayoutParams(toolbarLayoutParams);

        // Setup ViewPager
        setupViewPager(getView());
    }

    private void initToolbar(View rootView) {
        // Setup toolbar
        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("");

        // Open credits menu
        toolbar.findViewById(R.id.toolbar_credits_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().showFragment("creditsFragment", null, null, false);
            }
        });

        creditsText = toolbar.findViewById(R.id.toolbar_credits_text_view);

        final TextView titleView = toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(getString(R.string.app_name));

        AppBarLayout appBarLayout = rootView.findViewById(R.id.app_bar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(AppBarLayout layout, int verticalOffset) {
                // Title opacity follows the collapse. Offset 0 (fully expanded) gives alpha 0 and
                // offset -totalScrollRange gives 255; with a range of 200, offset -100 gives 0.5 *
                // 255 = 127.
                int alpha = (int) ((float) Math.abs(verticalOffset) / Math.abs(layout.getTotalScrollRange()) * 255);
                titleView.setTextColor(titleView.getTextColors().withAlpha(alpha));
            }
        });

        getMainActivity().setupToolbar(toolbar);
    }

    public String getSelectedTab() {
        // Position of the last selected tab as a string, such as "2" for the third tab; null until
        // a tab selection is reported.
        return selectedTab;
    }

    /**
     * Refresh data in all of the tab fragments.
     */
    public void refreshPages() {
        View rootView = getView();
        if (rootView != null) {
            ViewPager viewPager = rootView.findViewById(R.id.main_view_pager);
            // Null if no adapter has been set on this pager yet.
            MainPagerAdapter adapter = (MainPagerAdapter) viewPager.getAdapter();
            if (adapter != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    // Reload the data of the page
                    BasePrireVoListFragment fragment = (BasePrireVoListFragment) adapter.getItem(i);
                    fragment.reloadAdapter();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before super.onViewCreated so BaseFragment has a listener to register.
        observeCredits(true);

        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the addListener call in onViewCreated.
        CoinBalance.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set toolbar
        initToolbar(view);

        // Set app bar
        setupAppBar(view);

        CoinBalance.addListener(this);
    }

    @Override
    public void onCreditsUpdated(int credits, boolean gainedCredits) {
        // Only flagged updates change the text (a fetched balance, a spend, the coins' count-up);
        // earned credits come unflagged and are counted up by the earned-credits dialog.
        if (gainedCredits && creditsText != null) {
            creditsText.setText(String.valueOf(credits));
        }
    }

    private void setupViewPager(View root) {
        ViewPager viewPager = root.findViewById(R.id.main_view_pager);
        MainPagerAdapter adapter = new MainPagerAdapter(getFragmentManager());
        // Insertion order sets tab order: 0 popular, 1 featured, 2 latest.
        adapter.addFragment(PopularPrireVoFragment.newInstance(appBarListener), getString(R.string.tab_title_popular));
        adapter.addFragment(FeaturedPrireVoFragment.newInstance(appBarListener), getString(R.string.tab_title_featured));
        adapter.addFragment(LatestPrireVoFragment.newInstance(appBarListener), getString(R.string.tab_title_latest));
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = root.findViewById(R.id.main_tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position also serves as the analytics screen name.
                selectedTab = String.valueOf(tab.getPosition());

                BaseAnalytics.trackScreen(getActivity(), selectedTab);

            }
        });

        // Opens on the middle tab, featured, rather than the first.
        viewPager.setCurrentItem(1);
    }

}
