package stubhost;

import android.os.Handler;
import android.os.Looper;
import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The phone filters an adapter's suggestions on a worker thread and hands the results back on the
 * main thread; Robolectric's own Filter shadow does both on the calling thread. The app's remote
 * search adapters wait inside performFiltering for an answer that arrives on the main thread, so
 * they need the phone's way: src/test/resources/robolectric.properties installs this shadow for the
 * start command's phone and every test.
 */
@Implements(Filter.class)
public class FilterOnWorkerThread {
    @RealObject private Filter realObject;

    @Implementation
    protected void filter(CharSequence constraint, Filter.FilterListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        Thread worker = new Thread(() -> {
            Object results;
            try {
                results = ReflectionHelpers.callInstanceMethod(realObject, "performFiltering",
                        ClassParameter.from(CharSequence.class, constraint));
            } catch (RuntimeException e) {
                e.printStackTrace();
                results = null;
            }
            final Object done = results;
            main.post(() -> {
                try {
                    Class<?> type = Class.forName("android.widget.Filter$FilterResults");
                    Object published = done != null ? done : ReflectionHelpers.newInstance(type);
                    ReflectionHelpers.callInstanceMethod(realObject, "publishResults",
                            ClassParameter.from(CharSequence.class, constraint), ClassParameter.from(type, published));
                    if (listener != null) listener.onFilterComplete(done == null ? -1 : ReflectionHelpers.<Integer>getField(done, "count"));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
        }, "Filter");
        worker.setDaemon(true);
        worker.start();
    }
}
