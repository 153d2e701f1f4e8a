/*
 * Receives the adapter position of a clicked row from the view holder.
 */
package se.prirevo.app.list;

interface ItemClickListener {
    void onItemClick(int position);
}
