/*
 * Shows the last snore value stored through ShareCookie. The text is refreshed in onResume rather
 * than once in onCreateView, so returning to the screen picks up a value saved in the meantime; it
 * stays empty until one is saved.
 */
package com.dravevel.healthpassportpad.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravevel.healthpassportpad.R;
import com.dravevel.healthpassportpad.common.ShareCookie;

public class SnoreFragment extends Fragment {
    private View view;
    private TextView tvSnoreValue;//枕头最近上报的鼾声值

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_snore, container, false);
        tvSnoreValue = (TextView) view.findViewById(R.id.tv_snore_value);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        tvSnoreValue.setText(ShareCookie.getSonreValue());
    }
}
