/*
 * Backs a paged RecyclerView list of promos that it holds only as ids in promoIds, while each bind
 * reads the promo itself from RequestManager. Pages are requested through fetchCollectionPage with
 * this adapter as the callback. onSuccess then appends unseen ids and refreshes the list, and
 * binding a row at or past pageLimit requests the next page. As a DownloadListener it keeps per-id
 * download progress in downloadProgressById and pushes changes to rows with a partial payload.
 * Subclasses must set layoutResId in their constructor and supply bindPromo and
 * showsDownloadProgress.
 */
package se.prirevo.app.list;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.prirevo.app.R;
import se.prirevo.app.download.DownloadListener;
import se.prirevo.app.util.DownloadManager;
import se.prirevo.app.util.CoinBalance;
import se.prirevo.app.model.PrireVoPromo;
import se.prirevo.app.network.RequestManager;
import se.prirevo.app.network.ServerHelper;
import se.prirevo.app.network.StringListCallback;

public abstract class BasePrireVoAdapter extends RecyclerView.Adapter<BasePrireVoAdapter.PrireVoViewHolder> implements ItemClickListener, StringListCallback, DownloadListener {

    /**
     * Collection passed to RequestManager for each page fetch; each constant carries a fixed
     * string value.
     */
    public enum PrireVoCollection {
        FEATURED("featured"), POPULAR("popular"), LATEST("latest"), OWNED("owned");

        public final String value;

        PrireVoCollection(String value) {
            this.value = value;
        }
    }

    /**
     * Marker passed to notifyItemChanged so that a bind only updates the progress bar instead of
     * the whole row.
     */
    private enum Payload { DOWNLOAD_CHANGE }

    protected final Fragment fragment;
    protected final PrireVoCollection collection;
    /**
     * Layout inflated for every row; it stays 0 until a subclass constructor assigns it, so it
     * must be set before the first onCreateViewHolder.
     */
    protected int layoutResId;
    /**
     * Download percent per promo id; an absent key means the row shows no download.
     */
    private final Map<String, Integer> downloadProgressById = new HashMap<>();
    protected int page;
    /**
     * Row position whose binding triggers the next page; it starts at 10 and grows by 20 with each
     * page requested.
     */
    protected int pageLimit;

    /**
     * Ordered ids shown by the list; onSuccess keeps it free of duplicates.
     */
    protected List<String> promoIds = new ArrayList<>();

    private LoadStateListener loadStateListener;
    private PromoClickListener promoClickListener;

    public BasePrireVoAdapter(Fragment fragment, PromoClickListener promoClickListener, PrireVoCollection collection) {
        this.fragment = fragment;
        this.promoClickListener = promoClickListener;
        this.collection = collection;

        this.page = 0;
        this.pageLimit = 10;
    }

    @Override
    public PrireVoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                layoutResId, viewGroup, false);
        return new PrireVoViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(PrireVoViewHolder prireVoViewHolder, int i) {
        String promoId = promoIds.get(i);
        PrireVoPromo prireVoPromo = RequestManager.getInstance().getPromo(promoId);

        // This runs before the null check below, so even a blank placeholder row can trigger
        // paging. Example: binding position 10 with pageLimit 10 requests page 1 and raises the
        // limit to 30, and the next request comes at position 30 for page 2.
        if (i >= pageLimit) {
            loadPage(++page);
        }

        Context context = prireVoViewHolder.itemView.getContext();
        // Without a context or a cached promo the row is blanked and bindPromo is skipped, so
        // recycled views keep no stale data.
        if (context == null || prireVoPromo == null) {
            prireVoViewHolder.nameText.setText("");
            prireVoViewHolder.descriptionText.setText("");
            prireVoViewHolder.priceText.setVisibility(View.GONE);
            prireVoViewHolder.creditImage.setVisibility(View.GONE);
            prireVoViewHolder.downloadProgress.setVisibility(View.GONE);
            prireVoViewHolder.image.setImageDrawable(null);
            return;
        }

        // A positive price shows as its number, otherwise as the free text. Only the not-valid
        // branch below keeps this text; for a valid promo it is always replaced or hidden.
        String priceText = (prireVoPromo.getPrice() > 0
                ? String.valueOf(prireVoPromo.getPrice())
                : context.getString(R.string.buy_free_prirevo_text));
        int priceVisibility = View.VISIBLE;
        int creditVisibility = View.GONE;

        Integer progress = downloadProgressById.get(promoId);

        // Progress shows only for a valid promo, in a subclass that opts in, whose id has a stored
        // progress; setDownloadProgress then hides the price and credit image.
        if(prireVoPromo.isValid() && showsDownloadProgress() && progress != null) {
            priceVisibility = View.GONE;
            prireVoViewHolder.setDownloadProgress(progress);
        } else if(!prireVoPromo.isValid()) {
            creditVisibility = View.VISIBLE;
            prireVoViewHolder.downloadProgress.setVisibility(View.GONE);
        } else {
            prireVoViewHolder.downloadProgress.setVisibility(View.GONE);
            if(prireVoPromo.isUpdateAvailable(context)) {
                priceText = context.getString(R.string.update_available_prirevo_text);
            } else if(prireVoPromo.isInstalled(context)) {
                priceText = context.getString(R.string.installed_prirevo_text);
            } else if(canShowOwned()) {
                priceText = context.getString(R.string.owned_prirevo_text);
            } else {
                priceVisibility = View.GONE;
            }
        }

        prireVoViewHolder.nameText.setText(prireVoPromo.getName());
        prireVoViewHolder.descriptionText.setText(prireVoPromo.getShortDescription());
        prireVoViewHolder.priceText.setText(priceText);
        prireVoViewHolder.priceText.setVisibility(priceVisibility);
        prireVoViewHolder.creditImage.setVisibility(creditVisibility);

        // Reached only when both the context and the promo are present.
        bindPromo(prireVoViewHolder, i, prireVoPromo);
    }

    /**
     * By default the owned label is shown; an override returning false hides the price instead.
     */
    protected boolean canShowOwned() {
        return true;
    }

    protected abstract void bindPromo(PrireVoViewHolder prireVoViewHolder, int i, PrireVoPromo prireVoPromo);

    @Override
    public void onBindViewHolder(PrireVoViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full rebind, which the RecyclerView base routes to the
        // two-argument onBindViewHolder.
        if(payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            // Only the newest payload is inspected: DOWNLOAD_CHANGE just moves the progress bar,
            // and anything else falls back to a full rebind.
            Object obj = payloads.get(payloads.size() - 1);

            if(obj instanceof Payload) {
                switch((Payload) payloads.get(payloads.size() - 1)) {
                    case DOWNLOAD_CHANGE:
                        String promoId = promoIds.get(position);
                        holder.setDownloadProgress(downloadProgressById.get(promoId));
                }
            } else {
                super.onBindViewHolder(holder, position, payloads);
            }
        }
    }

    @Override
    public int getItemCount() {
        return promoIds.size();
    }

    @Override
    public void onItemClick(int position) {
        // The promo may be missing from RequestManager, in which case null is passed on to the
        // click listener.
        String promoId = promoIds.get(position);
        PrireVoPromo prireVoPromo = RequestManager.getInstance().getPromo(promoId);
        promoClickListener.onPromoClick(prireVoPromo);
    }

    @Override
    public void onSuccess(List<String> result) {
        // Ids already present are skipped, so a reload without a reset only appends new ones and
        // keeps existing rows in place. Each new id takes its current progress from
        // DownloadManager.
        for(String promoId : result) {
            if(!promoIds.contains(promoId)) {
                promoIds.add(promoId);
                downloadProgressById.put(promoId, DownloadManager.getInstance().getProgress(promoId));
            }
        }

        notifyDataSetChanged();

        if(loadStateListener != null) {
            // Counts every listed id, including those from earlier pages, not just this result.
            boolean itemsExist = promoIds.size() != 0;
            loadStateListener.onLoadStateChanged(itemsExist);
        }
    }

    @Override
    public void onError(ServerHelper.RequestErrorResult error) {
        // A failed fetch reports no items, whatever ids are already listed.
        if(loadStateListener != null) {
            loadStateListener.onLoadStateChanged(false);
        }
    }

    @Override
    public void onSuccess(String promoId) {
        // A finished download drops its progress and fully rebinds the row so that the price label
        // returns.
        downloadProgressById.remove(promoId);
        notifyItemChanged(promoIds.indexOf(promoId));
    }

    @Override
    public void onProgress(String promoId, int progress) {
        // The payload makes onBindViewHolder update only the bar, without rebinding the text and
        // image.
        downloadProgressById.put(promoId, progress);
        notifyItemChanged(promoIds.indexOf(promoId), Payload.DOWNLOAD_CHANGE);
    }

    @Override
    public void onFailure(String promoId, ServerHelper.RequestErrorResult error) {
        // A failed download is treated like a finished one: the progress is cleared and the row
        // fully rebound.
        downloadProgressById.remove(promoId);
        notifyItemChanged(promoIds.indexOf(promoId));
    }

    public void setLoadStateListener(LoadStateListener loadStateListener) {
        this.loadStateListener = loadStateListener;
    }

    /**
     * Progress callbacks arrive only while registered. LatestPrireVoFragment registers in
     * onResume and unregisters in onPause.
     */
    public void registerDownloadListener() {
        DownloadManager.getInstance().addListener(this);
    }

    public void unregisterDownloadListener() {
        DownloadManager.getInstance().removeListener(this);
    }

    public void refreshItem(String promoId) {
        // Notifies only when the id is listed.
        if(promoIds != null && promoIds.indexOf(promoId) > -1) {
            notifyItemChanged(promoIds.indexOf(promoId));
        }
    }

    public final void refreshIfOnline(boolean cleanCache, boolean resetState) {
        // The reload is skipped entirely when CoinBalance reports no connection.
        if(!CoinBalance.isOnline()) {
            return;
        }
        reloadPromos(cleanCache, resetState);
    }

    protected void reloadPromos(boolean cleanCache, boolean resetState) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        // Paging restarts from page 0 with the first threshold of 10; without an attached fragment
        // context nothing happens.
        page = 0;
        pageLimit = 10;
        // Without resetState the old ids stay visible and onSuccess merges the new ones into them.
        if(resetState) {
            promoIds.clear();
            notifyDataSetChanged();
        }

        // Page 0 uses the caller's cleanCache flag, while later pages in loadPage always pass
        // true.
        RequestManager.getInstance()
                .fetchCollectionPage(context, collection, page, this, cleanCache);
    }

    protected void loadPage(int page) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        // The threshold is raised before the fetch, so further binds below it do not request the
        // same page again.
        pageLimit = pageLimit + 20;

        RequestManager.getInstance().fetchCollectionPage(context, collection, page, this, true);
    }

    /**
     * Returning true lets a row replace its price label with a download progress bar.
     */
    protected abstract boolean showsDownloadProgress();

    class PrireVoViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView creditImage;
        ProgressBar imageProgress;
        TextView nameText;
        TextView descriptionText;
        TextView priceText;
        ProgressBar downloadProgress;

        PrireVoViewHolder(View itemView, final ItemClickListener itemClickListener) {
            super(itemView);
            image = itemView.findViewById(R.id.smart_face_list_item_image);
            creditImage = itemView.findViewById(R.id.smart_face_item_credit_image);
            imageProgress = itemView.findViewById(R.id.smart_face_list_item_image_loading_progress);
            nameText = itemView.findViewById(R.id.smart_face_list_item_name);
            descriptionText = itemView.findViewById(R.id.smart_face_item_description);
            priceText = itemView.findViewById(R.id.smart_face_item_price);
            downloadProgress = itemView.findViewById(R.id.smart_face_item_download_progress);
            View linearLayout = itemView.findViewById(R.id.smart_face_list_item_container);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While the item is being removed or laid out the position is NO_POSITION, and
                    // such clicks are dropped.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        itemClickListener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }

        void setDownloadProgress(int progress) {
            priceText.setVisibility(View.GONE);
            creditImage.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.VISIBLE);
            // Animated progress needs API 24; older versions set the value directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                downloadProgress.setProgress(progress, true);
            } else {
                downloadProgress.setProgress(progress);
            }
        }
    }
}
