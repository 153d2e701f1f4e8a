/*
 * Lists the device's email accounts by provider and reports the one the user taps. onViewCreated
 * asks EmailConnectionManager to fetch accounts, with this dialog as the callback.
 * onAccountsFetched then either shows a not-found message or fills a list with one row per
 * account. Tapping a row passes the row's provider and email text to the listener and closes the
 * dialog.
 */
package se.prirevo.app.dialog;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.prirevo.app.R;
import se.prirevo.app.settings.EmailConnectListener;
import se.prirevo.engine.prirevo.connection.email.AccountsCallback;
import se.prirevo.engine.prirevo.connection.email.EmailConnectionManager;
import se.prirevo.engine.prirevo.connection.email.EmailProviderType;

public class SelectEmailDialog extends BaseListDialog implements AccountsCallback {


    /**
     * Optional; a tap with no listener just closes the dialog.
     */
    private EmailConnectListener listener;
    private EmailAdapter adapter;

    @Override
    public void onAccountsFetched(Map<EmailProviderType, Account[]> accounts) {
        View contentView = getView();
        // The fetch can finish after the view is gone, in which case the dialog is closed instead
        // of updated.
        if (contentView == null) {
            dismiss();
            return;
        }

        boolean accountsFound = false;
        // True as soon as any provider has at least one account; for example, one provider with
        // none and another with one counts as found, while an empty map does not.
        for (Account[] accountsForProvider : accounts.values()) {
            if (accountsForProvider.length > 0) {
                accountsFound = true;
                break;
            }
        }

        contentView.findViewById(R.id.base_list_dialog_progressbar).setVisibility(View.GONE);

        Context context = getContext();

        // A detached fragment is treated like finding no accounts: the message is shown instead of
        // a list.
        if (context == null || !accountsFound) {
            TextView textView = contentView.findViewById(R.id.base_list_dialog_text);
            textView.setText(R.string.settings_email_could_not_find_emails);
            textView.setVisibility(View.VISIBLE);
        } else {
            RecyclerView recyclerView = contentView.findViewById(R.id.base_list_dialog_recycle_view);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            adapter = new EmailAdapter(accounts);
            recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = getContext();
        // Without a context, no fetch starts, so onAccountsFetched is never called for this view.
        if (context == null) {
            return;
        }

        EmailConnectionManager.getInstance(context).fetchAccounts(context, this);
    }

    public static SelectEmailDialog newInstance(Context context, String titleText, String bodyText) {
        SelectEmailDialog dialog = new SelectEmailDialog();
        Bundle args = BaseListDialog.createArguments(titleText, bodyText, null, context.getString(R.string.base_dialog_cancel_button));
        dialog.setArguments(args);
        return dialog;
    }

    public SelectEmailDialog setListener(EmailConnectListener listener) {
        this.listener = listener;
        return this;
    }

    public SelectEmailDialog setCancelClickListener(View.OnClickListener clickListener) {
        // Stores the listener in the field inherited from BaseListDialog.
        this.buttonClickListener = clickListener;
        return this;
    }

    @Override
    public String getDialogName() {
        return "SelectEmailDialog";
    }

    private class AccountItem {

        private EmailProviderType providerType;
        private String email;

        AccountItem(EmailProviderType providerType, String email) {
            this.providerType = providerType;
            this.email = email;
        }
    }

    private class EmailAdapter extends RecyclerView.Adapter<EmailViewHolder> {
        private List<AccountItem> items = new ArrayList<>();

        EmailAdapter(Map<EmailProviderType, Account[]> accounts) {
            // Flattens the map into one row per account in the map's key iteration order, so rows
            // of the same provider stay together.
            for (EmailProviderType type : accounts.keySet()) {
                for (Account account : accounts.get(type)) {
                    items.add(new AccountItem(type, account.name));
                }
            }
        }

        @Override
        public void onBindViewHolder(EmailViewHolder holder, int position) {
            AccountItem accountItem = items.get(position);
            holder.bind(accountItem);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public EmailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_text_list_item, parent, false);
            View imageView = itemView.findViewById(R.id.list_item_image);
            // Rows are text only, so the image in the shared item layout is hidden.
            imageView.setVisibility(View.GONE);
            return new EmailViewHolder(itemView);
        }
    }

    private class EmailViewHolder extends RecyclerView.ViewHolder {
        /**
         * Not final because bind sets it each time a recycled holder shows a new account; the
         * click handler reads the current value.
         */
        private EmailProviderType providerType;
        private final TextView labelView;

        EmailViewHolder(View itemView) {
            super(itemView);

            labelView = itemView.findViewById(R.id.list_item_text);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The email is read back from the label, which bind filled with the
                        // account name.
                        listener.onEmailProviderSelected(providerType, (String) labelView.getText());
                    }
                    dismiss();
                }
            });
        }

        void bind(AccountItem item) {
            labelView.setText(item.email);
            providerType = item.providerType;
        }
    }
}
