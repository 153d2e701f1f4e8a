/*
 * Backs a FragmentPagerAdapter with two parallel lists, one of list fragments and one of tab
 * titles. addFragment keeps them in step, so the same index gives a page and its title.
 * TabLayout.setupWithViewPager reads those titles through getPageTitle.
 */
package se.prirevo.app;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import se.prirevo.app.list.BasePrireVoListFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
    private final List<BasePrireVoListFragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    public void addFragment(BasePrireVoListFragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }
}
