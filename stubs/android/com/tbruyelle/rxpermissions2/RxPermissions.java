// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2, not served): asks through the Android permission request.
package com.tbruyelle.rxpermissions2;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;

public class RxPermissions {
    private static final AtomicInteger KEYS = new AtomicInteger();

    private final FragmentActivity activity;
    private final Fragment fragment;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public RxPermissions(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    /**
     * Emits once: true when every permission is granted. The system dialog is shown only for the
     * permissions not granted yet.
     */
    public Observable<Boolean> request(String... permissions) {
        return Observable.create(emitter -> {
            FragmentActivity host = activity != null ? activity : fragment.requireActivity();
            ActivityResultRegistry registry = host.getActivityResultRegistry();
            ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
            launcher[0] = registry.register("rx_permissions_" + KEYS.incrementAndGet(),
                    new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> result) -> {
                        launcher[0].unregister();
                        // With no permissions asked, the result map is empty and false is emitted,
                        // while RxPermissions itself rejects an empty request with an
                        // IllegalArgumentException.
                        boolean granted = !result.isEmpty();
                        for (Boolean value : result.values()) {
                            granted &= Boolean.TRUE.equals(value);
                        }
                        emitter.onNext(granted);
                        emitter.onComplete();
                    });
            launcher[0].launch(permissions);
        });
    }
}
