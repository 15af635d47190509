/*
 * Represents one image record as a card in a FastAdapter-driven RecyclerView. The constructor
 * stores the image URL, timestamp, record and server ids and state, and the adapter calls
 * getViewHolder and bindView to show the item. bindView reads the selected and checked flags,
 * which callers change through the setters, and paints the card from them: checkbox visibility,
 * checkbox state and listener, overlay, a status label and icon chosen from the state, and a
 * Glide-loaded thumbnail. ImageViewHolder looks up the card's child views once and fixes the
 * thumbnail height from the screen width.
 */
package com.soldara.ifapmobile;

import android.app.Application;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.ifap.mobile.R;
import com.soldara.ifapmobile.models.ImageState;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * One gallery card. Holders are recycled, so bindView must set every view property on each bind.
 */
public final class ImageItem extends AbstractItem<ImageItem, ImageItem.ImageViewHolder> {
    /**
     * Drawn as the checkbox's checked state and as the overlay's visibility.
     */
    private boolean checked;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    private String imageUrl;

    private int recordId;

    private int serverId;

    private ImageState state;

    /**
     * Controls only whether the checkbox is shown and does not change checked.
     */
    private boolean selected;
    private String timeStamp;

    public final boolean isSelected() {
        return this.selected;
    }

    @Override
    public ImageViewHolder getViewHolder( View v) {
        Intrinsics.checkNotNullParameter(v, "v");
        return new ImageItem.ImageViewHolder(v);
    }

    /**
     * The listener is attached to the checkbox on every bind, replacing whatever a previous item
     * left on the recycled holder.
     */
    public final void setCheckedChangeListener( CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    public final void setChecked( boolean checked) {
        this.checked = checked;
    }

    public final void setSelected( boolean selected) {
        this.selected = selected;
    }

    /**
     * FastAdapter uses this id to tell item kinds apart, so every ImageItem shares one view type
     * and, through getLayoutRes, one card layout.
     */
    @Override
    public int getType() {
        return R.id.IMAGE_ID;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.card_view_gallery;
    }

    @Override
    public void bindView( ImageItem.ImageViewHolder viewHolder, List<Object> payloads) {
        Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
        super.bindView(viewHolder, payloads);
        CheckBox checkBox;
        if (this.selected) {
            checkBox = viewHolder.getCheckBox();
            Intrinsics.checkNotNull(checkBox);
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox = viewHolder.getCheckBox();
            Intrinsics.checkNotNull(checkBox);
            checkBox.setVisibility(View.GONE);
        }

        Application application = IFAPApplication.companion.getInstance();
        Intrinsics.checkNotNull(application);
        // The font is loaded from the app's assets through the Application instance, which must
        // exist by now because checkNotNull throws otherwise.
        Typeface regularFace = Typeface.createFromAsset(application.getAssets(), "fonts/OpenSans-Regular.ttf");
        TextView titleView = viewHolder.getTitle();
        Intrinsics.checkNotNull(titleView);
        titleView.setTypeface(regularFace);
        // The listener is attached before setChecked. On a recycled holder that showed a different
        // checked value, restoring the flag can therefore call this item's listener.
        checkBox = viewHolder.getCheckBox();
        Intrinsics.checkNotNull(checkBox);
        checkBox.setOnCheckedChangeListener(this.checkedChangeListener);
        checkBox = viewHolder.getCheckBox();
        Intrinsics.checkNotNull(checkBox);
        checkBox.setChecked(this.checked);
        View overlayView;
        // The overlay follows checked rather than selected, so a checked item keeps its overlay
        // even when its checkbox is hidden.
        if (this.checked) {
            overlayView = viewHolder.getOverlayView();
            Intrinsics.checkNotNull(overlayView);
            overlayView.setVisibility(View.VISIBLE);
        } else {
            overlayView = viewHolder.getOverlayView();
            Intrinsics.checkNotNull(overlayView);
            overlayView.setVisibility(View.GONE);
        }

        ImageView statusIcon;
        TextView statusText;
        // Each listed state sets both the title text and the status icon, so the recycled holder
        // shows this item's status. The title view here is the one found by ViewIds.statusText.
        switch (this.state) {
            case Stateless:
                statusText = viewHolder.getTitle();
                Intrinsics.checkNotNull(statusText);
                statusText.setText("Por enviar");
                statusIcon = viewHolder.getStatusIcon();
                Intrinsics.checkNotNull(statusIcon);
                statusIcon.setImageResource(R.drawable.ic_por_enviar);
                break;
            case Pending:
                statusText = viewHolder.getTitle();
                Intrinsics.checkNotNull(statusText);
                statusText.setText("Pendente");
                statusIcon = viewHolder.getStatusIcon();
                Intrinsics.checkNotNull(statusIcon);
                statusIcon.setImageResource(R.drawable.ic_pending);
                break;
            case Accepted:
                statusText = viewHolder.getTitle();
                Intrinsics.checkNotNull(statusText);
                statusText.setText("Aceite");
                statusIcon = viewHolder.getStatusIcon();
                Intrinsics.checkNotNull(statusIcon);
                statusIcon.setImageResource(R.drawable.ic_accepted);
                break;
            case Error:
                statusText = viewHolder.getTitle();
                Intrinsics.checkNotNull(statusText);
                statusText.setText("Erro no envio");
                statusIcon = viewHolder.getStatusIcon();
                Intrinsics.checkNotNull(statusIcon);
                statusIcon.setImageResource(R.drawable.ic_warning);
                break;
            case Rejected:
                statusText = viewHolder.getTitle();
                Intrinsics.checkNotNull(statusText);
                statusText.setText("Rejeitada");
                statusIcon = viewHolder.getStatusIcon();
                Intrinsics.checkNotNull(statusIcon);
                statusIcon.setImageResource(R.drawable.ic_rejected);
        }

        application = IFAPApplication.companion.getInstance();
        Intrinsics.checkNotNull(application);
        // Glide first shows a copy at one tenth of the target size and then the full image,
        // center-cropped, with no fade between them. Calling into() on the recycled ImageView
        // replaces any load still pending for the previous item.
        RequestBuilder<Drawable> request = Glide.with(application.getApplicationContext()).load(this.imageUrl).centerCrop().thumbnail(0.1F).dontAnimate();
        ImageView thumbnail = viewHolder.getThumbnail();
        Intrinsics.checkNotNull(thumbnail);
        request.into(thumbnail);
    }

    public final int getServerId() {
        return this.serverId;
    }

    public final int getRecordId() {
        return this.recordId;
    }

    public final String getImageUrl() {
        return this.imageUrl;
    }

    public final ImageState getState() {
        return this.state;
    }

    public final String getTimeStamp() {
        return this.timeStamp;
    }

    public final boolean isChecked() {
        return this.checked;
    }

    /**
     * All three object arguments are checked for null, so state is never null when bindView
     * switches on it.
     */
    public ImageItem(String mImageUrl,
                     String mTimeStamp,
                     int recordId,
                     ImageState mState,
                     int serverId) {
        Intrinsics.checkNotNullParameter(mImageUrl, "mImageUrl");
        Intrinsics.checkNotNullParameter(mTimeStamp, "mTimeStamp");
        Intrinsics.checkNotNullParameter(mState, "mState");
        this.imageUrl = mImageUrl;
        this.timeStamp = mTimeStamp;
        this.recordId = recordId;
        this.state = mState;
        this.serverId = serverId;
    }

    /**
     * Caches the card's child views. Each getter returns null if the layout lacks that id, and
     * bindView guards against that with checkNotNull.
     */
    public static final class ImageViewHolder extends RecyclerView.ViewHolder {
        private View itemView;

        private CheckBox checkBox;

        private ImageView thumbnail;

        private TextView title;

        private ImageView statusIcon;

        private View overlayView;

        public final CheckBox getCheckBox() {
            return this.checkBox;
        }

        public final TextView getTitle() {
            return this.title;
        }

        public final ImageView getThumbnail() {
            return this.thumbnail;
        }

        public final ImageView getStatusIcon() {
            return this.statusIcon;
        }

        public final View getOverlayView() {
            return this.overlayView;
        }

        public ImageViewHolder( View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            this.itemView = view;
            // Views are found once per holder rather than on each bind, and the title field holds
            // the status text view.
            this.thumbnail = this.itemView.findViewById(ViewIds.thumbnail);
            this.title = this.itemView.findViewById(ViewIds.statusText);
            this.statusIcon = this.itemView.findViewById(ViewIds.statusIcon);
            this.checkBox = this.itemView.findViewById(ViewIds.checkBox);
            this.overlayView = this.itemView.findViewById(ViewIds.overlay);
            // For example, on a screen 1080 pixels wide, 1080 / 1.5 = 720, so the thumbnail is
            // held at 720 pixels high. The int cast truncates, so a width of 1000 gives 666.67,
            // which becomes 666.
            int desiredWidth = (int)((double)this.itemView.getContext().getResources().getDisplayMetrics()
                    .widthPixels / 1.5);
            ImageView thumbnailView = this.thumbnail;
            Intrinsics.checkNotNull(thumbnailView);
            // Minimum and maximum height are both set to desiredWidth.
            thumbnailView.setMinimumHeight(desiredWidth);
            thumbnailView = this.thumbnail;
            Intrinsics.checkNotNull(thumbnailView);
            thumbnailView.setMaxHeight(desiredWidth);
            thumbnailView = this.thumbnail;
            Intrinsics.checkNotNull(thumbnailView);
            // With adjustViewBounds off, the ImageView does not resize itself to the drawable's
            // aspect ratio, so the fixed height stays.
            thumbnailView.setAdjustViewBounds(false);
        }
    }
}
