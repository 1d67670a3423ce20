/*
 * Binds a JSONArray of promoted entries to cards, reading each entry's texts at bind time and
 * opening its link through an ACTION_VIEW intent on tap. The array is read in place, with no copy
 * kept, so its current length is the row count.
 */
package com.video.naruto.shippuden.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.video.naruto.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The promoted entries {"title", "description", "link"}; a tap opens the link.
 */
public class AdapterPromote extends RecyclerView.Adapter<AdapterPromote.ViewHolder> {

    private final Context context;
    private final JSONArray jdata;

    public AdapterPromote(Context context, JSONArray jdata) {
        this.context = context;
        this.jdata = jdata;
    }

    @NonNull
    @Override
    public AdapterPromote.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_promote, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            // A JSONException from any missing key ends binding for this row at that point,
            // leaving untouched the texts and click listener not yet set; "link" is read first, so
            // a missing link stops everything.
            JSONObject json = jdata.getJSONObject(position);
            final String link = json.getString("link");
            holder.title.setText(json.getString("title"));
            holder.description.setText(json.getString("description"));

            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Any app that handles the link may open it; when none does, the exception
                        // is printed and the tap does nothing.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jdata.length();
    }

    /**
     * Looks up the card and its two text views once per inflated row, so binds avoid repeated
     * findViewById calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final CardView cardView;
        private final TextView title;
        private final TextView description;

        private ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
        }
    }
}
