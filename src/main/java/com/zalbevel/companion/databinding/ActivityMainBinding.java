/*
 * Binds the activity_main layout to typed fields. inflate expands the layout and passes its own
 * root to bind, which looks up each of the twenty-one required child views by id in a fixed order.
 * The private constructor runs only once every lookup has succeeded, so every public field is
 * non-null and set exactly once. If a view is absent, bind stops with a NullPointerException that
 * names that view's resource entry. If the layout's top element is not a LinearLayout, the final
 * cast fails instead.
 */
package com.zalbevel.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalbevel.companion.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Top element of the inflated layout, which getRoot returns; bind casts it to LinearLayout, so
   * the layout must start with one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCapturePhonePhoto;

  @NonNull
  public final Button btnClearQueue;

  @NonNull
  public final Button btnMinimizeApp;

  /**
   * Typed as ImageView despite the btn prefix; if the layout element were changed to a Button,
   * this type would have to change too or bind would fail on the cast.
   */
  @NonNull
  public final ImageView btnOpenAbout;

  @NonNull
  public final ImageView btnOpenGuide;

  @NonNull
  public final Button btnPickGalleryPhotos;

  @NonNull
  public final Button btnSaveConfig;

  @NonNull
  public final LinearLayout cardCameraStatus;

  @NonNull
  public final EditText etEventSlug;

  @NonNull
  public final EditText etServerUrl;

  /**
   * The layout element must be a SwitchCompat or a subclass of it; a plain framework Switch would
   * fail the implicit cast in bind.
   */
  @NonNull
  public final SwitchCompat switchBackgroundSync;

  @NonNull
  public final TextView tvCameraModel;

  @NonNull
  public final TextView tvCameraStatus;

  @NonNull
  public final TextView tvLockStatus;

  @NonNull
  public final TextView tvPipelineAppStatus;

  /**
   * A TextView despite the icon name, like tvPipelineCloudIcon, so only TextView methods apply to
   * it.
   */
  @NonNull
  public final TextView tvPipelineCameraIcon;

  @NonNull
  public final TextView tvPipelineCameraStatus;

  @NonNull
  public final TextView tvPipelineCloudIcon;

  @NonNull
  public final TextView tvPipelineCloudStatus;

  @NonNull
  public final TextView tvQueuedCount;

  @NonNull
  public final TextView tvUploadedCount;

  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnCapturePhonePhoto, @NonNull Button btnClearQueue,
      @NonNull Button btnMinimizeApp, @NonNull ImageView btnOpenAbout,
      @NonNull ImageView btnOpenGuide, @NonNull Button btnPickGalleryPhotos,
      @NonNull Button btnSaveConfig, @NonNull LinearLayout cardCameraStatus,
      @NonNull EditText etEventSlug, @NonNull EditText etServerUrl,
      @NonNull SwitchCompat switchBackgroundSync, @NonNull TextView tvCameraModel,
      @NonNull TextView tvCameraStatus, @NonNull TextView tvLockStatus,
      @NonNull TextView tvPipelineAppStatus, @NonNull TextView tvPipelineCameraIcon,
      @NonNull TextView tvPipelineCameraStatus, @NonNull TextView tvPipelineCloudIcon,
      @NonNull TextView tvPipelineCloudStatus, @NonNull TextView tvQueuedCount,
      @NonNull TextView tvUploadedCount) {
    this.rootView = rootView;
    this.btnCapturePhonePhoto = btnCapturePhonePhoto;
    this.btnClearQueue = btnClearQueue;
    this.btnMinimizeApp = btnMinimizeApp;
    this.btnOpenAbout = btnOpenAbout;
    this.btnOpenGuide = btnOpenGuide;
    this.btnPickGalleryPhotos = btnPickGalleryPhotos;
    this.btnSaveConfig = btnSaveConfig;
    this.cardCameraStatus = cardCameraStatus;
    this.etEventSlug = etEventSlug;
    this.etServerUrl = etServerUrl;
    this.switchBackgroundSync = switchBackgroundSync;
    this.tvCameraModel = tvCameraModel;
    this.tvCameraStatus = tvCameraStatus;
    this.tvLockStatus = tvLockStatus;
    this.tvPipelineAppStatus = tvPipelineAppStatus;
    this.tvPipelineCameraIcon = tvPipelineCameraIcon;
    this.tvPipelineCameraStatus = tvPipelineCameraStatus;
    this.tvPipelineCloudIcon = tvPipelineCloudIcon;
    this.tvPipelineCloudStatus = tvPipelineCloudStatus;
    this.tvQueuedCount = tvQueuedCount;
    this.tvUploadedCount = tvUploadedCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same view that was passed to bind, the layout's own top element, never a parent
    // it was attached to.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is attached
    // nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout's own root instead of the parent, and
    // bind needs that root; the parent, if given, still supplies layout params.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Attaching is done here by hand, so attachToParent true requires a non-null parent or
      // addView throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The first missing view breaks out to the error below with its id.
    int id;
    missingId: {
      // Lookups run in field order, so when several views are missing the error names the first of
      // them, e.g. btn_capture_phone_photo before btn_clear_queue.
      id = R.id.btn_capture_phone_photo;
      // findChildViewById is generic: if a view with this id exists but has another class, the
      // implicit cast here throws ClassCastException, not the missing-view error.
      Button btnCapturePhonePhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnCapturePhonePhoto == null) {
        break missingId;
      }

      id = R.id.btn_clear_queue;
      Button btnClearQueue = ViewBindings.findChildViewById(rootView, id);
      if (btnClearQueue == null) {
        break missingId;
      }

      id = R.id.btn_minimize_app;
      Button btnMinimizeApp = ViewBindings.findChildViewById(rootView, id);
      if (btnMinimizeApp == null) {
        break missingId;
      }

      id = R.id.btn_open_about;
      ImageView btnOpenAbout = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenAbout == null) {
        break missingId;
      }

      id = R.id.btn_open_guide;
      ImageView btnOpenGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenGuide == null) {
        break missingId;
      }

      id = R.id.btn_pick_gallery_photos;
      Button btnPickGalleryPhotos = ViewBindings.findChildViewById(rootView, id);
      if (btnPickGalleryPhotos == null) {
        break missingId;
      }

      id = R.id.btn_save_config;
      Button btnSaveConfig = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveConfig == null) {
        break missingId;
      }

      id = R.id.card_camera_status;
      LinearLayout cardCameraStatus = ViewBindings.findChildViewById(rootView, id);
      if (cardCameraStatus == null) {
        break missingId;
      }

      id = R.id.et_event_slug;
      EditText etEventSlug = ViewBindings.findChildViewById(rootView, id);
      if (etEventSlug == null) {
        break missingId;
      }

      id = R.id.et_server_url;
      EditText etServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (etServerUrl == null) {
        break missingId;
      }

      id = R.id.switch_background_sync;
      SwitchCompat switchBackgroundSync = ViewBindings.findChildViewById(rootView, id);
      if (switchBackgroundSync == null) {
        break missingId;
      }

      id = R.id.tv_camera_model;
      TextView tvCameraModel = ViewBindings.findChildViewById(rootView, id);
      if (tvCameraModel == null) {
        break missingId;
      }

      id = R.id.tv_camera_status;
      TextView tvCameraStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCameraStatus == null) {
        break missingId;
      }

      id = R.id.tv_lock_status;
      TextView tvLockStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvLockStatus == null) {
        break missingId;
      }

      id = R.id.tv_pipeline_app_status;
      TextView tvPipelineAppStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPipelineAppStatus == null) {
        break missingId;
      }

      id = R.id.tv_pipeline_camera_icon;
      TextView tvPipelineCameraIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvPipelineCameraIcon == null) {
        break missingId;
      }

      id = R.id.tv_pipeline_camera_status;
      TextView tvPipelineCameraStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPipelineCameraStatus == null) {
        break missingId;
      }

      id = R.id.tv_pipeline_cloud_icon;
      TextView tvPipelineCloudIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvPipelineCloudIcon == null) {
        break missingId;
      }

      id = R.id.tv_pipeline_cloud_status;
      TextView tvPipelineCloudStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPipelineCloudStatus == null) {
        break missingId;
      }

      id = R.id.tv_queued_count;
      TextView tvQueuedCount = ViewBindings.findChildViewById(rootView, id);
      if (tvQueuedCount == null) {
        break missingId;
      }

      id = R.id.tv_uploaded_count;
      TextView tvUploadedCount = ViewBindings.findChildViewById(rootView, id);
      if (tvUploadedCount == null) {
        break missingId;
      }

      // Reached only when all twenty-one lookups succeeded; the cast throws ClassCastException if
      // the root element is not a LinearLayout.
      return new ActivityMainBinding((LinearLayout) rootView, btnCapturePhonePhoto, btnClearQueue,
          btnMinimizeApp, btnOpenAbout, btnOpenGuide, btnPickGalleryPhotos, btnSaveConfig,
          cardCameraStatus, etEventSlug, etServerUrl, switchBackgroundSync, tvCameraModel,
          tvCameraStatus, tvLockStatus, tvPipelineAppStatus, tvPipelineCameraIcon,
          tvPipelineCameraStatus, tvPipelineCloudIcon, tvPipelineCloudStatus, tvQueuedCount,
          tvUploadedCount);
    }
    // getResourceName gives the package:type/entry form, e.g.
    // com.zalbevel.companion:id/tv_queued_count, so the message names the layout entry rather than
    // a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as a NullPointerException although nothing was dereferenced, so code that wants to
    // catch a missing view must catch this type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
