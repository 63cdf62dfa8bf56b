/*
 * Shows one image full-screen in a dialog, with up to two optional lines of text, and lets the
 * user save the image through the system download manager. onCreateDialog reads the URL and texts
 * from the arguments, builds the dialog window, loads the bitmap with Volley's ImageLoader and
 * sets up the save menu and close button. A save stores the download id in downloadReference; a
 * receiver registered in onResume and removed in onPause checks that id's status whenever a
 * download finishes and shows a message on success.
 */
package com.valrenix.afrimus.fragments;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.custom_views.CustomText;
import com.valrenix.afrimus.custom_views.TouchImageView;
import com.valrenix.afrimus.network.VolleySingleton;

public class ViewImageFragment extends AppCompatDialogFragment implements View.OnClickListener {

    /**
     * Argument keys read in onCreateDialog; newInstance passes the bundle holding them straight
     * through as arguments.
     */
    public static final String IMAGE_URL = "imageUrl";
    public static final String DESC_1 = "desc1";
    public static final String DESC_2 = "desc2";

    LayoutInflater inflater;
    Context context;
    Button btn_close;
    TouchImageView image;
    CustomText desc_1;
    CustomText desc_2;
    LinearLayout container_info;
    Dialog dialog;
    Toolbar toolbar;

    String url;

    VolleySingleton volleySingleton;
    RequestQueue requestQueue;
    ImageLoader imageLoader;

    DownloadManager downloadManager;
    /**
     * Id of the last download enqueued from the save action; it is 0 until a save happens.
     */
    private long downloadReference;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        volleySingleton = VolleySingleton.getInstance();
        requestQueue = volleySingleton.getRequestQueue();
        imageLoader = volleySingleton.getImageLoader();

        // Reset on each dialog creation; the local desc_1 and desc_2 strings shadow the text-view
        // fields, which are reached through this.
        url = null;
        String desc_1 = null;
        String desc_2 = null;

        if (getArguments() != null) {
            url = getArguments().getString(IMAGE_URL, null);
            desc_1 = getArguments().getString(DESC_1, null);
            desc_2 = getArguments().getString(DESC_2, null);
        }

        inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_view_image, null);

        dialog = new Dialog(getActivity());
        // The no-title feature must be requested before setContentView, since Android refuses
        // window features once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawableResource(R.color.colorPrimary);
        // The layout is set after the content so that the dialog fills the screen instead of
        // wrapping the image.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        image = (TouchImageView) view.findViewById(R.id.image);

        this.desc_1 = (CustomText) view.findViewById(R.id.desc_1);
        this.desc_2 = (CustomText) view.findViewById(R.id.desc_2);
        container_info = (LinearLayout) view.findViewById(R.id.container_info);
        btn_close = (Button) view.findViewById(R.id.btn_close);
        toolbar = (Toolbar) view.findViewById(R.id.my_toolbar);
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        toolbar.inflateMenu(R.menu.image_view_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_save) {

                    // Blank or missing URLs do nothing; otherwise the download manager fetches the
                    // URL, and only the id of this latest request is kept.
                    if (url != null && !url.trim().isEmpty()) {

                        Uri uri = Uri.parse(url);
                        DownloadManager.Request request = new DownloadManager.Request(uri);
                        downloadReference = downloadManager.enqueue(request);
                    }

                }
                return true;
            }
        });

        btn_close.setOnClickListener(this);

        // With no URL, no load starts and the image view keeps its layout content.
        if (url != null) imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                // ImageLoader may first call back at once with no bitmap while the load is
                // running, so the placeholder can show briefly before the real bitmap replaces it.
                if (response.getBitmap() != null) {
                    ViewImageFragment.this.image.setImageBitmap(response.getBitmap());

                } else {
                    ViewImageFragment.this.image.setImageResource(R.drawable.no_image);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

                ViewImageFragment.this.image.setImageResource(R.drawable.no_image);
            }
        });

        // The first text also makes the whole info container visible; the second text only shows
        // its own view.
        if (desc_1 != null) {

            this.container_info.setVisibility(View.VISIBLE);
            this.desc_1.setText(desc_1);
        }

        if (desc_2 != null) {

            this.desc_2.setVisibility(View.VISIBLE);
            this.desc_2.setText(desc_2);
        }

        return dialog;
    }


    BroadcastReceiver broadcastReceiver;

    @Override
    public void onResume() {
        super.onResume();

        // A new receiver is made on each resume and removed in onPause, so the two calls must stay
        // paired.
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    // The id in the broadcast is only logged; the status query below uses the
                    // stored downloadReference, so any finished download triggers a check of the
                    // last saved image.
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                    L.d(String.format("Ref :%s, ext_ref:%s", downloadReference, downloadId));
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadReference);
                    Cursor c = downloadManager.query(query);
                    // An empty cursor means the download manager no longer knows that id, and no
                    // message is shown.
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            L.tl("Download successful");
                        }
                    }
                    c.close();
                }
            }
        };
        context.registerReceiver(broadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onPause() {
        super.onPause();
        context.unregisterReceiver(broadcastReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The home item closes the dialog.
            case android.R.id.home:
                dismiss();

                return true;

            case R.id.action_close:

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onClick(View v) {

        // The close button dismisses the dialog, which also triggers onPause and unregisters the
        // download receiver.
        if (v.getId() == R.id.btn_close) {
            dismiss();
        }
    }

    public static ViewImageFragment newInstance(Bundle savedInstanceState) {

        ViewImageFragment fragment = new ViewImageFragment();
        fragment.setArguments(savedInstanceState);

        return fragment;
    }
}
