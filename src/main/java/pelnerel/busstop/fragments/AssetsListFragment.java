/*
 * Lists the assets of one page and lets the user pick one, asking for confirmation before
 * switching when answers would be lost. When the activity is ready, each shared asset's count is
 * set to its number of assessment sessions. Only assets whose page ID equals the static pageId go
 * into the adapter. A click stores the position in AssessmentActivity.selectedAssetIndex and tells
 * the host through AssetSelectionListener. This happens at once when nothing is answered or while
 * reporting, and otherwise only after Ok in a dialog.
 */
package pelnerel.busstop.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.busstop.manage.R;

import java.util.ArrayList;
import java.util.List;

import pelnerel.busstop.AssessmentActivity;
import pelnerel.busstop.MainActivity;
import pelnerel.busstop.ManageAssessment;
import pelnerel.busstop.Models.XmlModels.AssetItem;
import pelnerel.busstop.Models.XmlModels.EventSessions;
import pelnerel.busstop.adapters.AssetListAdapter;

public class AssetsListFragment extends ListFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener {

    private static final String ARG_SELECTED_INDEX = "param1";
    private static final String ARG_PAGE_NAME = "param2";
    private static final String ARG_PAGE_ID = "param3";

    /**
     * Static, so every instance filters by the page of the last instance created; onCreate sets it
     * before onActivityCreated filters with it.
     */
    public static int pageId;

    public static int lastSelectedIndex;
    private List<AssetItem> assets;

    private AssetListAdapter adapter;

    private AssetSelectionListener listener;

    public static AssetsListFragment newInstance(int selectedIndex, String pageName, int pageId) {
        AssetsListFragment fragment = new AssetsListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SELECTED_INDEX, selectedIndex);
        args.putString(ARG_PAGE_NAME, pageName);
        args.putInt(ARG_PAGE_ID, pageId);
        fragment.setArguments(args);
        return fragment;
    }

    public AssetsListFragment() {
        // Required empty public constructor
    }

    /**
     * Ok selects the asset as a direct click would. Closing the dialog with Back runs neither
     * button, so selectedAssetIndex keeps the position set in onItemClick.
     */
    public void confirmDataLoss(final int position, final View view) {
        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK)
                .setMessage(R.string.dataloss_confirmation)
                .setTitle("Confirmation...").setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // The asset shown stays the selected one.
                        AssessmentActivity.selectedAssetIndex = ((AssessmentActivity) getActivity()).selectedAssetItem;
                        dialog.dismiss();

                    }
                }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyAssetSelected(position);
                AssessmentActivity.selectedAssetIndex = position;
                adapter.notifyDataSetChanged();
                view.setSelected(true);
                dialog.dismiss();
            }
        }).create().show();
    }


    /**
     * After onDetach the listener is null, so the selection is only logged.
     */
    public void notifyAssetSelected(int position) {
        if (listener != null) {
            listener.onAssetSelected(position);
        } else {
            Log.e("AssetsFragment", "mListener is Nulllll");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Counts are set on every shared asset, not only on this page's assets, before the
        // filtering.
        List<AssetItem> assetItems = AssessmentActivity.assetItems;
        if (assetItems.size() > 0) {


            for (int j = 0; j < assetItems.size(); j++) {

                AssetItem assetItem = assetItems.get(j);
                int count = 0;

                List<EventSessions> sessions = MainActivity.assessmentSession.getEventSessions();

                // Matches sessions by asset ID with equals: sessions for A, B and A give A a count
                // of 2 and B a count of 1.
                for (int k = 0; k < sessions.size(); k++) {
                    if (sessions.get(k).getAssetItem().getAssetId().equals(assetItem.getAssetId())) {
                        count++;
                    }
                }
                assetItem.setAssetCount(count);


            }
            // Positions in this filtered list, and so the click positions stored in
            // selectedAssetIndex, do not index AssessmentActivity.assetItems.
            assets = new ArrayList<AssetItem>();
            for (int i = 0; i < assetItems.size(); i++) {

                if (pageId == Integer.valueOf(assetItems.get(i).getPageID()))
                    assets.add(assetItems.get(i));

            }

            adapter = new AssetListAdapter(assets, getActivity());
            setListAdapter(adapter);
            // Clears the refresh flag in ManageAssessment once the list has been rebuilt.
            ManageAssessment.refreshAssets = false;
            // Clicks are wired here, so with no assets there is neither an adapter nor a click
            // handler.
            getListView().setOnItemClickListener(this);
        } else {

            System.out.println("No Assets");

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement AssetSelectionListener fails here with
            // ClassCastException.
            listener = (AssetSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAssetsSelectionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            // Opening the list sets the globally selected asset from the first argument; the page
            // name argument is not used.
            AssessmentActivity.selectedAssetIndex = getArguments().getInt(ARG_SELECTED_INDEX);
            pageId = getArguments().getInt(ARG_PAGE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_assets, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // The selected index is stored before the confirmation; Cancel sets it back.
        AssessmentActivity.selectedAssetIndex = position;
        // With nothing answered there is nothing to lose, so the asset is selected at once;
        // reporting mode also skips the dialog.
        if (AssessmentActivity.answeredCount == 0) {
            notifyAssetSelected(position);
            this.adapter.notifyDataSetChanged();
            view.setSelected(true);
        } else {
            if (MainActivity.isReporting) {
                notifyAssetSelected(position);
                this.adapter.notifyDataSetChanged();
                view.setSelected(true);

            } else {
                confirmDataLoss(position, view);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        System.out.println("Item >>>" + position + " Selected");
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The host gets the filtered-list position of the chosen asset.
     */
    public interface AssetSelectionListener {

        void onAssetSelected(int position);
    }

}
