/*
 * Lists saved playlists as cards from a snapshot of MainPlayListDB rows, each row being a string
 * map. A row whose "type" is "1" refers to a remote playlist: its id is shown, and tapping the
 * card opens YoutubePlayList. Type "2" is a local playlist: its item count is recomputed from
 * PlaylistDB, and tapping opens Playlist. Every type other than "1" gets an edit option in its
 * popup menu. Editing or deleting calls refresh, which reloads the snapshot and rebinds every row.
 */
package com.video.naruto.shippuden.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import com.video.naruto.shippuden.activity.Playlist;
import com.video.naruto.shippuden.activity.YoutubePlayList;
import com.video.naruto.shippuden.ads.AdSakti;
import com.video.naruto.shippuden.database.MainPlayListDB;
import com.video.naruto.shippuden.database.PlaylistDB;
import com.video.naruto.shippuden.dialog.DialogPlaylist;
import com.video.naruto.shippuden.utils.ColorGen;
import com.video.naruto.shippuden.utils.TextDraw;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class AdapterMainPlaylist extends RecyclerView.Adapter<AdapterMainPlaylist.ViewHolder> {

    /**
     * Not final because refresh replaces it with a new query result; positions index straight into
     * this snapshot.
     */
    private ArrayList<HashMap<String, String>> list;
    private final MainPlayListDB mainPlayListDB;
    private final Context context;
    private final PlaylistDB playlistDB;
    private Activity activity;
    private final ColorGen colorGen;
    private final AdSakti adSakti;

    public AdapterMainPlaylist(Context context, AdSakti adSakti, MainPlayListDB mainPlayListDB) {
        this.context = context;
        this.adSakti = adSakti;
        this.mainPlayListDB = mainPlayListDB;
        // A separate PlaylistDB is opened here to count and delete the entries that belong to
        // local playlists.
        playlistDB = new PlaylistDB(context);
        list = mainPlayListDB.list();
        colorGen = ColorGen.MATERIAL;

        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public AdapterMainPlaylist.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_main_playlist, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterMainPlaylist.ViewHolder holder, int position) {
        HashMap<String, String> map = list.get(position);
        // The "id" value must be a numeric string; otherwise parseInt throws
        // NumberFormatException, which nothing here catches.
        final int id = Integer.parseInt(map.get("id"));
        final String type = map.get("type");
        final String playlistId = map.get("playlistId");
        String count = map.get("count");
        final String title = map.get("title");
        final String thumb = map.get("thumb");

        holder.title.setText(title);

        int width = 120;
        int height = 67;
        int color = colorGen.getRandomColor();
        TextDraw textDraw = TextDraw.builder().beginConfig().width(width).height(height).endConfig().buildRoundRect("", color, 0);

        // An empty thumbnail string skips Glide and shows the coloured placeholder; the value is
        // expected to be non-null.
        if (!thumb.isEmpty()) {
            try {
                RequestOptions requestOptions = new RequestOptions()
                        .transforms(new CenterCrop(), new RoundedCorners(16))
                        .placeholder(textDraw)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(context).load(thumb).apply(requestOptions).into(holder.thumb);
            } catch (IllegalArgumentException e) {
                holder.thumb.setImageDrawable(textDraw);
            }
        } else {
            holder.thumb.setImageDrawable(textDraw);
        }

        // A new popup anchored to the "more" icon is built on each bind, so its menu and listener
        // always match the current row.
        PopupMenu popupMenu = new PopupMenu(context, holder.more);

        // StringUtils.equals returns false for a null type rather than throwing, so such rows take
        // the local branch.
        if(StringUtils.equals(type, "1")){
            holder.playlistid.setVisibility(View.VISIBLE);
            holder.playlistid.setText(playlistId);
            popupMenu.getMenuInflater().inflate(R.menu.popup_main_playlist, popupMenu.getMenu());
        } else {
            holder.playlistid.setVisibility(View.GONE);
            popupMenu.getMenuInflater().inflate(R.menu.popup_main_playlist_with_edit, popupMenu.getMenu());
            // For local playlists the stored count is ignored: a row stored with "0" but holding
            // five PlaylistDB entries shows 5.
            count = String.valueOf(playlistDB.count(id));
        }

        holder.count.setText(count);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.edit:
                        // The dialog receives the numeric row id, and refresh runs only through
                        // its onSave callback, so cancelling leaves the list untouched.
                        DialogPlaylist dialogPlaylist = new DialogPlaylist(context, id);
                        dialogPlaylist.setDialogListener(new DialogPlaylist.DialogListener() {
                            @Override
                            public void onSave() {
                                refresh();
                            }
                        });
                        dialogPlaylist.show();
                        break;
                    case R.id.delete:
                        // The playlist row and its PlaylistDB entries are both removed before
                        // refresh re-queries, so the reloaded list no longer contains it.
                        mainPlayListDB.delete(String.valueOf(id));
                        playlistDB.deletePls(String.valueOf(id));
                        refresh();
                        break;
                }
                return true;
            }
        });

        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupMenu.show();
            }
        });

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!adSakti.showInterstitial()) {
                    Intent intent = null;
                    // Remote playlists pass their string playlistId, while local ones pass the
                    // numeric row id under the same extra key; any other type leaves intent null
                    // and the tap does nothing.
                    switch (type) {
                        case "1":
                            intent = new Intent(context, YoutubePlayList.class);
                            intent.putExtra("playlistId", playlistId);
                            intent.putExtra("playlistName", title);
                            break;
                        case "2":
                            intent = new Intent(context, Playlist.class);
                            intent.putExtra("playlistId", id);
                            intent.putExtra("playlistName", title);
                            break;
                    }
                    if (intent != null) {
                        context.startActivity(intent);
                        if (activity != null) {
                            activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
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
     * Re-reads every row and redraws the whole list, rather than updating a single position.
     */
    public void refresh(){
        list = mainPlayListDB.list();
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final CardView cardView;
        private final ImageView thumb;
        private final TextView title;
        private final TextView count;
        private final TextView playlistid;
        private final ImageView more;

        private ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            count = itemView.findViewById(R.id.count);
            playlistid = itemView.findViewById(R.id.playlistid);
            more = itemView.findViewById(R.id.more);
            // Draws the "more" icon above any overlapping siblings in its parent layout.
            more.bringToFront();
        }
    }
}
