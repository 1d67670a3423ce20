/*
 * Base adapter for the stored-video lists: each row is a HashMap read straight from the shared
 * list, and its thumbnail is fetched from YouTube's image host by videoId. Subclasses only choose
 * the list passed to the constructor, and they may change it through the package-visible field,
 * calling notify themselves. A tap goes through AdSakti's interstitial first and opens ViewVideo
 * with the videoId only when no ad shows.
 */
package com.video.naruto.shippuden.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.video.naruto.R;
import com.video.naruto.shippuden.activity.ViewVideo;
import com.video.naruto.shippuden.ads.AdSakti;
import com.video.naruto.shippuden.utils.ColorGen;
import com.video.naruto.shippuden.utils.SmartUtils;
import com.video.naruto.shippuden.utils.TextDraw;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of stored videos (keys videoId, title, duration and, where stored, channel). A tap opens
 * ViewVideo.
 */
abstract class AdapterVideo extends RecyclerView.Adapter<AdapterVideo.ViewHolder> {

    /**
     * Package-visible and held by reference, so subclasses such as AdapterHistory can empty it;
     * any change needs a notify call to reach the screen.
     */
    final ArrayList<HashMap<String, String>> list;
    private final Context context;
    private final AdSakti adSakti;
    private final SmartUtils smartUtils;
    private final ColorGen colorGen;
    /**
     * Null when the context is not an Activity, which only skips the slide transition.
     */
    private Activity activity;

    AdapterVideo(Context context, AdSakti adSakti, ArrayList<HashMap<String, String>> list, SmartUtils smartUtils) {
        this.context = context;
        this.adSakti = adSakti;
        this.list = list;
        this.smartUtils = smartUtils;
        colorGen = ColorGen.MATERIAL;
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_video, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HashMap<String, String> map = list.get(position);
        final String videoId = map.get("videoId");

        // A fresh TextDraw of a random colour, sized 120 by 67 with no text, is built on each bind
        // and serves as the loading and fallback image.
        TextDraw textDraw = TextDraw.builder().beginConfig().width(120).height(67).endConfig().buildRoundRect("", colorGen.getRandomColor(), 0);
        try {
            RequestOptions requestOptions = new RequestOptions()
                    .transforms(new CenterCrop(), new RoundedCorners(16))
                    .placeholder(textDraw)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            // The image path is built from the videoId alone, using the mqdefault.jpg name on
            // YouTube's image host; the rows store no thumbnail of their own.
            Glide.with(context).load("https://i.ytimg.com/vi/" + videoId + "/mqdefault.jpg").apply(requestOptions).into(holder.thumb);
        } catch (IllegalArgumentException e) {
            // Glide.with rejects a destroyed activity with an IllegalArgumentException, and the
            // row then shows just the placeholder.
            holder.thumb.setImageDrawable(textDraw);
        }

        holder.title.setText(map.get("title"));
        // channel is present only where the source table stores it, so map.get may return null
        // here.
        holder.channel.setText(map.get("channel"));
        // The stored duration text is passed through smartUtils.duration for display.
        holder.duration.setText(smartUtils.duration(map.get("duration")));

        holder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A true result means an interstitial was shown instead, and this tap opens
                // nothing.
                if (!adSakti.showInterstitial()) {
                    Intent intent = new Intent(context, ViewVideo.class);
                    intent.putExtra("videoId", videoId);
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

    /**
     * Static, unlike the holders of the other adapters, so it holds no reference to the adapter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout content;
        private final ImageView thumb;
        private final TextView title;
        private final TextView channel;
        private final TextView duration;

        private ViewHolder(@NonNull View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.content);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            channel = itemView.findViewById(R.id.channel);
            duration = itemView.findViewById(R.id.duration);
        }
    }
}
