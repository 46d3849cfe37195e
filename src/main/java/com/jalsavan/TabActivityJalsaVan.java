/*
 * Base for tab screens that gives the root layout a background image and tracks a static
 * breadcrumb of screen class names. setBackgroundImage sets a solid color first, then has Picasso
 * load the image into a Target that swaps in the bitmap; in tournament mode 2 the default image
 * becomes a black variant. doActivity trims or extends the breadcrumb.
 */
package com.jalsavan;

import android.app.TabActivity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public abstract class TabActivityJalsaVan extends TabActivity {
    private Target target;
    /**
     * Holds strong references to each Target, since Picasso keeps targets only weakly and an
     * unreferenced one could be collected before its load finishes.
     */
    private ArrayList<Target> targetList = new ArrayList<>(1);
    /**
     * Static, so one breadcrumb is shared by every subclass and instance.
     */
    private static ArrayList<String> breadCrumbNavigation = new ArrayList<String>();

    public void doAfterSetContentView() {
        setBackgroundImage(R.drawable.ss99_background);
    }

    public void doAfterSetContentView(int id) {
        setBackgroundImage(id);
    }

    private void doActivity() {
        String thisActivity = this.getClass().getSimpleName();

        // create first entry
        if (thisActivity.equals(ActivityLoader.ss3)) {
            breadCrumbNavigation.clear();
            breadCrumbNavigation.add(thisActivity);
        } else {

            // in case breadCrumbNavigation already has view then go back to view and delete next view

            if (breadCrumbNavigation.contains(thisActivity)) {
                int activityID = breadCrumbNavigation.indexOf(thisActivity);

                // Example: with [A, B, C, D] and B reopened at index 1, entries are removed from
                // the end until the size is 2, leaving [A, B].
                while (breadCrumbNavigation.size() > activityID + 1) {
                    breadCrumbNavigation.remove(breadCrumbNavigation.size() - 1);
                }

            } else
                breadCrumbNavigation.add(thisActivity);
        }

        L.debug("breadCrumbNavigation:" + breadCrumbNavigation.toString());
    }

    private void setBackgroundImage(final int id) {
        // Needs setContentView to have run, with a ViewGroup as the content's first child.
        final ViewGroup viewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        int mode = LocalStorage.getTournamentMode();
        int idUsed = id;

        if (mode == 2 && id == R.drawable.ss99_background) {
            // The color stays visible until the bitmap arrives.
            viewGroup.setBackgroundColor(getResources().getColor(R.color.black));
            idUsed = R.drawable.ss99_background_black;
        } else {
            viewGroup.setBackgroundColor(getResources().getColor(R.color.default_background));
        }

        target = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // setBackground exists only from API 16; older versions use setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    viewGroup.setBackground(new BitmapDrawable(getResources(), bitmap));
                } else {
                    viewGroup.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        targetList.add(target);

        Picasso.get().load(idUsed).into(target);
    }
}
