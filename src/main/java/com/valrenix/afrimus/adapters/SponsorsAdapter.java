package com.valrenix.afrimus.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.holders.SponsorHolder;
import com.valrenix.afrimus.interfaces.OnToggleClickListener;
import com.valrenix.afrimus.models.Sponsor;
import com.valrenix.afrimus.network.VolleySingleton;

import java.util.ArrayList;

/**
 * Sponsor list with the same marker scheme as NotificationAdapter: a null entry is the loading
 * footer, id -1 the empty placeholder.
 */
public class SponsorsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_NO_DATA = -1;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;

    private OnToggleClickListener listener;

    private LayoutInflater inflater;
    private ArrayList<Sponsor> data;
    private ImageLoader imageLoader;


    /**
     * Bundled constructor
     * @param context the view context
     */
    public SponsorsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        data = new ArrayList<>(0);
        imageLoader = VolleySingleton.getInstance().getImageLoader();
    }

    /**
     * Set the data and notify adapter
     * @param data new data
     * @param refresh refresh list or just add
     */
    public void setData(ArrayList<Sponsor> data, boolean refresh) {
        try {

            // With refresh, an empty list keeps the current rows.
            if(refresh) {
                if (data.size() > 0) {
                    this.data.clear();
                    this.data.addAll(data);
                    notifyDataSetChanged();
                }
            }else{

                //remove the footer
                this.data.remove(this.data.size() - 1);
                // Assumes the last entry is the footer; e.g. 5 sponsors plus footer removes index
                // 5. On an empty list the exception is swallowed and nothing is added.
                notifyItemRemoved(this.data.size());
                //get range
                int currentCount = this.getItemCount();
                if (data.size() > 0) {
                    //stretch the list
                    this.data.addAll(data);
                    notifyItemRangeInserted(currentCount, data.size());
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Set the data and notify adapter
     *
     * @param data the new data
     */
    public void setDataOffLine(ArrayList<Sponsor> data) {


        // Cached rows are appended with no footer handling; empty input changes nothing.
        if (!data.isEmpty()) {


            //get range
            int currentCount = this.getItemCount();

            this.data.addAll(data);
            notifyItemRangeInserted(currentCount, data.size());

        }


    }



        /**
         * Set the data and notify adapter
         * @param data new added
         */
    public void setData(ArrayList<Sponsor> data) {
        try {

            //remove the footer
            this.data.remove(this.data.size() - 1);
            // Same footer rule as setData(list, false): the last entry must be the footer.
            notifyItemRemoved(this.data.size());
            //get range
            int currentCount = this.getItemCount();
            if (data.size() > 0) {
                //stretch the list
                this.data.addAll(data);
                notifyItemRangeInserted(currentCount, data.size());
            }

        } catch (Exception e) {

        }

    }




    /**
     * Add an empty view to adapter
     */
    public void addEmpty() {
        try {
            Sponsor empty = new Sponsor();
            // id -1 makes getItemViewType render this entry as the empty placeholder.
            empty.setId(-1L);
            data.add(empty);
            notifyItemInserted(data.size() - 1);

        } catch (Exception e) {

        }


    }

    /**
     * Set the on toggled listener
     *
     * @param listener the click listener
     */
    public void setOnToggleClickListener(OnToggleClickListener listener) {
        this.listener = listener;
    }

    /**
     * Refresh with the list provided
     * @param data the list of data
     */
    public void refresh(ArrayList<Sponsor> data) {
        try {
            // Clearing also drops the footer and any placeholder.
            this.data.clear();
            notifyDataSetChanged();

            if (data.size() > 0) {
                this.data.addAll(data);
                notifyItemRangeInserted(0, data.size());
            }
        } catch (Exception e) {

        }

    }

    /**
     * Add the footer
     */
    public void addFooter() {
        try {
            // null is the footer marker that getItemViewType checks for.
            data.add(null);
            notifyItemInserted(data.size() - 1);
        } catch (Exception e) {
        }
    }


    /**
     * Get a specific adapter data with a position
     * @param position array list position
     * @return the sponsor
     */
    public Sponsor getData(int position){
        // Returns null at the footer position.
        return data.get(position);
    }
    /**
     * Get all data
     * @return data
     */
    public ArrayList<Sponsor> getData(){
        return data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // if view type is item, get the view
        // create a holder
        // give it to render  to render it
        View v;
        switch (viewType) {
            case TYPE_NO_DATA:
                v = inflater.inflate(R.layout.empty_list, parent, false);
                return new EmptyListHolder(v);
            case TYPE_FOOTER:
                v = inflater.inflate(R.layout.list_progress, parent, false);
                return new FootHolder(v);
            default:

                v = inflater.inflate(R.layout.sponsor_layout_item, parent, false);
                // Holders receive the listener at creation, so set it before holders are created.
                return new SponsorHolder(v, listener, imageLoader);


        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only sponsor rows bind data; footer and placeholder are static.
        if (holder instanceof SponsorHolder) {
            ((SponsorHolder) holder).bind(data.get(position));

        }
    }

    @Override
    public int getItemViewType(int position) {
        // If the data is null return footer
        // if not and the id is -1 no data
        // if not just return the default one
        if (data.get(position) == null) {
            return TYPE_FOOTER;
        } else if (data.get(position).getId() == -1) {
            return TYPE_NO_DATA;
        }

        return TYPE_ITEM;
    }


    @Override
    public int getItemCount() {
        return data.size();
    }

}
