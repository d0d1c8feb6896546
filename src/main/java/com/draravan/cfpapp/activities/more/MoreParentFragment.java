/*
 * Hosts a navigation tab whose layout holds a child container, and on attach adds a
 * MoreDashFragment into it through the child fragment manager. To the NavTabFragment base it
 * supplies the tab icon, a title read from the TitleOverrides singleton and a back stack name. Its
 * instance is kept across configuration changes.
 */
package com.draravan.cfpapp.activities.more;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.NavTabFragment;
import com.draravan.cfpapp.provider.TitleOverrides;

public class MoreParentFragment extends NavTabFragment {
    /**
     * The fully qualified class name, which getBackstackName returns.
     */
    public static final String BACKSTACK_NAME = MoreParentFragment.class.getName();
    private static final String TAG = "MORE_PARENT_FRAGMENT";

    public MoreParentFragment() {
        // Required empty public constructor
    }

    @Override
    public void updateDrawablesColors() {

    }

    @Override
    public void updateTitleTextViews() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same fragment instance survives configuration changes such as rotation, so onCreate
        // does not run again for it.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main_more, container, false);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The dashboard goes through the child manager, so it lives inside this fragment and on
        // its back stack, tagged and named by its own class name.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        MoreDashFragment moreDashFragment = new MoreDashFragment();
        String tag = moreDashFragment.getClass().getName();
        fragmentTransaction.add(R.id.moreFragmentContainer, moreDashFragment, tag);
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
        // Runs the commit at once rather than on a later main-thread pass.
        fragmentManager.executePendingTransactions();
    }

    @Override
    public void handleSelection() {

    }

    @Override
    public Drawable getIcon() {
        Drawable drawable;
        // Below API 21 the icon is loaded through VectorDrawableCompat; from API 21 on, the
        // platform getDrawable loads it.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_add_white_24dp, null);
        }else {
            drawable = getResources().getDrawable(R.drawable.ic_add_white_24dp);
        }
        return drawable;
    }

    @Override
    public String getTabName() {
        // The title is looked up in TitleOverrides by string resource id.
        return TitleOverrides.getInstance().getTitle(R.string.dashboard_more_button_text);
    }

    @Override
    public String getBackstackName() {
        return BACKSTACK_NAME;
    }

    @Override
    public void logLocalyticsEvents() {
        // Writes only a debug log line under TAG.
        Log.d(TAG, "MORE_HANDLE_SELECTION");
    }
}
