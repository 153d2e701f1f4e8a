/*
 * Lets the user pick a launcher app from a list. When the view is created, a background task asks
 * the package manager for every activity matching ACTION_MAIN with CATEGORY_LAUNCHER. Back on the
 * main thread, it builds an adapter from that result and the launch type stored in the arguments.
 * The adapter first shows only apps whose package name contains one of the launch type's aliases,
 * and the checkbox switches between that filtered list and the full one. Tapping a row hands the
 * chosen ResolveInfo to the listener and closes the dialog.
 */
package se.prirevo.app.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.prirevo.app.R;
import se.prirevo.app.settings.ResolveInfoCallback;
import se.prirevo.engine.gfx.geometry.LaunchIntentType;

public class AppSelectDialog extends BaseListDialog {

    /**
     * Created only once the package query returns, so the checkbox handler and row clicks that
     * read it can only fire after that point.
     */
    private AppAdapter adapter;
    /**
     * Optional; when null, a tapped row just closes the dialog.
     */
    private ResolveInfoCallback listener;

    @Override
    public String getDialogName() {
        return "SelectAppDialog";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Running on the thread pool executor lets the query proceed alongside other AsyncTasks
        // instead of waiting in the default serial queue.
        new AsyncTask<Void, Void, List<ResolveInfo>>() {
            @Override
            protected List<ResolveInfo> doInBackground(Void... voids) {
                Context context = getContext();
                // The fragment may already be detached when the task runs; returning null makes
                // onPostExecute skip all UI work.
                if (context == null) {
                    return null;
                }
                PackageManager packageManager = context.getPackageManager();
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                return packageManager.queryIntentActivities(intent, 0);
            }

            @Override
            protected void onPostExecute(List<ResolveInfo> resolveInfos) {
                Context context = getContext();
                View contentView = getView();
                // All three checks are needed because the dialog can be closed or its view
                // destroyed while the query runs; in that case the result is simply dropped.
                if (contentView != null && context != null && resolveInfos != null) {
                    contentView.findViewById(R.id.base_list_dialog_progressbar).setVisibility(View.GONE);

                    RecyclerView recyclerView = contentView.findViewById(R.id.base_list_dialog_recycle_view);
                    // The launch type is read from the key newInstance stores, and the adapter
                    // applies the filtered view as soon as it is constructed.
                    adapter = new AppAdapter(resolveInfos, (LaunchIntentType) getArguments().getSerializable("launchType"));
                    recyclerView.setAdapter(adapter);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                    recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

                    CheckBox checkBox = contentView.findViewById(R.id.base_list_dialog_checkbox);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                            // Checked shows every launcher app; unchecked goes back to the
                            // alias-filtered list.
                            adapter.applyFilter(checked);
                        }
                    });
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static AppSelectDialog newInstance(Context context, LaunchIntentType launchType) {
        Bundle args = BaseListDialog.createArguments(context.getString(R.string.select_app_to_launch_title), null, context.getString(R.string.select_app_to_launch_checkbox_text), context.getString(R.string.base_dialog_cancel_button));
        // Read back in onPostExecute under the same key.
        args.putSerializable("launchType", launchType);
        AppSelectDialog dialog = new AppSelectDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public AppSelectDialog setListener(ResolveInfoCallback listener) {
        this.listener = listener;
        return this;
    }

    class AppViewHolder extends RecyclerView.ViewHolder {
        private final PackageManager packageManager;
        private final ImageView iconView;
        private final TextView labelView;

        public AppViewHolder(View itemView) {
            super(itemView);

            packageManager = itemView.getContext().getPackageManager();
            iconView = itemView.findViewById(R.id.list_item_image);
            labelView = itemView.findViewById(R.id.list_item_text);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The position is resolved against the adapter's visible list, so after a
                        // filter change it maps to whichever list is on screen.
                        listener.onAppSelected(adapter.getApp(getAdapterPosition()));
                    }
                    // Dismisses whether or not a listener is set.
                    dismiss();
                }
            });
        }

        public void bind(ResolveInfo resolveInfo) {
            iconView.setImageDrawable(resolveInfo.loadIcon(packageManager));
            labelView.setText(resolveInfo.loadLabel(packageManager));
        }
    }

    private class AppAdapter extends RecyclerView.Adapter<AppViewHolder> {

        private final List<ResolveInfo> allApps;
        private final LaunchIntentType launchType;

        /**
         * Holds either a fresh filtered list or the same list object as allApps, depending on the
         * last applyFilter call; binding, counting and getApp all read from it.
         */
        private List<ResolveInfo> visibleApps = new ArrayList<>();

        AppAdapter(List<ResolveInfo> resolveInfos, LaunchIntentType launchType) {
            this.allApps = resolveInfos;
            this.launchType = launchType;

            applyFilter(false);
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            ResolveInfo resolveInfo = visibleApps.get(position);
            holder.bind(resolveInfo);
        }

        public ResolveInfo getApp(int position) {
            return visibleApps.get(position);
        }

        @Override
        public int getItemCount() {
            return visibleApps.size();
        }

        public void applyFilter(boolean showAll) {
            // filterApps builds a new list on each call, so switching back to filtered rescans
            // every app.
            visibleApps = showAll ? allApps : filterApps();
            // A full refresh is used because the list can change both size and contents at once.
            notifyDataSetChanged();
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_text_list_item, parent, false));
        }

        private List<ResolveInfo> filterApps() {
            List<ResolveInfo> filteredApps = new ArrayList<>();

            for (ResolveInfo app : allApps) {
                for (String alias : launchType.aliases) {
                    // Only the package name is lowercased, so an alias containing uppercase
                    // letters can never match; for example, with alias "mail", the package
                    // "com.Example.Mail" becomes "com.example.mail" and is kept.
                    if (app.activityInfo.packageName.toLowerCase().contains(alias)) {
                        filteredApps.add(app);
                        // Stops at the first matching alias, so an app that matches several
                        // aliases is added only once.
                        break;
                    }
                }
            }

            return filteredApps;
        }
    }
}
