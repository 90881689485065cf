package com.gallara.rxlocal.profile;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.AdapterView;

import com.gallara.rxlocalmobile.R;
import com.gallara.util.ListProperty;
import com.gallara.util.PropertyListAdapter;

import java.util.ArrayList;

/**
 * One list page of ListProperty rows. Its arguments must be set under DATA_KEY and
 * IS_HORIZONTAL_KEY before it is created.
 */
public class ProfileListFragment extends ListFragment {
    public static final String DATA_KEY = "data";
    public static final String IS_HORIZONTAL_KEY = "isHorizontal";

    boolean isHorizontal;
    ArrayList<ListProperty> mData;

    private AdapterView.OnItemClickListener mOnSelectedListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // getArguments() is null when no bundle was set, and this line then throws.
        mData = args.getParcelableArrayList(DATA_KEY);
        isHorizontal = args.getBoolean(IS_HORIZONTAL_KEY);

        PropertyListAdapter myListAdapter = new PropertyListAdapter(getActivity(),
                (isHorizontal ? R.layout.list_property_row_horizontal
                        : R.layout.list_property_row_vertical), mData);

        setListAdapter(myListAdapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnSelectedListener = listener;
        // a restored page already has its list
        if (getView() != null) {
            getListView().setOnItemClickListener(listener);
        }
    }

    /**
     * The list view exists only from this point, so the listener is applied here; one set later
     * is applied at once. A null listener leaves rows without click handling.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setOnItemClickListener(mOnSelectedListener);
    }
}
