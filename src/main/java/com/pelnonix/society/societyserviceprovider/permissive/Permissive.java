/*
 * A Request is built with its permissions and listeners, then execute checks each one against the
 * activity and attaches a RequestFragment only when some are missing. The fragment keeps the
 * Request until Android answers, then detaches itself and passes the result to Request.onResult,
 * which chooses between the two listeners.
 */
package com.pelnonix.society.societyserviceprovider.permissive;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks Android for permissions and calls the matching listener: granted when every permission is
 * held, else refused with the ones that are not. A headless fragment receives the answer, so the
 * calling activity needs no code of its own for it.
 */
public class Permissive {

    public static class Request {
        private final String[] permissions;
        private PermissionsGrantedListener grantedListener;
        private PermissionsRefusedListener refusedListener;

        public Request(String... permissions) {
            this.permissions = permissions;
        }

        public Request whenPermissionsGranted(PermissionsGrantedListener listener) {
            this.grantedListener = listener;
            return this;
        }

        public Request whenPermissionsRefused(PermissionsRefusedListener listener) {
            this.refusedListener = listener;
            return this;
        }

        /**
         * Runs the granted listener synchronously when nothing is missing; otherwise execute
         * returns at once and the answer arrives later through the fragment.
         */
        public void execute(Activity activity) {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions)
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                    missing.add(permission);
            if (missing.isEmpty()) {
                if (grantedListener != null) grantedListener.onPermissionsGranted(permissions);
                return;
            }
            RequestFragment fragment = new RequestFragment();
            fragment.request = this;
            activity.getFragmentManager().beginTransaction().add(fragment, "permissive").commitAllowingStateLoss();
            // Commits the add now, so the fragment is attached to the activity before
            // requestPermissions is called on it, which Android requires.
            activity.getFragmentManager().executePendingTransactions();
            fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }

        void onResult(String[] asked, int[] grantResults) {
            List<String> refused = new ArrayList<>();
            // A permission with no matching result counts as refused, e.g. when grantResults comes
            // back empty because the request was interrupted.
            for (int i = 0; i < asked.length; i++)
                if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    refused.add(asked[i]);
            if (refused.isEmpty()) {
                // The granted listener gets every permission of the Request, including those
                // already held before asking.
                if (grantedListener != null) grantedListener.onPermissionsGranted(permissions);
            } else if (refusedListener != null) {
                refusedListener.onPermissionsRefused(refused.toArray(new String[0]));
            }
        }
    }

    static final int REQUEST_CODE = 4242;

    /** Receives the permission answer for one Request, then removes itself. */
    public static class RequestFragment extends Fragment {
        Request request;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Clearing request before removing the fragment means a repeated result for the same
            // fragment is ignored.
            if (requestCode != REQUEST_CODE || request == null) return;
            Request done = request;
            request = null;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            done.onResult(permissions, grantResults);
        }
    }
}
