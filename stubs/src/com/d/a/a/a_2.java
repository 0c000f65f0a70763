/* Stand-in for the image picker that no registry here serves: it starts the gallery or camera for a
   result from a fragment of its own and emits the image's file once. A camera picture is saved to
   the gallery (MediaStore) first. */
package com.d.a.a;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import com.d.a.a.a.b_2;
import com.d.a.a.a.f_2;

import java.io.File;
import java.io.OutputStream;

import io.reactivex.Observable;
import io.reactivex.subjects.AsyncSubject;

public class a_2 {
    private final Object caller;
    private final FragmentManager fragmentManager;

    private a_2(Object caller, FragmentManager fragmentManager) {
        this.caller = caller;
        this.fragmentManager = fragmentManager;
    }

    public static a_2 a(FragmentActivity activity) {
        return new a_2(activity, activity.getSupportFragmentManager());
    }

    public static a_2 a(Fragment fragment) {
        return new a_2(fragment, fragment.getChildFragmentManager());
    }

    public d_2 a(com.d.a.a.a.d_2 options) {
        return new d_2();
    }

    public class d_2 {
        /** The gallery. */
        public Observable<f_2> h() {
            return pick(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        }

        /**
         * The camera, which hands back its picture in the result's "data" extra. It asks for the
         * CAMERA permission first; a refusal is the observable's error.
         */
        public Observable<f_2> i() {
            return pick(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        }

        private Observable<f_2> pick(Intent intent) {
            ResultFragment fragment = new ResultFragment();
            fragment.caller = caller;
            fragment.intent = intent;
            fragmentManager.beginTransaction().add(fragment, "picker").commitNow();
            if (intent.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE) && ContextCompat.checkSelfPermission(
                    fragment.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
            } else {
                fragment.startActivityForResult(intent, 1);
            }
            return fragment.result;
        }
    }

    public static class ResultFragment extends Fragment {
        final AsyncSubject<f_2> result = AsyncSubject.create();
        Object caller;
        Intent intent;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(intent, 1);
            } else {
                getFragmentManager().beginTransaction().remove(this).commit();
                result.onError(new SecurityException("Camera permission denied"));
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            getFragmentManager().beginTransaction().remove(this).commit();
            b_2 image = null;
            if (resultCode == Activity.RESULT_OK) {
                ContentResolver resolver = getContext().getContentResolver();
                Uri uri = data.getData();
                try {
                    if (uri == null) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        try (OutputStream out = resolver.openOutputStream(uri)) {
                            ((Bitmap) data.getParcelableExtra("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
                        }
                    }
                    try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                        cursor.moveToFirst();
                        image = new b_2(new File(cursor.getString(0)));
                    }
                } catch (Exception e) {
                    result.onError(e);
                    return;
                }
            }
            result.onNext(new f_2(caller, image, resultCode));
            result.onComplete();
        }
    }
}
