package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

/**
 * An image view that downloads a GIF and plays its frames.
 *
 */
public class AnimatedGifView extends AppCompatImageView implements ActionHandler {

    /**
     * Written by the animator thread and read by frameUpdater on the main thread.
     */
    public Bitmap bitmap;               // The current animation frame
    public Handler handler;             // To call the method in the main thread
    /**
     * Set once the download has been read, even if decoding failed. The animator loop stops when
     * it is false.
     */
    public boolean loaded = false;      // Has the GIF been read?
    public GifDecoder decoder = new GifDecoder();  // Responsible for decoding images
    //Image Custom Properties
    public PromotionConfig settings;
    public String cta;
    public long ctaId;
    public String promotionId = "";
    public CtaListener ctaListener = null;
    // The running animator thread, and whether the view is in a window. Guarded by this view.
    private Thread animator;
    private boolean attached;
    @Override
    public String getCta() { return cta; }
    @Override
    public long getCtaId() { return ctaId; }
    public String getPromotionId() { return promotionId; }


    /**
     * A GIF animator for the AnimatedGifView
     */
    public static class FrameAnimator implements Runnable {

        // The parent AnimatedGifView
        public final AnimatedGifView toBeAnimated;

        /**
         * The default constructor
         * @param context The parent AnimatedGifView
         */
        public FrameAnimator(AnimatedGifView context) {
            toBeAnimated = context;
        }

        /**
         * When run, decodes the next frames one by one and shows each of them
         * for the delay stored in the GIF file.
         */
        public void run() {

            // Compute the number of frames
            final GifDecoder decoder = toBeAnimated.decoder;
            final int framesCount = decoder.frameCount;

            // Get the number of animation cycles
            final int iterations = decoder.loopCount;
            // With loopCount 0 the counter never grows, and cycles repeat while loaded. Otherwise
            // loopCount + 1 cycles play; for example, 2 gives three.
            int count = 0;

            do {
                for (int i = 0; i < framesCount; i++) {

                    // Decode the next frame
                    final GifDecoder gif = toBeAnimated.decoder;
                    int frameCount = gif.frameCount;
                    gif.framePointer = (gif.framePointer + 1) % frameCount;
                    Bitmap bmap = null;
                    if (frameCount > 0 && gif.framePointer >= 0 && gif.image != null) {
                        GifDecoder.Frame frame = gif.frames.get(gif.framePointer);
                        if (frame.localColorTable == null) {
                            gif.activeColorTable = gif.globalColorTable;
                        } else {
                            gif.activeColorTable = frame.localColorTable;
                            // When the background index equals this frame's transparent index, the
                            // background fill becomes 0.
                            if (gif.bgIndex == frame.transparentIndex) {
                                gif.bgColor = 0;
                            }
                        }

                        // Hide the transparent color while this frame is drawn
                        int savedColor = 0;
                        // The transparent entry is zeroed so its pixels are skipped below and keep
                        // what disposal left. It is restored after the frame is drawn.
                        if (frame.transparent && gif.activeColorTable != null) {
                            savedColor = gif.activeColorTable[frame.transparentIndex];
                            gif.activeColorTable[frame.transparentIndex] = 0;
                        }

                        if (gif.activeColorTable != null) {
                            GifDecoder.Frame current = gif.frames.get(gif.framePointer);
                            // Once a frame has been shown, frame 0 takes the last frame as previous,
                            // so the last frame's disposal is applied when the animation wraps.
                            GifDecoder.Frame previous = gif.framePointer - 1 >= 0
                                    ? gif.frames.get(gif.framePointer - 1)
                                    : toBeAnimated.bitmap != null ? gif.frames.get(frameCount - 1) : null;
                            int[] dest = gif.destPixels;

                            // Dispose of the previous frame
                            if (previous != null && previous.disposal > 0) {
                                // Disposal 1 starts from the current image, 2 clears the previous
                                // frame's area, and 3 restores the image saved before the last
                                // frame.
                                if (previous.disposal == 1 && gif.image != null) {
                                    gif.image.getPixels(dest, 0, gif.width, 0, 0, gif.width, gif.height);
                                }
                                if (previous.disposal == 2) {
                                    // The cleared area takes the background colour, or 0 when the
                                    // new frame is transparent.
                                    int fill = !current.transparent ? gif.bgColor : 0;
                                    for (int line = 0; line < previous.height; line++) {
                                        // Offset into the full image. For example, left 10, top 5
                                        // and image width 100 give 510 for the area's first row.
                                        int start = (previous.top + line) * gif.width + previous.left;
                                        int end = start + previous.width;
                                        if (dest != null) {
                                            for (int k = start; k < end; k++) {
                                                dest[k] = fill;
                                            }
                                        }
                                    }
                                }
                                if (previous.disposal == 3 && gif.previousImage != null) {
                                    gif.previousImage.getPixels(dest, 0, gif.width, 0, 0, gif.width, gif.height);
                                }
                            }

                            gif.decodeBitmapData(current, gif.pixels);

                            // Copy the decoded rows into the destination, de-interlacing if needed
                            int pass = 1;
                            int inc = 8;
                            int iline = 0;
                            for (int row = 0; row < current.height; row++) {
                                int line = row;
                                if (current.interlaced) {
                                    if (iline >= current.height) {
                                        pass++;
                                        if (pass == 2) {
                                            iline = 4;
                                        } else if (pass == 3) {
                                            inc = 4;
                                            iline = 2;
                                        } else if (pass == 4) {
                                            inc = 2;
                                            iline = 1;
                                        }
                                    }
                                    line = iline;
                                    iline += inc;
                                }
                                line += current.top;
                                if (line < gif.height) {
                                    int k = line * gif.width;
                                    int dx = k + current.left;
                                    int dlim = dx + current.width;
                                    // Clips the row at the image's right edge.
                                    if (k + gif.width < dlim) {
                                        dlim = k + gif.width;
                                    }
                                    int sx = current.width * row;
                                    while (dx < dlim) {
                                        int index;
                                        if (gif.pixels != null) {
                                            // Masks the signed byte to a colour index in 0..255.
                                            index = gif.pixels[sx++] & 0xff;
                                        } else {
                                            index = 0;
                                        }
                                        int[] colors = gif.activeColorTable;
                                        if (colors != null) {
                                            int color = colors[index];
                                            // Colour 0 is never written, which leaves transparent
                                            // pixels showing the disposed content.
                                            if (dest != null && color != 0) {
                                                dest[dx] = color;
                                            }
                                            dx++;
                                        }
                                    }
                                }
                            }

                            // The image is copied to previousImage before it is overwritten, so
                            // disposal 3 can restore the frame shown before this one.
                            if (gif.image != null) {
                                gif.image.getPixels(gif.copyPixels, 0, gif.width, 0, 0, gif.width, gif.height);
                            }
                            if (gif.previousImage != null) {
                                gif.previousImage.setPixels(gif.copyPixels, 0, gif.width, 0, 0, gif.width, gif.height);
                            }
                            if (gif.image != null) {
                                gif.image.setPixels(dest, 0, gif.width, 0, 0, gif.width, gif.height);
                            }
                            if (frame.transparent) {
                                gif.activeColorTable[frame.transparentIndex] = savedColor;
                            }
                            bmap = gif.image.copy(gif.image.getConfig(), false);
                        } else {
                            // Marks a frame with no colour table. No bitmap is produced, and
                            // frameUpdater skips the null.
                            gif.status = 1;
                        }
                    }

                    toBeAnimated.bitmap = bmap;
                    if (toBeAnimated.bitmap != null) {
                        if ((toBeAnimated.settings != null)) {
                            // Rounded corners are applied whenever either radius source is
                            // positive.
                            if(toBeAnimated.settings.getCornerRadius() > 0 || toBeAnimated.settings.cornerRadius > 0) {
                                toBeAnimated.bitmap = PromotionViewBuilder.applyCornerMask(toBeAnimated.bitmap, toBeAnimated.settings);
                            }
                        }
                    }

                    // Delay of the frame at this position
                    final GifDecoder timing = toBeAnimated.decoder;
                    // The delay follows the loop index, not framePointer, and is -1 when out of
                    // range. A negative value makes Thread.sleep throw IllegalArgumentException,
                    // which is logged, and the next frame follows with no pause.
                    final int delay = i >= 0 && i < timing.frameCount
                            ? timing.frames.get(i).delay : -1;

                    // frameUpdater reads the bitmap field when it runs, so it shows whatever frame
                    // is current at that moment.
                    toBeAnimated.handler.post(toBeAnimated.frameUpdater);

                    // Sleep a bit
                    try {
                        Thread.sleep(delay);
                    } catch (Exception ex) {
                        SynoTorLog.error(ex.getMessage());
                    }
                }

                // Increase the counter if needed
                if (iterations != 0)
                    count++;

            } while (toBeAnimated.loaded && (count <= iterations) && toBeAnimated.keepAnimating());
        }
    }

    /**
     * Runs on the download thread and buffers the whole stream in 16 KiB reads before decoding.
     * Decode errors are ignored, and the animator starts regardless once the view is attached.
     */
    public static void readStream(AnimatedGifView gifView, InputStream inputStream) {

        GifDecoder gifDecoder = gifView.decoder;
        if (inputStream != null) {
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);

                int nRead;
                byte[] data = new byte[16384];

                while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }

                buffer.flush();


                gifDecoder.decode(buffer.toByteArray());
            } catch (Exception e) {}
        } else {
            // No stream to read from
            gifDecoder.status = 2;
        }

        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {

        }

        // Must be set before the animator starts, since its loop ends once this is false.
        gifView.loaded = true;

        // Display the frames
        synchronized (gifView) {
            gifView.startAnimator();
        }
    }

    /**
     * Creates the view and starts downloading the GIF from the given URL.
     */

    public AnimatedGifView(Context context, AttributeSet attrs, PromotionConfig config, String url) {

        // attrs is not passed on to the superclass.
        super(context, null, 0);

        settings = config;
        // A main-looper handler, so frameUpdater always runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());

        // The download starts as soon as the view is built, and the task holds the view only
        // weakly.
        new ImageDownloadTask(this).execute(url);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ctaListener != null) {
                    ctaListener.onCtaClicked(AnimatedGifView.this);
                }
            }
        });


    }

    /**
     * The Runnable that will updates the current frame.
     */
    public final Runnable frameUpdater = new Runnable() {
        public void run() {
            // Recycled bitmaps are never set on the view.
            if ((bitmap != null) && (!bitmap.isRecycled()))
                setImageBitmap(bitmap);
        }
    };

    public void setCta(String link) {
        cta = link;
    }

    public void setCtaListener(CtaListener listener) { ctaListener = listener; }

    public void setCtaId(long id) {
        ctaId = id;
    }

    public void setPromotionId(String id) {
        promotionId = id;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        synchronized (this) {
            attached = true;
            startAnimator();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        synchronized (this) {
            attached = false;
        }
        super.onDetachedFromWindow();
    }

    // Starts the animator once the GIF is read and the view is attached. Caller holds the lock.
    private void startAnimator() {
        if (loaded && attached && animator == null) {
            animator = new Thread(new FrameAnimator(this));
            animator.start();
        }
    }

    // Called by the animator after each cycle; returns false and releases it once detached.
    private synchronized boolean keepAnimating() {
        if (attached) {
            return true;
        }
        animator = null;
        return false;
    }

    /**
     * A task executed by the AnimatedGifView to download the image from the given location
     * and initialize the class' Decoder.
     */
    public static class ImageDownloadTask extends AsyncTask {

        // The view to fill once the image has been read
        public WeakReference<AnimatedGifView> imageView;

        public ImageDownloadTask(AnimatedGifView context) {
            imageView = new WeakReference<>(context);
        }

        @Override
        public Object doInBackground(Object[] objects) {

            InputStream inputStream = null;

            try {

                // Create the connection
                final String url = objects[0].toString();
                final URL Url = new URL(url);
                final URLConnection conn = Url.openConnection();
                conn.connect();

                // Decode the InputStream retrieved from the URL
                inputStream = conn.getInputStream();

                // If the view has been collected, the stream is only closed.
                AnimatedGifView view = imageView.get();
                if (view != null) {
                    readStream(view, inputStream);
                }

            } catch (IOException e) {

                SynoTorLog.error("Failed to retrieve image from S3");
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception ex) {

                }
            }


            return null;
        }
    }
}
