/*
 * Binds twenty views of the video screen into VideoActivity's fields and clears them again. These
 * cover the camera texture, the capture, flip, record, LED and light buttons, the saturation and
 * brightness controls, the record indicator and time, the battery icon, the quality label, and the
 * top and bottom bars. All lookups happen in the constructor, so the layout must be set first.
 * unbind nulls exactly those fields and can run only once per binding.
 */
package com.brasalia.meiboyi.activity;

import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brasalia.meiboyi.DisplayManager.LuDisplayManager;
import com.brasalia.meiboyi.R;

public class VideoActivity_ViewBinding implements Unbinder {
  private VideoActivity target;

  @UiThread
  public VideoActivity_ViewBinding(VideoActivity target) {
    // The window decor view serves as the search root, which covers everything set with
    // setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VideoActivity_ViewBinding(VideoActivity target, View source) {
    this.target = target;

    // Every lookup throws if its id is missing or the view is not of the stated class, and the
    // quoted string names the field in that error. The stated classes must therefore match the
    // layout; for example, top_bar_rl must be a RelativeLayout, and both seekbar_rl containers
    // must be LinearLayouts.
    target.mDispMan = Utils.findRequiredViewAsType(source, R.id.display_manager, "field 'mDispMan'", LuDisplayManager.class);
    target.mUVCTextureView = Utils.findRequiredViewAsType(source, R.id.uvccamera_textureview, "field 'mUVCTextureView'", TextureView.class);
    target.captureBtn = Utils.findRequiredViewAsType(source, R.id.capture_btn, "field 'captureBtn'", ImageView.class);
    target.VFlipBtn = Utils.findRequiredViewAsType(source, R.id.v_flip_btn, "field 'VFlipBtn'", ImageView.class);
    target.HFlipBtn = Utils.findRequiredViewAsType(source, R.id.h_flip_btn, "field 'HFlipBtn'", ImageView.class);
    target.recordBtn = Utils.findRequiredViewAsType(source, R.id.record_btn, "field 'recordBtn'", ImageView.class);
    target.saturatedBtn = Utils.findRequiredViewAsType(source, R.id.saturated_img, "field 'saturatedBtn'", ImageView.class);
    target.brightnessBtn = Utils.findRequiredViewAsType(source, R.id.brightness_img, "field 'brightnessBtn'", ImageView.class);
    target.recordFlagLl = Utils.findRequiredViewAsType(source, R.id.record_flag_ll, "field 'recordFlagLl'", LinearLayout.class);
    target.recordTimeTv = Utils.findRequiredViewAsType(source, R.id.record_time_tv, "field 'recordTimeTv'", TextView.class);
    target.batteryImgView = Utils.findRequiredViewAsType(source, R.id.battery_imageview, "field 'batteryImgView'", ImageView.class);
    target.saturatedSeekbarRl = Utils.findRequiredViewAsType(source, R.id.saturated_seekbar_rl, "field 'saturatedSeekbarRl'", LinearLayout.class);
    target.brightnessSeekbarRl = Utils.findRequiredViewAsType(source, R.id.brightness_seekbar_rl, "field 'brightnessSeekbarRl'", LinearLayout.class);
    target.bottomBarLl = Utils.findRequiredViewAsType(source, R.id.bottom_bar_ll, "field 'bottomBarLl'", LinearLayout.class);
    target.topBarLl = Utils.findRequiredViewAsType(source, R.id.top_bar_rl, "field 'topBarLl'", RelativeLayout.class);
    target.qualityTv = Utils.findRequiredViewAsType(source, R.id.quality_tv, "field 'qualityTv'", TextView.class);
    target.ledBtn = Utils.findRequiredViewAsType(source, R.id.led_img, "field 'ledBtn'", ImageView.class);
    target.lightBtn = Utils.findRequiredViewAsType(source, R.id.light_img, "field 'lightBtn'", ImageView.class);
    target.saturatedSeekBar = Utils.findRequiredViewAsType(source, R.id.saturated_seekbar, "field 'saturatedSeekBar'", SeekBar.class);
    target.brightnessSeekBar = Utils.findRequiredViewAsType(source, R.id.brightness_seekbar, "field 'brightnessSeekBar'", SeekBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoActivity target = this.target;
    // A second call finds target already null and throws here, because target is cleared before
    // any field.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field lets the activity drop its references to these views. This list must
    // match the constructor's list, or a view would stay referenced after unbind.
    target.mDispMan = null;
    target.mUVCTextureView = null;
    target.captureBtn = null;
    target.VFlipBtn = null;
    target.HFlipBtn = null;
    target.recordBtn = null;
    target.saturatedBtn = null;
    target.brightnessBtn = null;
    target.recordFlagLl = null;
    target.recordTimeTv = null;
    target.batteryImgView = null;
    target.saturatedSeekbarRl = null;
    target.brightnessSeekbarRl = null;
    target.bottomBarLl = null;
    target.topBarLl = null;
    target.qualityTv = null;
    target.ledBtn = null;
    target.lightBtn = null;
    target.saturatedSeekBar = null;
    target.brightnessSeekBar = null;
  }
}
