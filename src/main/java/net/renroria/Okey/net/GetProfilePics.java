/*
 * Downloads profile pictures, with at most eight running at once. getImage starts a task unless
 * the uid is already loading; past the limit it queues the uid once. Each finished task frees its
 * slot and its uid, passes a non-null bitmap to FacebookAPI.addPicture and then starts the most
 * recently queued uid.
 */
package net.renroria.Okey.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import net.renroria.Okey.utils.AsyncTaskMinor;

public class GetProfilePics {
    private final static String TAG = GetProfilePics.class.getSimpleName();

    private int runningCount = 0;
    private final static int MAX_ALLOWED_TASKS = 8;
    private LinkedList<String> queue = new LinkedList<String>();
    /**
     * Holds the uids with a task in flight; each uid is removed in onPostExecute.
     */
    private LinkedHashSet<String> alreadyLoading = new LinkedHashSet<String>(32);

    /**
     * Clears the count and the queue but not alreadyLoading; tasks still running decrement
     * runningCount when they finish.
     */
    public void reset() {
        runningCount = 0;
        queue.clear();
    }

    public void cancel(LinkedList<String> ids) {
        queue.removeAll(ids);
    }

    /**
     * With eight tasks running, a ninth uid goes to the queue, and asking again for it or for a
     * loading uid changes nothing. If execute throws, the bookkeeping is undone and the uid is
     * queued.
     */
    public void getImage(String uid) {
        if (alreadyLoading.contains(uid)) {
            return;
        }
        if (runningCount >= MAX_ALLOWED_TASKS) {
            if (!queue.contains(uid)) {
                queue.add(uid);
            }
            return;
        }
        try {
            runningCount++;
            alreadyLoading.add(uid);
            new GetProfilePicTask().execute(uid);
        } catch (Exception e) {
            runningCount--;
            alreadyLoading.remove(uid);
            if (!queue.contains(uid)) {
                queue.add(uid);
            }
        }
    }

    /**
     * Takes the newest queued uid first, so a queue of a, b, c starts c. It does not check the
     * limit itself and relies on being called right after a task frees its slot.
     */
    public void getNextImage() {
        if (queue.isEmpty()) {
            return;
        }
        String uid = queue.removeLast();
        try {
            runningCount++;
            alreadyLoading.add(uid);
            new GetProfilePicTask().execute(uid);
        } catch (Exception e) {
            runningCount--;
            alreadyLoading.remove(uid);
            if (!queue.contains(uid)) {
                queue.add(uid);
            }
        }
    }

    private class GetProfilePicTask extends AsyncTaskMinor<Object, Void, Bitmap> {
        String uid;

        @Override
        protected Bitmap doInBackground(Object... objs) {
            uid = (String) objs[0];

            Bitmap bm = downloadBitmap(String.format(FacebookAPI.URL_USERPIC_PATTERN, uid));

            // Scales to exactly 128 by 128 whatever size arrives; a failed download gives null.
            return bm == null ? null : Bitmap.createScaledBitmap(bm, 128, 128, true);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            runningCount--;

            // Success or not, the uid may be asked for again and the next queued one starts.
            alreadyLoading.remove(uid);

            if (result != null) {
                FacebookAPI.getInstance().addPicture(uid, result);
            }

            getNextImage();
        }
    }

    /**
     * Blocking fetch that returns null when HttpService.get gives no response, when the status is
     * not a success, or when decoding fails.
     */
    private static Bitmap downloadBitmap(String urlStr) {
        InputStream in = null;

        final Request request = new Request.Builder()
                .url(urlStr)
                .build();

        final Response response = HttpService.getInstance().get(request);

        if(response != null) {
            try {
                if (response.isSuccessful()) {
                    in = response.body().byteStream();

                    return BitmapFactory.decodeStream(in);
                }
            } catch (Exception ignored) {

            } finally {
                // Closing the body releases the connection, whatever the status.
                try {
                    response.body().close();
                } catch (Exception ignored) {
                }
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return TAG + "@" + Integer.toHexString(hashCode());
    }

}
