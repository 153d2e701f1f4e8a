/*
 * Feeds a ViewPager with one page per image URL. instantiateItem inflates a page layout, starts
 * ImageLoader on its ImageView and progress bar, tied to the given fragment, and returns the page
 * view itself as the key. isViewFromObject and destroyItem rely on that key being the view that
 * was added.
 */
package se.prirevo.app.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import se.prirevo.app.R;
import se.prirevo.app.util.ImageLoader;

public class ImagePagerAdapter extends PagerAdapter {
    private final LayoutInflater inflater;
    private final String[] urls;
    private final Fragment fragment;

    public ImagePagerAdapter(Context context, Fragment fragment, String[] imageUrls) {
        this.fragment = fragment;
        this.urls = imageUrls;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // A null URL array gives an empty pager instead of failing.
        return urls != null ? urls.length : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The pager only asks for positions below getCount, so the array is indexed directly.
        String url = urls[position];
        View imageLayout = inflater.inflate(R.layout.image_viewpager_layout, container, false);
        ImageView imageView = imageLayout.findViewById(R.id.image);
        ProgressBar progressBar = imageLayout.findViewById(R.id.image_loading_progress_bar);

        ImageLoader.loadImage(fragment, url, imageView, progressBar);

        // The page is inflated without attaching, so it is added here explicitly; destroyItem
        // removes this same view.
        container.addView(imageLayout);
        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
