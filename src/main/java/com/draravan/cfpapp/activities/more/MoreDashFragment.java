/*
 * Shows the More menu with two buttons and keeps the button texts and toolbar colours in step with
 * the server's overrides. The host callback is captured in onAttach and cleared in onDetach, so
 * the click handlers rely on the fragment being attached. Announcements is handed to the host as a
 * new fragment, while Fairs opens as a full-screen dialog in the activity's fragment manager. Both
 * update methods read getView, so they need the view to exist.
 */
package com.draravan.cfpapp.activities.more;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.NavTabFragment;
import com.draravan.cfpapp.activities.OverrideListenerInterface;
import com.draravan.cfpapp.activities.fairlist.FairListParentDialog;
import com.draravan.cfpapp.custom.NavigationBarHelper;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.TitleOverrides;

/**
 * The More menu: Announcements, shown through the host activity, and Fairs, which opens the fair
 * list dialog. The host activity must implement OnMoreResourceSelectedListener.
 */
public class MoreDashFragment extends Fragment implements OverrideListenerInterface {

    private static final String TAG = "MORE_DASH_FRAGMENT";
    /**
     * The tag the fair list dialog is shown under in the activity's fragment manager.
     */
    private static final String FAIR_LIST_DIALOG_TAG = "FairListDialog";

    /**
     * Set in onAttach and null after onDetach.
     */
    private OnMoreResourceSelectedListener mMoreResourceSelectedCallback;

    // Container Activity must implement this interface
    public interface OnMoreResourceSelectedListener {
        void onMoreSubmenuResourceSelected(NavTabFragment fragment);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here at attach time, with its name
            // in the message, rather than at the first click.
            mMoreResourceSelectedCallback = (OnMoreResourceSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnMoreResourceSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mMoreResourceSelectedCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more_dash, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolBar = (Toolbar) view.findViewById(R.id.moreToolBar);
        NavigationBarHelper.setupToolBarForFragment(this, toolBar,
                TitleOverrides.getInstance().getTitle(R.string.dashboard_more_button_text), false);
        // Also sets both button texts from the overrides, which the layout alone would not apply.
        updateTitleTextViews();

        view.findViewById(R.id.moreAnnouncementsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CFPLocalytics.logLocalyticsMoreSubMenuClicked();
                // Creates a new fragment on each click and leaves it to the host to decide how to
                // show it.
                mMoreResourceSelectedCallback.onMoreSubmenuResourceSelected(new AnnouncementsFragment());
            }
        });

        view.findViewById(R.id.moreFairsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CFPLocalytics.logLocalyticsMoreSubMenuClicked();
                FairListParentDialog fairListParentDialog = new FairListParentDialog();
                // The style takes effect only if it is set before show creates the dialog.
                fairListParentDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                // Shown in the activity's support fragment manager rather than in this fragment's
                // child manager.
                fairListParentDialog.show(getActivity().getSupportFragmentManager(), FAIR_LIST_DIALOG_TAG);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumed with the activity also while the More tab is hidden.
        if (!getParentFragment().isHidden()) {
            CFPLocalytics.logLocalyticsMoreMenuViewed();
        }
    }

    @Override
    public void updateTitleTextViews() {
        TitleOverrides titleOverrides = TitleOverrides.getInstance();

        // The toolbar title is set here as well as in onViewCreated, so a later override change
        // reaches it.
        Toolbar toolBar = (Toolbar) getView().findViewById(R.id.moreToolBar);
        toolBar.setTitle(titleOverrides.getTitle(R.string.dashboard_more_button_text));

        // The buttons are looked up as TextViews, so the layout must use TextView or a subclass of
        // it.
        TextView announcementsTextView = (TextView) getView().findViewById(R.id.moreAnnouncementsButton);
        announcementsTextView.setText(titleOverrides.getTitle(R.string.more_announcements_text));
        TextView fairsTextView = (TextView) getView().findViewById(R.id.moreFairsButton);
        fairsTextView.setText(titleOverrides.getTitle(R.string.more_fairs_text));
    }

    @Override
    public void updateDrawablesColors() {
        ColorOverrides colorOverrides = ColorOverrides.getInstance();

        Toolbar toolBar = (Toolbar) getView().findViewById(R.id.moreToolBar);
        // Each colour is the server's override when one exists, and otherwise the resource colour.
        toolBar.setBackgroundColor(colorOverrides.getColor(R.color.actionbar_background_color));
        toolBar.setTitleTextColor(colorOverrides.getColor(R.color.actionbar_text_color));
    }
}
