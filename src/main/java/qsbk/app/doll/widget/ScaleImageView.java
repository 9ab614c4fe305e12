/*
 * Displays a large image as subsampled tiles, and can lock one dimension to an aspect ratio at
 * measure time. The image file comes from Fresco's main disk cache. setImageUrl stores the URL;
 * each time the window becomes visible, loadImage hands the cached file to the decoder or asks
 * Fresco to fetch it first. Detaching from the window frees the view's image and evicts Fresco's
 * decoded copy.
 */
package qsbk.app.doll.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.AspectRatioMeasure;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.File;

import qsbk.app.core.utils.b_2;

public class ScaleImageView extends SubsamplingScaleImageView {
    private final AspectRatioMeasure.Spec mMeasureSpec = new AspectRatioMeasure.Spec();
    /**
     * 0 means no ratio; Fresco's AspectRatioMeasure leaves the measure specs unchanged for a ratio
     * of 0 or less.
     */
    private float mAspectRatio = 0.0f;

    public ScaleImageView(Context context) {
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public void setAspectRatio(float aspectRatio) {
        // Only a real change triggers requestLayout.
        if (aspectRatio != mAspectRatio) {
            mAspectRatio = aspectRatio;
            requestLayout();
        }
    }

    public float getAspectRatio() {
        return mAspectRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mMeasureSpec.width = widthMeasureSpec;
        mMeasureSpec.height = heightMeasureSpec;
        // The ratio is width over height, with padding added back; for a 300px width, no padding
        // and a ratio of 1.5, an open height becomes 200px.
        AspectRatioMeasure.updateMeasureSpec(mMeasureSpec,
                mAspectRatio,
                getLayoutParams(),
                getPaddingLeft() + getPaddingRight(),
                getPaddingTop() + getPaddingBottom());
        super.onMeasure(mMeasureSpec.width, mMeasureSpec.height);
    }

    private String mImageUrl;
    private boolean mFetched;

    /**
     * Stores the URL only; loading starts the next time the window becomes visible.
     */
    public void setImageUrl(String url) {
        mImageUrl = url;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // recycle releases the subsampling view's bitmaps and decoder, so the image must be set
        // again after reattaching, which the next visibility change does.
        recycle();
        //从fresco内存缓存中删除
        if (mImageUrl != null) {
            Fresco.getImagePipeline().evictFromMemoryCache(Uri.parse(mImageUrl));
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            // Resetting mFetched allows one network fetch per showing of the window.
            mFetched = false;
            // loadImage calls setImage on the view, so when this runs off the main thread the call
            // is posted there instead.
            if (Looper.getMainLooper() == Looper.myLooper())
                loadImage();
            else
                post(new Runnable() {
                    @Override
                    public void run() {
                        loadImage();
                    }
                });
        }
    }

    /**
     * If the encoded image is already in Fresco's disk cache, the file goes straight to the
     * subsampling decoder. If not, Fresco fetches it once each time the window shows, which writes
     * the disk cache, and loadImage runs again to pick up the file.
     */
    private void loadImage() {
        if (!TextUtils.isEmpty(mImageUrl)) {
            ImageRequest request = ImageRequest.fromUri(mImageUrl);
            final File file = getDiskCacheFile(request);
            if (file != null && file.exists()) {
                if (Looper.getMainLooper() == Looper.myLooper())
                    setImage(ImageSource.uri(Uri.fromFile(file)));
                else
                    post(new Runnable() {
                        @Override
                        public void run() {
                            setImage(ImageSource.uri(Uri.fromFile(file)));
                        }
                    });
            } else if (!mFetched) {
                // Set before the fetch so that, if the file is still missing when loadImage runs
                // again, no second fetch starts until the window is shown again.
                mFetched = true;
                try {
                    // The subscriber runs on the UI thread through
                    // UiThreadImmediateExecutorService.
                    Fresco.getImagePipeline().fetchDecodedImage(request, this)
                            .subscribe(new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
                                @Override
                                protected void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                                    if (dataSource.isFinished()) {
                                        CloseableReference<CloseableImage> resultRef = dataSource.getResult();
                                        if (resultRef != null) {
                                            if (Looper.getMainLooper() == Looper.myLooper())
                                                loadImage();
                                            else
                                                post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        loadImage();
                                                    }
                                                });
                                            // Only the disk file is displayed, not the decoded
                                            // bitmap, so the reference is closed as soon as the
                                            // reload is scheduled.
                                            CloseableReference.closeSafely(resultRef);
                                        }
                                        //从fresco内存缓存中删除
                                        Fresco.getImagePipeline().evictFromMemoryCache(Uri.parse(mImageUrl));
                                    }
                                }

                                // On failure nothing is shown and mFetched stays true, so the next
                                // attempt comes only when the window is shown again.
                                @Override
                                protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {

                                }
                            }, UiThreadImmediateExecutorService.getInstance());
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
    }

    public static File getDiskCacheFile(ImageRequest request) {
        try {
            // The encoded-image key is used because the disk cache stores undecoded bytes.
            CacheKey cacheKey = DefaultCacheKeyFactory.getInstance()
                    .getEncodedCacheKey(request, b_2.getInstance().getAppContext());
            // Only the main file cache is searched; a miss, any other resource type or a thrown
            // error returns null.
            BinaryResource cacheResource = ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey);
            if (cacheResource != null && cacheResource instanceof FileBinaryResource) {
                return ((FileBinaryResource) cacheResource).getFile();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
