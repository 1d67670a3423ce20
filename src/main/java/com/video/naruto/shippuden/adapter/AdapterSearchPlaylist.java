/*
 * Turns YouTube playlist results into flat string maps as they are added, then shows each one as a
 * card with its thumbnail, title and item count. add() turns a JSON item into a map whose four
 * keys always hold a string, and onBindViewHolder reads only those maps. A tap first offers an
 * interstitial through AdSakti, and opens YoutubePlayList only when no ad is shown.
 */
package com.video.naruto.shippuden.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.video.naruto.R;
import com.video.naruto.shippuden.activity.YoutubePlayList;
import com.video.naruto.shippuden.ads.AdSakti;
import com.video.naruto.shippuden.utils.ColorGen;
import com.video.naruto.shippuden.utils.JUtils;
import com.video.naruto.shippuden.utils.TextDraw;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * YouTube playlists from the Data API, appended as they arrive. A tap opens the playlist in
 * YoutubePlayList.
 */
public class AdapterSearchPlaylist extends RecyclerView.Adapter<AdapterSearchPlaylist.ViewHolder> {

    private final ArrayList<HashMap<String, String>> list = new ArrayList<>();
    private final Context context;
    private final AdSakti adSakti;
    private final JUtils jUtils;
    private final ColorGen colorGen;
    /**
     * Null when the context is not an Activity; the failed cast is caught, and the slide
     * transition after opening a playlist is then skipped.
     */
    private Activity activity;

    public AdapterSearchPlaylist(Context context, AdSakti adSakti) {
        this.context = context;
        this.adSakti = adSakti;
        jUtils = new JUtils();
        colorGen = ColorGen.MATERIAL;
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * playlist is a playlists-API item: contentDetails.itemCount and, when known, the search
     * snippet (title, thumbnails.medium.url). Missing parts show as empty text or the placeholder.
     */
    public void add(JSONObject playlist, String playlistId) {
        // Every key starts as "" so that onBindViewHolder can call isEmpty() on thumb and set
        // texts without null checks, whatever the JSON lacks.
        HashMap<String, String> map = new HashMap<>();
        map.put("playlistId", playlistId);
        map.put("title", "");
        map.put("thumb", "");
        map.put("count", "");
        try {
            // Each level is checked with jUtils.has before getJSONObject, so a missing snippet,
            // thumbnails or medium node just leaves its "" default.
            if (jUtils.has(playlist, "snippet")) {
                JSONObject snippet = playlist.getJSONObject("snippet");
                if (jUtils.has(snippet, "title")) map.put("title", snippet.getString("title"));
                if (jUtils.has(snippet, "thumbnails")) {
                    JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                    if (jUtils.has(thumbnails, "medium")) {
                        // optString gives "" when url is absent, which the bind treats as no
                        // thumbnail.
                        map.put("thumb", thumbnails.getJSONObject("medium").optString("url"));
                    }
                }
            }
            if (jUtils.has(playlist, "contentDetails")) {
                // itemCount is kept as text; an item with contentDetails but no itemCount shows an
                // empty count.
                map.put("count", playlist.getJSONObject("contentDetails").optString("itemCount"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The map is appended even after a JSONException, so every call adds exactly one row and
        // keeps the fields set before the exception.
        list.add(map);
        // Only the new last position is announced, so rows already bound are not rebound; for
        // example, the third add inserts at position 2.
        notifyItemInserted(list.size() - 1);
    }

    @NonNull
    @Override
    public AdapterSearchPlaylist.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_search_playlist, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterSearchPlaylist.ViewHolder holder, int position) {
        HashMap<String, String> map = list.get(position);
        final String playlistId = map.get("playlistId");
        final String title = map.get("title");
        String thumb = map.get("thumb");

        holder.title.setText(title);
        holder.count.setText(map.get("count"));

        int width = 120;
        int height = 67;
        // A new random colour is drawn on every bind, so a recycled or rebound row's placeholder
        // can change colour.
        int color = colorGen.getRandomColor();
        // The placeholder is a TextDraw of that colour with empty text, sized 120 by 67, shown
        // while Glide loads or when there is no image.
        TextDraw textDraw = TextDraw.builder().beginConfig().width(width).height(height).endConfig().buildRoundRect("", color, 0);

        if (!thumb.isEmpty()) {
            try {
                // Glide crops the image to fill the view, rounds the corners with radius 16, and
                // caches both the source and the transformed image on disk.
                RequestOptions requestOptions = new RequestOptions()
                        .transforms(new CenterCrop(), new RoundedCorners(16))
                        .placeholder(textDraw)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(context).load(thumb).apply(requestOptions).into(holder.thumb);
            } catch (IllegalArgumentException e) {
                // Glide.with throws for a destroyed activity.
                holder.thumb.setImageDrawable(textDraw);
            }
        } else {
            holder.thumb.setImageDrawable(textDraw);
        }

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A true result means an interstitial was shown instead, and this tap opens
                // nothing.
                if (!adSakti.showInterstitial()) {
                    Intent intent = new Intent(context, YoutubePlayList.class);
                    // The playlist id and the shown title travel as the extras playlistId and
                    // playlistName; the title is "" when the item had no snippet.
                    intent.putExtra("playlistId", playlistId);
                    intent.putExtra("playlistName", title);
                    context.startActivity(intent);
                    if (activity != null) {
                        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final CardView cardView;
        private final ImageView thumb;
        private final TextView title;
        private final TextView count;

        private ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            count = itemView.findViewById(R.id.count);
        }
    }
}
