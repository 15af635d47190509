/*
 * Holds view ids under readable names. Each constant stores one R.id value, and the private
 * constructor stops anyone from creating an instance. Several names hold the same id, so a lookup
 * by either name finds the same view; they are equal ints, not separate views. The values come
 * from the generated R class, so they follow whatever ids the layouts define when the app is
 * built.
 */
package com.soldara.ifapmobile;

import com.ifap.mobile.R;

/**
 * View ids under readable names, each the R.id of the layout its caller inflates.
 */
public final class ViewIds {
    /**
     * This is the same id the gallery fragment looks up directly as R.id.take_picture_button for
     * its camera button.
     */
    public static final int TAKE_PHOTO = R.id.take_picture_button;
    public static final int accuracyText = R.id.accuracy_text;
    public static final int checkBox = R.id.check_box;
    public static final int compassDialogButton = R.id.compass_dialog_button;
    public static final int compassHelpImage = R.id.compass_help_image;
    /**
     * The gallery fragment looks this up inside its loaded-gallery layout to show the
     * empty-gallery view when Room has no photos.
     */
    public static final int emptyGalleryView = R.id.empty_gallery_view;
    public static final int loadingImage = R.id.progressBar_cyclic;
    /**
     * logo and logoImageView both hold R.id.logo, so either name finds the same view.
     */
    public static final int logo = R.id.logo;
    public static final int logoImageView = R.id.logo;
    /**
     * mainLayout and rootLayout both hold R.id.root_layout.
     */
    public static final int mainLayout = R.id.root_layout;
    /**
     * mainToolbar and toolbar both hold R.id.toolbar.
     */
    public static final int mainToolbar = R.id.toolbar;
    public static final int nextEventsList = R.id.next_events_list;
    public static final int onePhotoCard = R.id.one_photo_card;
    public static final int onePhotoImage = R.id.one_photo_image;
    public static final int onePhotoLayout = R.id.one_photo_layout;
    public static final int onePhotoNoScope = R.id.one_photo_no_scope;
    public static final int onePhotoParcels = R.id.one_photo_parcels;
    public static final int onePhotoScope = R.id.one_photo_scope;
    public static final int overlay = R.id.overlay;
    public static final int photoImage = R.id.photo_image;
    public static final int rootLayout = R.id.root_layout;
    public static final int selectionActionsLayout = R.id.selection_actions_layout;
    public static final int statusIcon = R.id.status_icon;
    public static final int statusText = R.id.status_text;
    public static final int threePhotosFirstCard = R.id.three_photos_first_card;
    public static final int threePhotosFirstImage = R.id.three_photos_first_image;
    public static final int threePhotosFirstNoScope = R.id.three_photos_first_no_scope;
    public static final int threePhotosLayout = R.id.three_photos_layout;
    public static final int threePhotosSecondCard = R.id.three_photos_second_card;
    public static final int threePhotosSecondImage = R.id.three_photos_second_image;
    public static final int threePhotosSecondNoScope = R.id.three_photos_second_no_scope;
    public static final int threePhotosThirdCard = R.id.three_photos_third_card;
    public static final int threePhotosThirdImage = R.id.three_photos_third_image;
    public static final int threePhotosThirdNoScope = R.id.three_photos_third_no_scope;
    public static final int thumbnail = R.id.thumbnail;
    /**
     * toastContainer, toastLayout and toastLayoutRoot all hold R.id.toast_layout_root; toastText
     * is a separate view, R.id.text.
     */
    public static final int toastContainer = R.id.toast_layout_root;
    public static final int toastLayout = R.id.toast_layout_root;
    public static final int toastLayoutRoot = R.id.toast_layout_root;
    public static final int toastText = R.id.text;
    public static final int toolbar = R.id.toolbar;
    public static final int twoPhotosFirstCard = R.id.two_photos_first_card;
    public static final int twoPhotosFirstImage = R.id.two_photos_first_image;
    public static final int twoPhotosFirstNoScope = R.id.two_photos_first_no_scope;
    public static final int twoPhotosFirstParcels = R.id.two_photos_first_parcels;
    public static final int twoPhotosFirstScope = R.id.two_photos_first_scope;
    public static final int twoPhotosLayout = R.id.two_photos_layout;
    public static final int twoPhotosSecondCard = R.id.two_photos_second_card;
    public static final int twoPhotosSecondImage = R.id.two_photos_second_image;
    public static final int twoPhotosSecondNoScope = R.id.two_photos_second_no_scope;
    public static final int twoPhotosSecondParcels = R.id.two_photos_second_parcels;
    public static final int twoPhotosSecondScope = R.id.two_photos_second_scope;
    public static final int userNameText = R.id.user_name_text;

    private ViewIds() {
    }
}
