/*
 * Static helpers for toasts, dialogs and bitmaps. Dialogs report OK through
 * LuConfirmDialogInterface. Bitmaps come from the QR encoder or from files, and are null when they
 * can't be made.
 */
package com.brasalia.meiboyi.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.brasalia.meiboyi.DataCenter.LuCameraModel;
import com.brasalia.meiboyi.R;

import java.io.File;

/**
 * Messages, dialogs and pictures shared by the screens.
 */
public class UiUtil {

    /**
     * Called when the dialog's OK button is tapped.
     */
    public interface LuConfirmDialogInterface {
        void didClickedOK();
    }

    public static void showMsg(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows only a message, with no buttons, and returns no handle. The builder leaves dialogs
     * cancelable by default, so the user closes it by cancelling.
     */
    public static void showWaitDialog(Context context, String msg) {
        new AlertDialog.Builder(context).setMessage(msg).show();
    }

    /** OK calls the listener; cancel only closes the dialog. */
    public static void showConfirmDialog(Context context, String title, String message,
                                         final LuConfirmDialogInterface listener) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.didClickedOK();
                    }
                })
                .setNegativeButton(R.string.global_cancel, null)
                .show();
    }

    public static void showOnlyOKDialog(Context context, String title, String message,
                                        final LuConfirmDialogInterface listener) {
        // Not cancelable, so back or a tap outside leaves it open. OK is the only way out, and it
        // calls the listener.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.didClickedOK();
                    }
                })
                .show();
    }

    /** The QR code of the text, or null when none can be made (an empty text, say). */
    public static Bitmap createQrcode(String text) {
        // Side length, in pixels, of the square bitmap.
        int size = 400;
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Fills row by row: pixel (x, y) goes to index y*400+x, so (3, 1) goes to 403.
                    // A set module is black and every other pixel white.
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The picture in the file, or null when the file is missing or not a picture. */
    public static Bitmap getLocalBitmap(String path) {
        // Checking the file first means a missing path returns null without decoding. decodeFile
        // itself returns null for a file that is not a picture.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The context is not used; the picture comes from the model's preview path.
     */
    public static Bitmap getLastSnap(Context context, LuCameraModel camModel) {
        return getLocalBitmap(camModel.previewPath);
    }
}
