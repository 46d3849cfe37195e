/*
 * Base activity that paints a drawable resource as the background of the layout's root view,
 * loaded through Picasso. Subclasses call doAfterSetContentView after setContentView, because the
 * root view is looked up then. When tournament mode is 2, the default image becomes its black
 * variant on a black base color.
 */
package com.jalsavan;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public abstract class FragmentActivityJalsaVan  extends FragmentActivity {
    private static ArrayList<String> breadCrumbNavigation = new ArrayList<String>();
    private Target target;
    /**
     * Picasso holds its targets only weakly, so each target is kept here to stop it being
     * garbage-collected before the bitmap arrives; the list grows by one per call.
     */
    private ArrayList<Target> targetList = new ArrayList<Target>(1);

    public void doAfterSetContentView(){
        setBackgroundImage(R.drawable.ss99_background);
    }

    public void doAfterSetContentView(int imageResource){
        setBackgroundImage(imageResource);
    }

    private void setBackgroundImage(int imageResource) {
        // The first child of the content frame is the root of the layout set by setContentView,
        // and it is null before that call.
        final ViewGroup viewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // Tournament mode 2 swaps the default background for the black variant
        if (LocalStorage.getTournamentMode()==2 && imageResource==R.drawable.ss99_background) {
            viewGroup.setBackgroundColor(getResources().getColor(R.color.black));
            imageResource = R.drawable.ss99_background_black;
        } else {
            // This base color shows until the bitmap loads, and it stays if loading fails, since
            // onBitmapFailed does nothing.
            viewGroup.setBackgroundColor(getResources().getColor(R.color.default_background));
        }

        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // setBackground exists only from API 16, so older devices use the deprecated
                // setBackgroundDrawable.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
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
        Picasso.get()
                .load(imageResource)
                .into(target);


    }

}
