/*
 * Lists phone contacts in a RecyclerView with a text filter. The constructor copies each cursor
 * row's display name and id into parallel lists once. The Filter from getFilter builds new
 * filtered lists and swaps them in, and rows are bound from the visible names. A click on a row's
 * card reports that row's name and its visible id to the ContactClickListener set through
 * setContactClickListener, if there is one.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.aldabex.christmasringtones.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * allNames keeps every name read from the cursor and visibleNames the filtered subset; contactIds
 * and visibleIds hold the id of each, at the same index. Row count and binding use only
 * visibleNames.
 */
public class ContactAdapter extends RecyclerView.Adapter implements Filterable {
    private Context context;
    private Cursor cursor;
    private ContactClickListener listener;
    private List<String> allNames;
    private List<String> visibleNames;
    private List<String> contactIds = new ArrayList<>();
    private List<String> visibleIds = new ArrayList<>();

    public ContactAdapter(Context context, Cursor cursor){
        this.context = context;
        this.cursor = cursor;
        allNames = new ArrayList<>();
        visibleNames = new ArrayList<>();

        // A null or empty cursor leaves all four lists empty, so getItemCount returns 0. The rows
        // are copied here once, so later changes to the cursor never reach the lists.
        if(cursor!=null && cursor.moveToFirst()){
            do{
                // Both the _ID and DISPLAY_NAME columns must be in the cursor's projection. Each
                // column index is looked up again for every row.
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                allNames.add(name);
                visibleNames.add(name);
                // Each id is added right after its name, so index i of the id lists always matches
                // index i of the name lists.
                contactIds.add(id);
                visibleIds.add(id);
            }while(cursor.moveToNext());
        }
    }

    public void setContactClickListener(ContactClickListener listener){
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Only the filtered names are counted, so after a filter the RecyclerView shows just the
        // matches.
        return visibleNames.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // The query is lower-cased and trimmed, and each name is lower-cased before a
                // substring test, so matching ignores case and surrounding spaces. For example, "
                // AN " becomes "an" and matches both "Anna" and "Dan".
                String q = charSequence.toString().toLowerCase().trim();
                // This runs on a worker thread, so new lists are built here and only
                // publishResults, on the UI thread, hands them to the adapter.
                List<String> names = new ArrayList<>();
                List<String> ids = new ArrayList<>();

                // An empty or all-space query restores the full lists.
                if(q.isEmpty()){
                    names.addAll(allNames);
                    ids.addAll(contactIds);
                }else{
                    // Walking allNames by index lets the id at the same index in contactIds follow
                    // each matching name.
                    for(int i = 0; i < allNames.size(); i++){
                        if(allNames.get(i).toLowerCase().contains(q)){
                            names.add(allNames.get(i));
                            ids.add(contactIds.get(i));
                        }
                    }
                }

                FilterResults r = new FilterResults();
                // Both lists travel in one FilterResults value, with names at index 0 and ids at
                // index 1. publishResults reads them back in that order.
                r.values = Arrays.asList(names, ids);
                return r;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
               List<List<String>> lists = (List<List<String>>) filterResults.values;
               visibleNames = lists.get(0);
               visibleIds = lists.get(1);
               // Whole lists are replaced, so a full refresh is signalled instead of per-item
               // notifications.
               notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only creates ContactViewHolder instances, so this cast holds.
        bindContact((ContactViewHolder) holder,position);
    }

    public void bindContact(ContactViewHolder viewHolder, int position) {
        // position indexes visibleNames, the same list that getItemCount counts.
        viewHolder.nameText.setText(visibleNames.get(position));
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // The view is inflated with attachToRoot false so that the RecyclerView can add it itself.
        View contactView = layoutInflater.inflate(R.layout.item_list_view_contact, parent, false);
        return new ContactViewHolder(contactView);
    }

    class ContactViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener{
         TextView nameText;
         CardView card;
        public ContactViewHolder(View view){
            super(view);
            // Only the card is given the click listener, and onClick checks the card's id before
            // acting.
            card = view.findViewById(R.id.card);
            card.setOnClickListener(this);
            nameText = view.findViewById(R.id.txt_name);
        }


        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.card){
                    Log.e("TAG", "tvName: "+nameText.getText());
                    // The id is the one at this row's position. The click is dropped when there is
                    // no listener or the row has no position.
                    if(listener!=null && getAdapterPosition() != RecyclerView.NO_POSITION)
                        listener.onContactClick(nameText.getText().toString(), visibleIds.get(getAdapterPosition()));
            }

        }
    }

    /**
     * Receives the display name shown on the clicked row and that row's id from the cursor's _ID
     * column.
     */
    public  interface ContactClickListener{
        void onContactClick(String displayName, String id);
    }
}
