/*
 * Records itself as the app-wide instance when the app starts. It then starts Fresco with a
 * byte-buffer factory that keeps encoded images in ordinary Java arrays, and hands the core
 * library two providers. The user provider reads the signed-in account from a_2 and opens the
 * login, main and pay screens. The image provider routes avatars and images to b_2's Fresco
 * loaders. The three nested classes make up the heap factory: the factory creates HeapStream
 * writers, and each writer turns into a HeapBuffer.
 */
package qsbk.app.doll;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;

import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.memory.PooledByteBufferFactory;
import com.facebook.common.memory.PooledByteBufferOutputStream;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import qsbk.app.core.model.User;
import qsbk.app.doll.ui.LoginActivity;
import qsbk.app.doll.ui.MainActivity;
import qsbk.app.pay.ui.PayActivity;

/**
 * The application: starts Fresco and gives the core library the app's account, screens and images.
 */
public class AppController extends Application {

    /**
     * Set in onCreate; null before the application has been created.
     */
    private static AppController sInstance;

    private boolean mDollRecord;

    public static AppController getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Encoded images are kept on the Java heap, so no native memory library is needed.
        PoolFactory poolFactory = new PoolFactory(PoolConfig.newBuilder().build()) {
            private final PooledByteBufferFactory mFactory = new HeapBufferFactory();

            @Override
            public PooledByteBufferFactory getPooledByteBufferFactory() {
                return mFactory;
            }
        };
        // Must run before any SimpleDraweeView is inflated or asked to load.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setPoolFactory(poolFactory).build());

        // Core-library screens call back through these providers instead of naming app classes.
        qsbk.app.core.utils.b_2.getInstance().init(this, new qsbk.app.core.utils.b_2.UserInfoProvider() {
            @Override
            public User getUser() {
                return a_2.getInstance().getUser();
            }

            @Override
            public boolean isLogin() {
                return a_2.getInstance().isLogin();
            }

            @Override
            public void toLogin(Activity activity, int requestCode) {
                // The caller's requestCode comes back in its onActivityResult, as in toPay below.
                activity.startActivityForResult(new Intent(activity, LoginActivity.class), requestCode);
            }

            @Override
            public void toMain(Activity activity) {
                activity.startActivity(new Intent(activity, MainActivity.class));
            }

            @Override
            public void toPay(Activity activity, int requestCode) {
                activity.startActivityForResult(new Intent(activity, PayActivity.class), requestCode);
            }
        }, new qsbk.app.core.utils.b_2.ImageProvider() {
            @Override
            public void loadAvatar(ImageView view, String url, boolean round) {
                // Views of any other type are left untouched. round picks b_2's circle avatar
                // loader; otherwise the plain image loader is used.
                if (view instanceof SimpleDraweeView) {
                    if (round) {
                        b_2.loadAvatar((SimpleDraweeView) view, url);
                    } else {
                        b_2.loadImage((SimpleDraweeView) view, url);
                    }
                }
            }
        });
    }

    /**
     * A flag held only in memory here: other code sets and reads it, and it is never saved.
     */
    public boolean getDollRecord() {
        return mDollRecord;
    }

    public void setDollRecord(boolean dollRecord) {
        mDollRecord = dollRecord;
    }

    /**
     * Wraps one byte array whole. Closing drops the array, and isClosed checks exactly that.
     */
    private static class HeapBuffer implements PooledByteBuffer {
        private byte[] mBytes;

        HeapBuffer(byte[] bytes) {
            mBytes = bytes;
        }

        @Override
        public int size() {
            return mBytes.length;
        }

        @Override
        public byte read(int offset) {
            return mBytes[offset];
        }

        @Override
        public void read(int offset, byte[] buffer, int bufferOffset, int length) {
            System.arraycopy(mBytes, offset, buffer, bufferOffset, length);
        }

        @Override
        public long getNativePtr() {
            // No native memory backs these buffers, so there is no pointer to give.
            throw new UnsupportedOperationException("heap buffer");
        }

        @Override
        public void close() {
            mBytes = null;
        }

        @Override
        public boolean isClosed() {
            return mBytes == null;
        }
    }

    private static class HeapStream extends PooledByteBufferOutputStream {
        /**
         * Grows as bytes are written. toByteBuffer copies what was written so far, so later writes
         * do not change a buffer already handed out.
         */
        private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

        @Override
        public void write(int b) {
            mOut.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            mOut.write(b, off, len);
        }

        @Override
        public PooledByteBuffer toByteBuffer() {
            return new HeapBuffer(mOut.toByteArray());
        }

        @Override
        public int size() {
            return mOut.size();
        }
    }

    /**
     * Every way of making a buffer ends in a HeapBuffer over a Java array.
     */
    private static class HeapBufferFactory implements PooledByteBufferFactory {
        @Override
        public PooledByteBuffer newByteBuffer(int size) {
            // A zero-filled array of the requested size.
            return new HeapBuffer(new byte[size]);
        }

        @Override
        public PooledByteBuffer newByteBuffer(InputStream inputStream) throws IOException {
            HeapStream out = new HeapStream();
            // Reads 16 KiB at a time until read returns -1: a 40 KiB image takes three reads plus
            // the final one.
            byte[] chunk = new byte[16 * 1024];
            int count;
            while ((count = inputStream.read(chunk)) != -1) {
                out.write(chunk, 0, count);
            }
            return out.toByteBuffer();
        }

        @Override
        public PooledByteBuffer newByteBuffer(byte[] bytes) {
            // Clones the array, so later changes to the caller's array do not reach the buffer.
            return new HeapBuffer(bytes.clone());
        }

        @Override
        public PooledByteBuffer newByteBuffer(InputStream inputStream, int initialCapacity) throws IOException {
            // The capacity hint is ignored; the byte stream grows as needed.
            return newByteBuffer(inputStream);
        }

        @Override
        public PooledByteBufferOutputStream newOutputStream() {
            return new HeapStream();
        }

        @Override
        public PooledByteBufferOutputStream newOutputStream(int initialCapacity) {
            // The capacity hint is ignored here too.
            return new HeapStream();
        }
    }
}
