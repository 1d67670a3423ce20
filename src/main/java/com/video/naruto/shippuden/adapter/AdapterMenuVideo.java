/*
 * Lists the downloadable formats of one video, one per JSON entry, each labelled by its itag.
 * Tapping a row dismisses the hosting dialog, unless an interstitial was shown. Depending on the
 * adapter's type, the tap then starts a download or shares an already finished file. startDl
 * reuses an existing download when its dlid is known. Otherwise it stores a new DownloadDB record
 * and asks DownloadServices to start it, then opens a DownloadProgress dialog for that dlid.
 */
package com.video.naruto.shippuden.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.video.naruto.R;
import com.video.naruto.shippuden.ads.AdSakti;
import com.video.naruto.shippuden.database.DownloadDB;
import com.video.naruto.shippuden.dialog.DownloadProgress;
import com.video.naruto.shippuden.services.DownloadServices;
import com.video.naruto.shippuden.utils.DownloadUtils;
import com.video.naruto.shippuden.utils.Preference;
import com.video.naruto.shippuden.utils.ShareUtils;
import com.video.naruto.shippuden.utils.YtUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterMenuVideo extends RecyclerView.Adapter<AdapterMenuVideo.ViewHolder> {

    private final JSONArray jdata;
    private final Context context;
    private final ShareUtils shareUtils;
    private final YtUtils ytUtils;
    private final Resources resources;
    /**
     * Chooses the click action: 0 always goes to startDl, 1 shares a finished download or else
     * goes to startDl; any other value only dismisses the dialog.
     */
    private final int type;
    private final DownloadUtils downloadUtils;
    private final DownloadDB downloadDB;
    private final String videoId;
    private final String thumb;
    private final String title;
    private final Dialog dialog;
    private final AdSakti adSakti;
    private final Preference preference;

    /**
     * videoId, thumb and title describe the single video shared by every row, while jdata holds
     * the per-format fields.
     */
    public AdapterMenuVideo(Context context, AdSakti adSakti, ShareUtils shareUtils, YtUtils ytUtils, Dialog dialog, String videoId, String thumb, String title, JSONArray jdata, int type) {
        this.context = context;
        this.adSakti = adSakti;
        this.dialog = dialog;
        this.videoId = videoId;
        this.thumb = thumb;
        this.title = title;
        this.jdata = jdata;
        this.type = type;
        this.shareUtils = shareUtils;
        this.ytUtils = ytUtils;
        resources = context.getResources();
        downloadUtils = new DownloadUtils(context);
        downloadDB = new DownloadDB(context);
        preference = new Preference(context);
    }

    @NonNull
    @Override
    public AdapterMenuVideo.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_menu_video, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try{
            JSONObject json = jdata.getJSONObject(position);
            // All nine keys are required; a missing one throws, leaving the row without a fresh
            // label or click listener.
            StringBuilder stringBuilder = new StringBuilder();
            final String itag = json.getString("itag");
            final String itagDescription = ytUtils.itag(itag);
            final String url = json.getString("url");
            final String dlid = json.getString("dlid");
            final String ext = json.getString("ext");
            final String mimeType = json.getString("mimeType");
            final String codec = json.getString("codec");
            final String quality = json.getString("quality");
            final String filename = json.getString("filename");

            // For an itag with no description, the label is built from its parts: itag "18",
            // quality "360p", mimeType "video/mp4" and codec "avc1" give "18 360p video/mp4
            // (avc1)".
            if(itagDescription != null){
                stringBuilder.append(itag).append(" ").append(itagDescription).append("\n");
            } else {
                stringBuilder.append(itag).append(" ").append(quality).append(" ").append(mimeType).append(" ").append("(").append(codec).append(")\n");
            }

            holder.title.setText(stringBuilder.toString());

            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!adSakti.showInterstitial()){
                        // The menu dialog closes before the download starts or the progress dialog
                        // opens.
                        dialog.dismiss();
                        switch (type){
                            case 0:
                                startDl(dlid, url, itag, ext, mimeType, codec, quality, filename, type);
                                break;
                            case 1:
                                if(downloadUtils.hasFinish(dlid)){
                                    shareUtils.shareVideo(dlid);
                                } else {
                                    startDl(dlid, url, itag, ext, mimeType, codec, quality, filename, type);
                                }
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
        return jdata.length();
    }

    /**
     * Only a dlid unknown to downloadUtils creates a DownloadDB record, so tapping the same format
     * twice shows the existing progress and does not add a second record.
     */
    private void startDl(String dlid, String url, String itag, String ext, String mimeType, String codec, String quality, String filename, int actionType) {
        if (downloadUtils.exists(dlid)) {
            // download already exists
            new DownloadProgress(context, dlid, shareUtils, actionType).show();
        } else {
            // The save path and its tree URI flag are read from preferences at this moment and
            // stored with the record, together with a starting value of 0L.
            downloadDB.add(dlid, videoId, url, title, itag, ext, mimeType, codec, quality, filename, preference.getSavePath(), preference.isTreeUri(), 0L, thumb);
            // The service is started only when validator accepts the new dlid; the progress dialog
            // opens either way.
            if(downloadUtils.validator(dlid)){
                Intent intent = new Intent(context, DownloadServices.class);
                intent.setAction(DownloadServices.DOWNLOAD_START);
                intent.putExtra("dlid", dlid);
                context.startService(intent);
            }
            new DownloadProgress(context, dlid, shareUtils, actionType).show();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final CardView cardView;
        private final TextView title;

        private ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            title = itemView.findViewById(R.id.title);
        }
    }
}
