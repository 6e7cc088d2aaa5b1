/*
 * Loads images into ImageViews through three tiers: an in-memory LRU cache keyed by
 * HFilesystem.safeFileName(url), a file with that same name in a cache directory, and a network
 * download into that file. loadBitmap answers from memory at once. Otherwise it puts an
 * AsyncDrawable placeholder into the view, and that placeholder holds a weak reference to a
 * BitmapWorkerTask. The task checks disk, then network, decodes and caches the image, and shows it
 * only if the view still carries that task's drawable. setPauseWork holds workers on a shared lock
 * until it is released, and cleanOldCache and cleanCache prune the directory.
 */
package net.lormelix.libs;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

//TODO: хранилище нужно хранить во внутреннем хранилище App или на внешнем, но доступном.

public class HLoadBitmap {

    /**
     * Compared against lastModified in cleanOldCache: files last modified before now minus this
     * span are deleted.
     */
    private static final long fileLifeTime = 1209600000L; //две недели

    /**
     * Enforced after the age pass by deleting the oldest remaining files first.
     */
    private static final int filesLimit = 3000; //количество файлов, которые держим в директории
    private static final int mFadeInTime = 200; //миллисекунды анимации появления нового фото при загрузке

    /**
     * The cache is sized to a sixth of the heap limit, measured in bytes because sizeOf reports
     * bytes; a 201326592-byte limit gives 33554432 bytes.
     */
    final int maxMemory = (int) Runtime.getRuntime().maxMemory(); //для LRUCache
    final int cacheSize = maxMemory / 6; //для LRUCache

    String directory; //директория в кеше, где и самое-самое корневое хранилище

    private LruCache<String, Bitmap> mMemoryCache;

    /**
     * Guards mPauseWork: workers wait on it, and setPauseWork and onCancelled notify it.
     */
    private final Object mPauseWorkLock = new Object(); //для setPauseWork и BitmapWorkerTask
    protected boolean mPauseWork = false; //для setPauseWork
    /**
     * When true, setImageBitmap cross-fades from transparent over mFadeInTime ms instead of
     * swapping the image at once.
     */
    private boolean mFadeInBitmap = false;

    public HLoadBitmap(String dir){
        directory = dir;

        //TODO: тут через getDirectory чтобы получить, возможно проверку по условиям надо например добавить, что будет и если не существует, или вообще всё переделать... подумать
        HFilesystem.createNomediaFile(HFilesystem.getDirectory(directory).getAbsolutePath());

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @SuppressLint("NewApi")
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // getByteCount needs API 12, so older devices use rowBytes times height, which
                // gives the same count; a 100x100 ARGB_8888 bitmap is 400 × 100 = 40000 bytes.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? bitmap.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight(); // The cache size will be measured in bytes rather than number of items.
            }
        };
    }

    /**
     * dummy is a drawable resource id to show while loading (0 or less shows none), and w and h
     * bound the decode size (0 and 0 decode at full size). Call it from the main thread, because
     * it touches the view and starts an AsyncTask.
     */
    public void loadBitmap(String url, ImageView imageView, int dummy, int w, int h) {
        String imageKey = HFilesystem.safeFileName(url); //Название файла на устройстве
        final Bitmap bitmap = getBitmapFromMemCache(imageKey);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(url, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(App.getAppContext().getResources(), dummy, task);
            imageView.setImageDrawable(asyncDrawable);
            // Must precede execute so that doInBackground reads the requested size.
            task.updateSize(w, h);
            task.execute(url);
        }
    }

    /**
     * A key already in the cache keeps its existing bitmap, and the new one is dropped.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * A placeholder that lets a view name the task now loading into it; the reference is weak so
     * that the drawable does not keep a finished task alive.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, int resId, BitmapWorkerTask bitmapWorkerTask) { //берем ресурс не указан и делаем Bitmap, если не ноль, а если ноль то будет NULL
            super(res, resId > 0 ? BitmapFactory.decodeResource(res, resId) : null);
            bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Returns true when the caller should start a task: either the view has none, or its task was
     * for a different url and has just been cancelled.
     */
    public static boolean cancelPotentialWork(String url, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.url;
            if (bitmapData != url) {
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the view's task through its current drawable; returns null for a null view, a drawable
     * that is not an AsyncDrawable, or a task that has already been collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * An inner class, so it reads the outer directory, memory cache and pause lock.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

        private String url = "";
        private int width = 0;
        private int height = 0;

        /**
         * Weak, so that a pending task does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            if (isCancelled()) //проверим отменено ли
                return null;

            url = params[0]; //по нему cancelPotentialWork сравнивает задачи
            Bitmap bitmap = null;
            String filename = HFilesystem.safeFileName(url);

            // Loops so that a wakeup while still paused waits again. cancel(true) interrupts the
            // wait; the exception is swallowed, and the loop exits because isCancelled is then
            // true.
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // Stops early once the view shows another task's drawable, which avoids needless disk
            // and network work.
            ImageView imageView = getAttachedImageView();
            if(imageView == null)
                return null;

            File f = null; //один File для проверки на диске и для скачивания
            // Cancellation and attachment are checked again, since either may have changed while
            // the task waited.
            if (bitmap == null && !isCancelled() && getAttachedImageView() != null) {
                f = new File(HFilesystem.getDirectory(directory), filename);
                if (f.exists()) //проверим на диске есть ли такой файл
                    bitmap = decodeBitmap(f.getPath(), "file", width, height);
            }
            if (bitmap == null && !isCancelled() && getAttachedImageView() != null) { //если нет изображения тогда воспользуемся сетью
                if(f == null)
                    f = new File(HFilesystem.getDirectory(directory), filename);
                // The file is decoded only when the download finished; a failed download returns
                // false, so nothing is decoded or cached.
                if(downloadFile(url, f))
                    bitmap = decodeBitmap(f.getPath(), "file", width, height);
            }
            if (bitmap != null) //кладем в кеш памяти
                addBitmapToMemoryCache(filename, bitmap);

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task's result is discarded even if decoding succeeded.
            if (isCancelled()) {
                bitmap = null;
            }

            // Non-null only while the view still points to this task, so a recycled view never
            // shows an image meant for an earlier url.
            final ImageView imageView = getAttachedImageView();
            if (bitmap != null && imageView != null) {
                setImageBitmap(imageView, bitmap);
            }
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            synchronized (mPauseWorkLock) {
                // Wakes every waiting worker; each one checks mPauseWork and its own cancellation
                // again before going on.
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the view only while its AsyncDrawable refers back to this task.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
            if(this == bitmapWorkerTask)
                return imageView;
            return null;
        }

        public void updateSize(int w, int h){
            width = w;
            height = h;
        }

    }

    /**
     * With both limits at 0, decodes at full size in one pass. Otherwise a first pass reads only
     * the bounds, and the stream is then opened again, because that pass consumed it, and decoded
     * with a sample size.
     */
    private Bitmap decodeBitmap(String url, String mode, int maxWidth, int maxHeight) { //url это путь к файлу или адрес, mode это "url" или "file"
        Bitmap bitmap = null;
        BitmapFactory.Options options = null;
        InputStream iStream = getInputStream(url, mode);

        if(iStream != null) {
            options = new BitmapFactory.Options();
            if (maxWidth == 0 && maxHeight == 0) {
                options.inDither = false;
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeStream(iStream, null, options);
                try { iStream.close(); } catch (IOException ignored) { }
            } else {
                //try decode the image bounds to inspect the actual dimensions
                options.inJustDecodeBounds = true;
                bitmap = BitmapFactory.decodeStream(iStream, null, options);
                try { iStream.close(); } catch (IOException ignored) { }
                // BitmapFactory reports -1 dimensions when it cannot read the header, and then
                // null is returned without a second decode.
                if (!(options.outWidth > -1 && options.outHeight > -1))
                    bitmap = null;
                else {
                    options.inDither = false;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    // For a 2000x1500 image with limits of 500x500, the sample size is 3.
                    options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight); //set decode options, based on actual picture dimensions
                    options.inJustDecodeBounds = false;
                    iStream = getInputStream(url, mode);
                    if(iStream != null) {
                        bitmap = BitmapFactory.decodeStream(iStream, null, options); //and get own fiew figure from source image
                        try { iStream.close(); } catch (IOException ignored) { }
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns null for any other mode or when opening fails; the caller owns the stream and closes
     * it.
     */
    public static InputStream getInputStream(String url, String mode){
        InputStream iStream = null;
        if(mode == "url") {
            try {
                URL urlo = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) urlo.openConnection();
                urlConnection.connect();
                iStream =  urlConnection.getInputStream();
            } catch (Exception e) { }
        } else if (mode == "file") {
            File file = new File(url);
            try {
                iStream = new FileInputStream(file);
            } catch (Exception e) { }
        }
        return iStream;
    }

    /**
     * Picks the smaller rounded ratio, so the decoded image stays at least about the requested
     * size. For 2000x1500 into 500x500, the ratios are 4 and 3, giving 3. A limit of 0 on one side
     * divides to infinity, rounds to Integer.MAX_VALUE and loses the min, so the other side
     * decides.
     */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = (heightRatio < widthRatio) ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Decodes straight from the network at full size, with no disk or memory caching; any
     * exception yields null.
     */
    static Bitmap downloadBitmap(String url) { //скачиваем только фото
        try {
            URL urlo = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) urlo.openConnection();
            urlConnection.connect();
            InputStream iStream =  urlConnection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(iStream);
            iStream.close();
            return bitmap;
        } catch (Exception e) { return  null; }
    }

    /**
     * Returns true only when the copy finished. A partial file is deleted after an IO error.
     */
    static boolean downloadFile(String url, File file){
        boolean result = false;
        InputStream iStream = getInputStream(url, "url");
        if(iStream != null){
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            byte data[] = new byte[8192];
            int len1;
            FileOutputStream oStream = null;
            try {
                oStream = new FileOutputStream(file);
                while((len1 = iStream.read(data)) > 0) {
                    oStream.write(data, 0, len1);
                }
                oStream.close();
                result = true;
            } catch (FileNotFoundException e) {
                // The file could not be created, so nothing was written and the result stays
                // false.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // FileNotFoundException is caught first, so in this branch the output stream was
                // opened and is non-null.
                try {
                    oStream.close();
                } catch (IOException e1) {
                }
                file.delete();
            }
            try {
                // The input is closed whether the copy succeeded or failed.
                iStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return  result;
    }

    /**
     * Pausing affects only tasks that have not yet passed the wait loop; resuming wakes every
     * waiting worker.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap){
        if (mFadeInBitmap) {
            // Transition drawable with a transparent drawable and the final drawable
            final TransitionDrawable td =
                    new TransitionDrawable(new Drawable[] {
                            new ColorDrawable(android.R.color.transparent),
                            new BitmapDrawable(App.getAppContext().getResources(), bitmap)
                    });
            imageView.setImageDrawable(td);
            // Cross-fades over mFadeInTime, which is 200 ms.
            td.startTransition(mFadeInTime);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    public long getCacheSize(){
        return HFilesystem.dirSize(HFilesystem.getDirectory(directory));
    }

    /**
     * First deletes files older than 14 days. Then, if more than 3000 files are left (.nomedia and
     * directories aside), deletes the oldest files until 3000 are left.
     */
    public void cleanOldCache(){ //удаляем старше двух недель по lastModified
        File[] files = HFilesystem.getDirectory(directory).listFiles();

        //сортировка по lastModified
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(final File f1, final File f2) {
                // Sorts in ascending lastModified order, oldest first, so the limit pass below
                // deletes the oldest files.
                return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
            }
        });

        int deleted = 0;
        // The cutoff timestamp: any regular file last modified before it is removed.
        long curLT = System.currentTimeMillis() - fileLifeTime;
        for (File f : files) {
            if(f.isFile() && !f.getName().equals(".nomedia"))
                if(f.lastModified() < curLT){
                    f.delete();
                    deleted++;
                }
        }

        int left = 0; //pliki, które zostały po pierwszym przebiegu
        // isFile is false for files deleted above, so only the survivors are counted.
        for (File f : files)
            if(f.isFile() && !f.getName().equals(".nomedia"))
                left++;

        // With 3200 survivors, the 200 oldest are deleted, and the loop returns once left minus
        // deleted equals 3000.
        if(left > filesLimit){
            deleted = 0;
            for (File f : files) {
                if (left - deleted == filesLimit)
                    return;
                if(f.isFile() && !f.getName().equals(".nomedia")) {
                    f.delete();
                    deleted++;
                }
            }
        }
    }

    /**
     * Deletes every regular file except .nomedia and returns the number it tried to delete. The
     * memory cache is not touched, so bitmaps already there are still served.
     */
    public int cleanCache(){
        int deleted = 0;
        File[] files = HFilesystem.getDirectory(directory).listFiles();
        for (File f : files)
            if(f.isFile() && !f.getName().equals(".nomedia")) {
                f.delete();
                deleted++;
            }
        return deleted;
    }

    /**
     * Does the same lookup, disk and download steps as the worker, but at full size and on the
     * caller's thread, so it blocks on disk and network.
     */
    public void loadToCache(String url){
        String imageKey = HFilesystem.safeFileName(url);
        Bitmap bitmap = mMemoryCache.get(imageKey);
        if (bitmap == null) {
            File f = new File(HFilesystem.getDirectory(directory), imageKey);
            if(f.exists())
                bitmap = decodeBitmap(f.getPath(), "file", 0, 0);
            if(bitmap == null) {
                if (downloadFile(url, f)) //качаем файл
                    bitmap = decodeBitmap(f.getPath(), "file", 0, 0);
            }
            if (bitmap != null)
                addBitmapToMemoryCache(imageKey, bitmap);
        }
    }

}
