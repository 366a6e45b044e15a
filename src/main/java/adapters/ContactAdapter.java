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
import java.util.HashMap;
import java.util.List;

/**
 * allNames keeps every name read from the cursor and visibleNames the filtered subset. Row count
 * and binding use only visibleNames.
 */
public class ContactAdapter extends RecyclerView.Adapter implements Filterable {
    private Context context;
    private Cursor cursor;
    private ContactClickListener listener;
    private List<String> allNames;
    private List<String> visibleNames;
    private HashMap<String,String> contactIds = new HashMap<>();

    public ContactAdapter(Context context, Cursor cursor){
        this.context = context;
        this.cursor = cursor;
        allNames = new ArrayList<>();
        visibleNames = new ArrayList<>();

        // The cursor is read only here. A null or empty cursor gives an empty list, and later
        // cursor changes are not picked up.
        if(cursor!=null && cursor.moveToFirst()){
            do{
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                allNames.add(name);
                visibleNames.add(name);
                // Display names are the map keys, so two contacts with the same name both resolve
                // to the id read last.
                contactIds.put(name,id);
            }while(cursor.moveToNext());
        }
    }

    public void setContactClickListener(ContactClickListener listener){
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return visibleNames.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Matching is a case-insensitive substring test with the query trimmed. An empty
                // query restores the full list.
                String q = charSequence.toString().toLowerCase().trim();
                // visibleNames is rebuilt in place, so r.values is the same list the adapter
                // reads.
                visibleNames.clear();

                if(q.isEmpty()){
                    visibleNames.addAll(allNames);
                }else{
                    for(String name : allNames){
                        if(name.toLowerCase().contains(q)){
                            visibleNames.add(name);
                        }
                    }
                }

                FilterResults r = new FilterResults();
                r.values = visibleNames;
                return r;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
               // The results object is not read because visibleNames was already updated in
               // performFiltering.
               notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindContact((ContactViewHolder) holder,position);
    }

    public void bindContact(ContactViewHolder viewHolder, int position) {
        viewHolder.nameText.setText(visibleNames.get(position));
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View contactView = layoutInflater.inflate(R.layout.item_list_view_contact, parent, false);
        ContactViewHolder contactViewHolder = new ContactViewHolder(contactView);
        return contactViewHolder;
    }

    class ContactViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener{
         TextView nameText;
         CardView card;
        public ContactViewHolder(View view){
            super(view);
            card = view.findViewById(R.id.card);
            card.setOnClickListener(this);
            nameText = view.findViewById(R.id.txt_name);
        }


        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.card){
                    Log.e("TAG", "tvName: "+nameText.getText());
                    // The id is found from the shown text. The click is dropped when there is no
                    // listener or the text has no id entry.
                    if(listener!=null && contactIds.containsKey(nameText.getText()))
                        listener.onContactClick(nameText.getText().toString(), contactIds.get(nameText.getText()));
            }

        }
    }

    public  interface ContactClickListener{
        void onContactClick(String displayName, String id);
    }
}
