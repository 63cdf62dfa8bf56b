package com.valrenix.afrimus.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pkmmte.view.CircularImageView;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.custom_views.CustomButton;
import com.valrenix.afrimus.custom_views.CustomText;
import com.valrenix.afrimus.interfaces.OnToggleClickListener;
import com.valrenix.afrimus.models.Notification;
import com.valrenix.afrimus.network.VolleySingleton;

import java.util.ArrayList;

/**
 * NotificationAdapter
 */
public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A null entry is the loading footer, an entry with id -1 the empty placeholder, anything else
     * a notification row.
     */
    private static final int TYPE_NO_DATA = -1;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;

    private OnToggleClickListener listener;

    private LayoutInflater inflater;
    /**
     * Mixes real notifications with marker entries. getData returns this list itself, so callers
     * see and change the same rows.
     */
    private ArrayList<Notification> data;
    VolleySingleton volleySingleton;
    ImageLoader imageLoader;

    public NotificationAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        data = new ArrayList<>(0);
        volleySingleton = VolleySingleton.getInstance();
        imageLoader = volleySingleton.getImageLoader();
    }

    /**
     * Set the data and notify adapter
     *
     * @param data    list of data
     * @param refresh refresh list or just add
     */
    public void setData(ArrayList<Notification> data, boolean refresh) {
        try {

            // With refresh, an empty list keeps the current rows rather than clearing them.
            if (refresh) {
                if (data.size() > 0) {
                    this.data.clear();
                    this.data.addAll(data);
                    notifyDataSetChanged();
                }
            } else {

                //remove the footer
                this.data.remove(this.data.size() - 1);
                // Assumes the last entry is the footer from addFooter; e.g. 10 rows plus footer
                // removes index 10. On an empty list the exception is swallowed and nothing is
                // appended.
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
    public void setDataOffLine(ArrayList<Notification> data) {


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
     *
     * @param data the new data
     */
    public void setData(ArrayList<Notification> data) {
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
     * Add an empty object
     */
    public void addNEmpty() {
        try {
            Notification empty = new Notification();
            // id -1 makes getItemViewType render this entry as the placeholder; a real
            // notification with id -1 would render the same way.
            empty.setId(-1L);
            data.add(empty);
            notifyItemInserted(data.size() - 1);

        } catch (Exception e) {

        }


    }

    /**
     * Set the on toggled listener
     */
    public void setOnToggleClickListener(OnToggleClickListener listener) {
        this.listener = listener;
    }

    /**
     * Refresh the adapter data
     *
     * @param data the new data
     */
    public void refresh(ArrayList<Notification> data) {
        try {
            // Clearing also drops the footer and any placeholder; empty input leaves the list
            // empty.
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
            // null is the footer marker; setData removes only the last entry, so one footer at a
            // time is expected.
            data.add(null);
            notifyItemInserted(data.size() - 1);
        } catch (Exception e) {
        }
    }


    //Get the data
    public ArrayList<Notification> getData() {
        return data;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // if view type is item, get the view
        // create a holder
        // give it to render  to render it
        View v;
        // Placeholder and footer get their own layouts; every other type is a notification row.
        switch (viewType) {
            case TYPE_NO_DATA:
                v = inflater.inflate(R.layout.empty_list, parent, false);
                return new EmptyListHolder(v);
            case TYPE_FOOTER:
                v = inflater.inflate(R.layout.list_progress, parent, false);
                return new FootHolder(v);
            default:

                v = inflater.inflate(R.layout.notification_row, parent, false);
                return new UserPollHolder(v);


        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only notification rows bind data; footer and placeholder are static.
        if (holder instanceof UserPollHolder) {
            ((UserPollHolder) holder).bind(data.get(position));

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


    /**
     * A recycler view view holder
     */
    class UserPollHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CircularImageView user_avatar;
        CustomText user_name, user_action, notification_date;
        LinearLayout notification_container;
        CustomButton btn_action;
        RelativeLayout user_avatar_container;
        /** The avatar request of the row's last bind, cancelled when the row is bound again. */
        ImageLoader.ImageContainer avatarRequest;

        public UserPollHolder(View itemView) {
            super(itemView);


            user_avatar = (CircularImageView) itemView.findViewById(R.id.user_avatar);
            user_name = (CustomText) itemView.findViewById(R.id.user_name);
            user_action = (CustomText) itemView.findViewById(R.id.user_action);
            notification_date = (CustomText) itemView.findViewById(R.id.notification_date);
            btn_action = (CustomButton) itemView.findViewById(R.id.btn_action);
            notification_container = (LinearLayout) itemView.findViewById(R.id.notification_container);
            user_avatar_container = (RelativeLayout) itemView.findViewById(R.id.user_avatar_container);

            btn_action.setOnClickListener(this);
            notification_container.setOnClickListener(this);
            user_avatar_container.setOnClickListener(this);



        }

        /**
         * Bind data to view
         *
         * @param notification the notification to bind
         */
        public void bind(final Notification notification) {


            // A row without an acting user shows no name. When first and last name are both blank
            // the username is shown.
            if (notification.getAction_user() == null) {
                user_name.setText("");
            } else if (String.format("%s %s", notification.getAction_user().getFirst_name(), notification.getAction_user().getLast_name()).trim().isEmpty()) {
                user_name.setText(notification.getAction_user().getUsername());
            } else {
                user_name.setText(String.format("%s %s", notification.getAction_user().getFirst_name(), notification.getAction_user().getLast_name()));
            }
            user_action.setText(notification.getMessage());
            notification_date.setText(notification.getElapsed_time());

            // Without an avatar URL the default image is shown. A pending request of the row's
            // previous notification is cancelled, so its avatar can't land here late.
            if (avatarRequest != null) {
                avatarRequest.cancelRequest();
            }
            if (notification.getAction_user() != null && notification.getAction_user().getAvatar() != null && !notification.getAction_user().getAvatar().trim().isEmpty()) {
                avatarRequest = imageLoader.get(notification.getAction_user().getAvatar(), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        Log.d("Image loaded", response.getRequestUrl());
                        // Volley may call onResponse first with a null bitmap before the image
                        // arrives; the default image fills that gap.
                        if (response.getBitmap() != null) {
                            user_avatar.setImageBitmap(response.getBitmap());
                        } else {
                            user_avatar.setImageResource(R.drawable.no_profile);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        user_avatar.setImageResource(R.drawable.no_profile);

                    }
                });


            } else {
                user_avatar.setImageResource(R.drawable.no_profile);
            }


        }


        @Override
        public void onClick(View v) {
            // Clicks before a listener is set are ignored. All three clickable views use the same
            // callback, and the activity tells them apart by view id.
            if (listener != null) {

                listener.onToggleClick(v, getAdapterPosition());

            }
        }
    }
}
