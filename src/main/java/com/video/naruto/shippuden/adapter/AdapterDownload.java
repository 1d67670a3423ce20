/*
 * Lists download rows loaded once from DownloadDB and keeps them current by patching the row maps
 * from DownloadServices broadcasts. The constructor registers the receiver and hands it to the
 * Download activity. Each broadcast finds its row by dlid, overwrites that row's downloaded, size
 * and state values and rebinds only that row. onBindViewHolder draws the title, thumbnail and
 * progress from the same maps through DownloadUtils.
 */
package com.video.naruto.shippuden.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.video.naruto.R;
import com.video.naruto.shippuden.activity.Download;
import com.video.naruto.shippuden.ads.AdSakti;
import com.video.naruto.shippuden.database.DownloadDB;
import com.video.naruto.shippuden.dialog.DownloadProgress;
import com.video.naruto.shippuden.services.DownloadServices;
import com.video.naruto.shippuden.utils.ColorGen;
import com.video.naruto.shippuden.utils.DownloadUtils;
import com.video.naruto.shippuden.utils.ShareUtils;
import com.video.naruto.shippuden.utils.TextDraw;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * The downloads of DownloadDB, newest first, kept up to date from DownloadServices' broadcasts.
 * A tap shares a finished one and shows the progress of any other.
 */
public class AdapterDownload extends RecyclerView.Adapter<AdapterDownload.ViewHolder> {

    private final Context context;
    private final AdSakti adSakti;
    private final ShareUtils shareUtils;
    private final DownloadUtils downloadUtils;
    /**
     * A snapshot of DownloadDB taken in the constructor. Rows are never added or removed; the
     * receiver only updates their maps.
     */
    private final ArrayList<HashMap<String, String>> list;
    /**
     * Built once and shared by every bind, while the placeholder is applied per row.
     */
    private final RequestOptions requestOptions;

    public AdapterDownload(Context context, DownloadDB downloadDB, AdSakti adSakti, Download download, ShareUtils shareUtils) {
        this.context = context;
        this.adSakti = adSakti;
        this.shareUtils = shareUtils;
        downloadUtils = new DownloadUtils(context);
        list = downloadDB.list();
        requestOptions = new RequestOptions()
                .transforms(new CenterCrop(), new RoundedCorners(16))
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // StringUtils.equals compares without failing on null, so a broadcast with no dlid
                // matches only a row whose dlid is also null.
                String dlid = intent.getStringExtra("dlid");
                // A broadcast whose dlid matches no row in the snapshot is dropped.
                for (int i = 0; i < list.size(); i++) {
                    HashMap<String, String> map = list.get(i);
                    if (StringUtils.equals(map.get("dlid"), dlid)) {
                        // Counts arrive as longs and are stored as strings like the other map
                        // values; for example, 5242880 becomes the text 5242880. A missing extra
                        // becomes "0".
                        map.put("downloaded", String.valueOf(intent.getLongExtra("downloaded", 0)));
                        map.put("size", String.valueOf(intent.getLongExtra("size", 0)));
                        map.put("state", intent.getStringExtra("state"));
                        // Only this row is rebound. The break stops at the first match, so a dlid
                        // listed twice updates only its first row.
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
        };
        DownloadServices.register(context, receiver);
        // the activity unregisters it when destroyed
        download.setBroadcastReceiver(receiver);
    }

    @NonNull
    @Override
    public AdapterDownload.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_download, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HashMap<String, String> map = list.get(position);
        // Declared final so that the click listener captures this row's id.
        final String dlid = map.get("dlid");

        holder.title.setText(map.get("title"));
        // Reads the same map that the receiver updates, so progress changes appear on the rebind
        // that notifyItemChanged triggers.
        downloadUtils.display(holder.progress, holder.state, map);
        // A new 120 by 67 block, about 16:9, is built in a random colour on each bind, so a
        // recycled row's placeholder colour can change.
        TextDraw textDraw = TextDraw.builder().beginConfig().width(120).height(67).endConfig().buildRoundRect("", ColorGen.MATERIAL.getRandomColor(), 0);
        Glide.with(context).load(map.get("thumb")).apply(requestOptions).apply(RequestOptions.placeholderOf(textDraw)).into(holder.thumb);

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!adSakti.showInterstitial()) {
                    // Checked when tapped rather than from the bound state, so a download that
                    // finished after binding is shared.
                    if (downloadUtils.hasFinish(dlid)) {
                        shareUtils.shareVideo(dlid);
                    } else {
                        new DownloadProgress(context, dlid, shareUtils, 0).show();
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
        private final TextView state;
        private final ProgressBar progress;

        /**
         * Looks up the row's views once, so each bind reuses them.
         */
        private ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            state = itemView.findViewById(R.id.state);
            progress = itemView.findViewById(R.id.progress);
        }
    }
}
