/*
 * Shows a list of videos, one per entry of a JSON array, with a thumbnail, title, channel name and
 * duration. Each entry must have an "id", which is used both for the thumbnail image address and
 * for the extra passed on click. Tapping the row opens a video detail screen. Tapping the
 * thumbnail plays the video in one of three ways chosen by a stored preference. Both taps do
 * nothing further whenever the shared ad helper reports that it showed an interstitial.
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
import com.video.naruto.shippuden.activity.YoutubePlay;
import com.video.naruto.shippuden.ads.AdSakti;
import com.video.naruto.shippuden.services.MusicPlayerServices;
import com.video.naruto.shippuden.services.VideoPlayServices;
import com.video.naruto.shippuden.utils.ColorGen;
import com.video.naruto.shippuden.utils.JUtils;
import com.video.naruto.shippuden.utils.Preference;
import com.video.naruto.shippuden.utils.SmartUtils;
import com.video.naruto.shippuden.utils.TextDraw;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterMainPageVideo extends RecyclerView.Adapter<AdapterMainPageVideo.ViewHolder> {

    private final JSONArray jarr;
    private final Context context;
    private final SmartUtils smartUtils;
    private final Preference preference;
    private final JUtils jUtils;
    /**
     * Left null when the context is not an Activity; it is only used for the slide transition
     * after starting a screen, and every use checks it for null first.
     */
    private Activity activity;
    private final ColorGen colorGen;
    private final AdSakti adSakti;

    public AdapterMainPageVideo(Context context, JSONArray jarr, AdSakti adSakti) {
        this.context = context;
        this.adSakti = adSakti;
        this.jarr = jarr;
        smartUtils = new SmartUtils(context);
        preference = new Preference(context);
        jUtils = new JUtils();
        colorGen = ColorGen.MATERIAL;
        // A non-Activity context makes the cast throw, which is caught so the adapter still works
        // without transition animations.
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public AdapterMainPageVideo.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_main_page_video, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterMainPageVideo.ViewHolder holder, int position) {
        // Any missing required key, such as "id" or a non-object "snippet", throws here and skips
        // the rest of the binding, so a recycled holder can keep the text and click targets of the
        // row it showed before.
        try {
            final JSONObject json = jarr.getJSONObject(position);
            final String id = json.getString("id");

            // The row container is made visible explicitly on every bind, so a recycled holder
            // never stays hidden.
            holder.content.setVisibility(View.VISIBLE);

            String thumbUrl = "https://i.ytimg.com/vi/"+id+"/mqdefault.jpg";

            // The placeholder is a 120 by 67 rounded rectangle with no text; its colour comes from
            // getRandomColor, so rebinding the same row can show a different placeholder colour.
            int width = 120;
            int height = 67;
            int color = colorGen.getRandomColor();
            TextDraw textDraw = TextDraw.builder().beginConfig().width(width).height(height).endConfig().buildRoundRect("", color, 0);
            // Glide rejects a load with IllegalArgumentException, for example for a destroyed
            // activity, and the plain placeholder is then shown instead.
            try{
                RequestOptions requestOptions = new RequestOptions()
                        .transforms(new CenterCrop(), new RoundedCorners(16))
                        .placeholder(textDraw)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(context).load(thumbUrl).apply(requestOptions).into(holder.thumb);
            } catch (IllegalArgumentException e){
                holder.thumb.setImageDrawable(textDraw);
            }

            // Every branch writes the title and channel fields, even with empty text, because
            // holders are reused and would otherwise show another video's text.
            if(jUtils.has(json, "snippet")){
                final JSONObject snippet = json.getJSONObject("snippet");
                if(jUtils.has(snippet, "title")){
                    String title = snippet.getString("title");
                    holder.title.setText(title);
                } else {
                    holder.title.setText("");
                }

                // The channel title is shown only when both "channelId" and "channelTitle" are
                // present; a title without an id is blanked.
                if(jUtils.has(snippet, "channelId") && jUtils.has(snippet, "channelTitle")){
                    String channelTitle = snippet.getString("channelTitle");
                    holder.channel.setText(channelTitle);
                } else {
                    holder.channel.setText("");
                    holder.channel.setClickable(false);
                }
            } else {
                holder.title.setText("");
                holder.channel.setText("");
            }

            // The duration text is whatever smartUtils.duration returns for the raw "duration"
            // string; when either level is missing, the field is cleared.
            if(jUtils.has(json, "contentDetails")){
                final JSONObject contentDetails = json.getJSONObject("contentDetails");
                if(jUtils.has(contentDetails, "duration")){
                    holder.duration.setText(smartUtils.duration(contentDetails.getString("duration")));
                } else {
                    holder.duration.setText("");
                }
            } else {
                holder.duration.setText("");
            }

            // The click handlers capture the final id of this bind, so each recycled holder gets
            // fresh listeners that point at its current entry.
            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!adSakti.showInterstitial()) {
                        Intent intent = new Intent(context, ViewVideo.class);
                        intent.putExtra("videoId", id);
                        context.startActivity(intent);
                        if (activity != null) {
                            activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
                    }
                }
            });

            holder.thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!adSakti.showInterstitial()) {
                        // A stored value of 0 opens the in-app player screen, 1 starts the video
                        // service with PLAY_VIDEO, and 2 starts the music service with the popup
                        // flag set; any other value ignores the tap.
                        switch (preference.getVideoPlayer()) {
                            case 0:
                                Intent videoActivity = new Intent(context, YoutubePlay.class);
                                videoActivity.putExtra("videoId", id);
                                context.startActivity(videoActivity);
                                if (activity != null) {
                                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                }
                                break;
                            case 1:
                                Intent videoPopup = new Intent(context, VideoPlayServices.class);
                                videoPopup.setAction(VideoPlayServices.PLAY_VIDEO);
                                videoPopup.putExtra("videoId", id);
                                context.startService(videoPopup);
                                break;
                            case 2:
                                Intent audioPopup = new Intent(context, MusicPlayerServices.class);
                                audioPopup.setAction(MusicPlayerServices.PLAY_VIDEO);
                                audioPopup.putExtra("videoId", id);
                                audioPopup.putExtra("showPopUp", true);
                                context.startService(audioPopup);
                                break;
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The row count is read straight from the array on each call, so the caller must notify
        // the adapter after changing the array's contents.
        return jarr.length();
    }

    /**
     * Caches the row's child views once per inflated layout, so binding does not repeat
     * findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout content;
        private final ImageView thumb;
        private final TextView title;
        private final TextView duration;
        private final TextView channel;

        private ViewHolder(@NonNull View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.content);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            duration = itemView.findViewById(R.id.duration);
            channel = itemView.findViewById(R.id.channel);
        }
    }
}
