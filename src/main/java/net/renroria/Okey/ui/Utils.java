package net.renroria.Okey.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Drawable.ConstantState;
import android.graphics.drawable.DrawableContainer.DrawableContainerState;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.renroria.Okey.R;

/**
 * Static UI helpers; the private constructor prevents instantiation.
 */
public class Utils {

    private Utils() {
    }

    public static LayoutInflater getLayoutInflater(Context context) {
        return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public static void showAlert(Context context, String title, String text) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(text);
        alertBuilder.create().show();
    }

    /**
     * LayoutParams width is negative for MATCH_PARENT or WRAP_CONTENT, so max falls back to the
     * measured width. Before layout getWidth() is 0, so an explicit size wins. Example: params 120
     * with width 0 gives 120.
     */
    public static int findWidth(View view) {
        LayoutParams layoutParams = view.getLayoutParams();
        return Math.max(layoutParams.width, view.getWidth());
    }

    /**
     * Same rule as findWidth, applied to height.
     */
    public static int findHeight(View view) {
        LayoutParams layoutParams = view.getLayoutParams();
        return Math.max(layoutParams.height, view.getHeight());
    }

    /**
     * By default, when a view has set an imege as a background, it is resized so fill this image, this causes the image in background to be scaled and not repeated.
     * Use this method to change this behaviour for a specific view.
     *
     * @param view The view to be fixed
     */
    public static void fixBackgrndRepeatX(View view) {
        // Passing null for Y leaves that axis untiled.
        fixBackgrndTileMode(view, Shader.TileMode.REPEAT, null);
    }

    /**
     * By default, when a view has set an imege as a background, it is resized so fill this image, this causes the image in background to be scaled and not repeated.
     * Use this method to change this behaviour for a specific view.
     *
     * @param view The view to be fixed
     */
    public static void fixBackgrndRepeatY(View view) {
        // Passing null for X leaves that axis untiled.
        fixBackgrndTileMode(view, null, Shader.TileMode.REPEAT);
    }

    /**
     * By default, when a view has set an imege as a background, it is resized so fill this image, this causes the image in background to be scaled and not repeated.
     * Use this method to change this behaviour for a specific view.
     *
     * @param view The view to be fixed
     */
    public static void fixBackgrndRepeatXY(View view) {
        fixBackgrndTileMode(view, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    /**
     * By default, when a view has set an imege as a background, it is resized so fill this image, this causes the image in background to be scaled and not repeated.
     * Use this method to change this behaviour for a specific view.
     *
     * @param view    The view to be fixed
     * @param tileModeX The repeat mode along X axis
     * @param tileModeY The repeat mode along Y axis
     */
    public static void fixBackgrndTileMode(View view, Shader.TileMode tileModeX, Shader.TileMode tileModeY) {
        // A null view, or a background that is neither a BitmapDrawable nor a StateListDrawable,
        // is left unchanged.
        if (view != null) {
            Drawable bg = view.getBackground();
            if ((bg instanceof BitmapDrawable)) {
                BitmapDrawable bmp = (BitmapDrawable) bg;
                bmp.mutate(); // make sure that we aren't sharing state anymore
                bmp.setTileModeXY(tileModeX, tileModeY);
            } else if ((bg instanceof StateListDrawable)) {
                StateListDrawable stateDrwbl = (StateListDrawable) bg;
                stateDrwbl.mutate(); // make sure that we aren't sharing state anymore
                // The tile mode goes to every BitmapDrawable child, so all states tile alike.
                // Children of other types are skipped.
                ConstantState constantState = stateDrwbl.getConstantState();
                if (constantState instanceof DrawableContainerState) {
                    DrawableContainerState drwblContainerState = (DrawableContainerState) constantState;
                    Drawable[] drawables = drwblContainerState.getChildren();
                    for (Drawable drwbl : drawables) {
                        if (drwbl instanceof BitmapDrawable) {
                            ((BitmapDrawable) drwbl).setTileModeXY(tileModeX,tileModeY);
                        }
                    }
                }
            }
        }
    }

    /**
     * Constant names are matched exactly against a view's String tag through valueOf, so renaming
     * a constant stops layouts tagged with the old name from being fixed.
     */
    private enum FIXtileModeTag {

        FIX_tileMode_RepeatXY_tag,
        FIX_tileMode_RepeatX_tag,
        FIX_tileMode_RepeatY_tag
    }

    /**
     * By default, when a view has set an imege as a background, it is resized so fill this image, this causes the image in background to be scaled and not repeated.
     * Use this method to fix the 'tileMode' of a view hierarchy automatically.
     *
     * @param view
     *            The view to be fixed
     */
    public static void fixBackgrndTileModeAuto(View view) {
        // Walks the whole hierarchy. A matching id takes priority, and the tag is consulted only
        // when the id matched none of the three.
        if (view != null) {
            TileMode tileModeX = null;
            TileMode tileModeY = null;
            boolean needsFixing = false;

            // recognize by id
            switch (view.getId()) {
                case R.id.FIX_tileMode_RepeatXY:
                    needsFixing = true;
                    tileModeX = TileMode.REPEAT;
                    tileModeY = TileMode.REPEAT;
                    break;
                case R.id.FIX_tileMode_RepeatX:
                    needsFixing = true;
                    tileModeX = TileMode.REPEAT;
                    break;
                case R.id.FIX_tileMode_RepeatY:
                    needsFixing = true;
                    tileModeY = TileMode.REPEAT;
                    break;
            }

            // recognize by tag
            if (!needsFixing) {
                Object tag = view.getTag();
                if (tag instanceof String) {
                    try {
                        // valueOf throws for any tag that is not an exact constant name. The catch
                        // treats such a tag as needing no fix.
                        FIXtileModeTag tileModeTag = FIXtileModeTag.valueOf((String) tag);
                        switch (tileModeTag) {
                            case FIX_tileMode_RepeatX_tag:
                                needsFixing = true;
                                tileModeX = TileMode.REPEAT;
                                break;
                            case FIX_tileMode_RepeatY_tag:
                                needsFixing = true;
                                tileModeY = TileMode.REPEAT;
                                break;
                            case FIX_tileMode_RepeatXY_tag:
                                needsFixing = true;
                                tileModeX = TileMode.REPEAT;
                                tileModeY = TileMode.REPEAT;
                                break;
                        }
                    } catch (Exception ex) {
                        // nothing to do
                    }
                }
            }

            // and fix tile mode, if needed
            if (needsFixing) {
                // Same drawable handling as fixBackgrndTileMode; keep the two in step.
                Drawable bg = view.getBackground();
                if ((bg instanceof BitmapDrawable)) {
                    BitmapDrawable bmp = (BitmapDrawable) bg;
                    bmp.mutate(); // make sure that we aren't sharing state anymore
                    bmp.setTileModeXY(tileModeX, tileModeY);
                } else if ((bg instanceof StateListDrawable)) {
                    StateListDrawable stateDrwbl = (StateListDrawable) bg;
                    stateDrwbl.mutate(); // make sure that we aren't sharing state anymore
                    ConstantState constantState = stateDrwbl.getConstantState();
                    if (constantState instanceof DrawableContainerState) {
                        DrawableContainerState drwblContainerState = (DrawableContainerState) constantState;
                        Drawable[] drawables = drwblContainerState.getChildren();
                        for (Drawable drwbl : drawables) {
                            if (drwbl instanceof BitmapDrawable) {
                                ((BitmapDrawable) drwbl).setTileModeXY(tileModeX, tileModeY);
                            }
                        }
                    }
                }
            }

            // and now do the same for all child views, if exist
            if (view instanceof ViewGroup) {
                int childCount = ((ViewGroup) view).getChildCount();
                for (int j = 0; j < childCount; ++j) {
                    fixBackgrndTileModeAuto(((ViewGroup) view).getChildAt(j));
                }
            }
        }
    }

    /**
     * Creates an md5 digest.
     * @param original The string to be encoded.
     * @return md5Hex of the  original string.
     */
    public static String md5Hex(String original){
        String s;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(original.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing with 0x100 forces three hex digits, so substring(1,3) keeps the leading
                // zero. For example, byte 0x0a becomes 0x10a, then "10a", then "0a".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            s = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Returns the exception's message instead of a digest.
            s = e.getMessage();
        }
        return s;
    }
}
