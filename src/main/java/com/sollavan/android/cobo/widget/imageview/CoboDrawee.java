/*
 * Wraps Fresco's SimpleDraweeView so a caller can load an image from a URL string or a Uri into a
 * square resize box. The box size is either given in pixels or derived from the screen width
 * divided by a screen-fraction constant. String input is trimmed and skipped when null or blank,
 * then parsed and passed to setResizedImageURI, which builds a new request, controller and
 * hierarchy on every call.
 */
package com.sollavan.android.cobo.widget.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.util.Util;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class CoboDrawee extends SimpleDraweeView {

    private final static String TAG = CoboDrawee.class.getName();
    private PipelineDraweeControllerBuilder mPipelineDraweeControllerBuilder;
    private Context mContext;
    /**
     * Shared by all instances: it is created and started on the first resized load, then reused.
     */
    public static AnimationDrawable loadingInstance = null;
    public static final int SIZE_THUMBNAIL = -1;
    public static final int SIZE_SCREEN = 1;
    public static final int SIZE_HALF_SCREEN = 2;
    public static final int SIZE_A_THIRD_SCREEN = 3;
    public static final int SIZE_QUARTER_SCREEN = 4;
    /**
     * Static, so the most recently constructed view's init sets the width that every instance
     * divides.
     */
    private static int screenWidth;

    public CoboDrawee(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CoboDrawee(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // Each view keeps one controller builder and reuses it for every load, setting a new
        // request and the old controller before each build.
        mPipelineDraweeControllerBuilder =
                Fresco.newDraweeControllerBuilder();
        screenWidth = Util.getScreenWidth(context);
        mContext = context;
    }

    @Override
    public boolean isInEditMode() {
        // Always false, so code that checks isInEditMode takes its runtime path even in layout
        // previews.
        return false;
    }

    public void setResizedImageURL(String url, int resize) {
        if (url != null) {
            url = url.trim();
            if (!url.isEmpty()) {
                final Uri uri = Uri.parse(url);
                setResizedImageURI(uri, resize);
            }
        }
    }

    public void setResizeImageURLWithScreenOption(String url,int screenOpt) {


        int resize;

        if (url != null) {
            url = url.trim();
            if (!url.isEmpty()) {
                final Uri uri = Uri.parse(url);
                // Thumbnail asks for 2 px, which the 24 px floor raises to 24. Zero and other
                // negatives load unresized through the plain setImageURI. Positive values divide
                // the width, e.g. 1080 / SIZE_A_THIRD_SCREEN (3) = 360 px.
                if (screenOpt == SIZE_THUMBNAIL  ) {
                    resize = 2;
                    setResizedImageURI(uri, resize);
                } else if (screenOpt < 1) {
                    super.setImageURI((uri));
                } else  {
                    resize = screenWidth / screenOpt;
                    setResizedImageURI(uri, resize);
                }
            }
        }
    }

    public void setResizedImageURI(Uri uri, int resize){
        Context context = getContext();

        if (resize < 24) {
            resize = 24;
        }

        // Square resize box of resize by resize; FULL_FETCH lets the pipeline go past its caches
        // to the source, and progressive rendering draws partial scans as they arrive.
        final ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                .setProgressiveRenderingEnabled(true)
                .setResizeOptions(new ResizeOptions(resize, resize))
                .build();

        // Passing the current controller lets the builder reuse it rather than attach a fresh one
        // for each load.
        PipelineDraweeController controller = (PipelineDraweeController) mPipelineDraweeControllerBuilder
                .setImageRequest(request)
                .setOldController(getController())
                .build();

        if (CoboDrawee.loadingInstance == null){
            CoboDrawee.loadingInstance = (AnimationDrawable)
                    ContextCompat.getDrawable(mContext, R.drawable.cobo_load_min_transparent_bg);
            CoboDrawee.loadingInstance.start();
        }
        // Rebuilt on each call, with a 300 ms fade-in and the broken drawable shown when the
        // request fails.
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                .setFadeDuration(300)
                .setFailureImage(getResources().getDrawable(R.drawable.broken))
                .build();

        setHierarchy(hierarchy);
        setController(controller);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public interface CallBack {
        void onSuccess(Bitmap bitmap);

        // The image could not be had; a caller that waits on it overrides this.
        default void onFail() {
        }
    }

}
