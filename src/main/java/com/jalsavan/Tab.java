/*
 * Fragment that inflates the ss3_tab layout as its view and keeps a tab position given to its
 * constructor; the no-argument constructor leaves the position at -1.
 */
package com.jalsavan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public class Tab extends Fragment {
    int position = -1;// -1 until set by the constructor

    public Tab() {
    }

    public Tab(int position) {
        this.position = position;
        L.debug("position TAB " + position);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;

        rootView = inflater.inflate(R.layout.ss3_tab, container, false);

        ImageView newGame = (ImageView) rootView.findViewById(R.id.newGame);
        ImageView chat = (ImageView) rootView.findViewById(R.id.chatBubble);

        return rootView;
    }


}
