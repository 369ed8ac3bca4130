/*
 * Binds eight views from the capture screen's layout into fields of LuMultiCaptureActivity, and
 * later clears them. The constructor runs every lookup at once, so the activity's layout must
 * already be in place when it is called. unbind then nulls the same eight fields and detaches this
 * object from the activity, and it can succeed only once per binding.
 */
package com.brasalia.meiboyi.activity;

import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brasalia.meiboyi.DisplayManager.LuDisplayManager;
import com.brasalia.meiboyi.R;

public class LuMultiCaptureActivity_ViewBinding implements Unbinder {
  private LuMultiCaptureActivity target;

  @UiThread
  public LuMultiCaptureActivity_ViewBinding(LuMultiCaptureActivity target) {
    // With no root given, the activity window's decor view becomes the lookup root, so ids are
    // searched across all content set with setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LuMultiCaptureActivity_ViewBinding(LuMultiCaptureActivity target, View source) {
    this.target = target;

    // Each lookup finds the view by id and casts it to the given class. If the id is absent or the
    // view has another type, it throws, and the quoted text names the field in that error.
    target.mDispMan = Utils.findRequiredViewAsType(source, R.id.display_manager, "field 'mDispMan'", LuDisplayManager.class);
    target.mUVCTextureView = Utils.findRequiredViewAsType(source, R.id.uvccamera_textureview, "field 'mUVCTextureView'", TextureView.class);
    target.mPreviewImgView = Utils.findRequiredViewAsType(source, R.id.preview_imageview, "field 'mPreviewImgView'", ImageView.class);
    target.mPlayImgView = Utils.findRequiredViewAsType(source, R.id.play_imageView, "field 'mPlayImgView'", ImageView.class);
    target.mSelectBtn = Utils.findRequiredViewAsType(source, R.id.selectDeviceBtn, "field 'mSelectBtn'", ImageButton.class);
    target.mSnapImgView1 = Utils.findRequiredViewAsType(source, R.id.snap_imageview_1, "field 'mSnapImgView1'", ImageView.class);
    target.mSnapImgView2 = Utils.findRequiredViewAsType(source, R.id.snap_imageview_2, "field 'mSnapImgView2'", ImageView.class);
    target.mSnapImgView3 = Utils.findRequiredViewAsType(source, R.id.snap_imageview_3, "field 'mSnapImgView3'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LuMultiCaptureActivity target = this.target;
    // target is nulled on the first call, so any second call reaches this throw instead of
    // clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDispMan = null;
    target.mUVCTextureView = null;
    target.mPreviewImgView = null;
    target.mPlayImgView = null;
    target.mSelectBtn = null;
    target.mSnapImgView1 = null;
    target.mSnapImgView2 = null;
    target.mSnapImgView3 = null;
  }
}
