/*
 * Runs a profile editing screen with six picture slots, an "about" text field and a horizontal
 * list of locations, all fed by the host activity through OnFragmentInteractionListener. onAttach
 * stores the host as mListener, and every later step reads and writes through it, including a
 * string/int key store that holds picture URLs under keys "0" to "5", the "about" text and
 * "favouriteLocationId". setGallery binds the slot views, setGalleryData loads each slot's URL
 * with Picasso and then deletes that key, and the location list is filled asynchronously: the
 * fragment asks the host for locations and the host answers by calling
 * setLocationsRecyclerViewData. The done menu item saves the text and favourite id through the
 * host and removes the fragment.
 */
package com.lanvaren.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvaren.R;
import com.lanvaren.auxiliary_components.DragListener;
import com.lanvaren.auxiliary_components.ImageUtility;
import com.lanvaren.object_repository.Location;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Receives location clicks from RecyclerLocationsAdapter through elementHasBeenClicked, because
 * this fragment is passed to the adapter as its click target.
 */
public class ProfileEditFragment extends Fragment implements RecyclerLocationsAdapter.RecyclerViewOnClick {

    /**
     * Set in onAttach and cleared in onDetach; every method that calls it assumes the fragment is
     * attached, since it is never null-checked.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Six slots indexed 0 to 5: pictureN, actionPicN, dropContainerN and pictureLoadingN with the
     * same N belong to one slot, and slot 0 is handled differently from the rest.
     */
    private ImageView
            picture0, picture1, picture2,
            picture3, picture4, picture5,
            actionPic0, actionPic1, actionPic2,
            actionPic3, actionPic4, actionPic5;
    private LinearLayout
            dropContainer0, dropContainer1, dropContainer2,
            dropContainer3, dropContainer4, dropContainer5;
    private EditText aboutUserText;
    private RecyclerView recyclerLocations;
    private RecyclerView.Adapter locationsAdapter;
    private ProgressWheel locationsLoading, pictureLoading0, pictureLoading1, pictureLoading2,
            pictureLoading3, pictureLoading4, pictureLoading5;
    /**
     * Kept so onDestroy can hide the done item again after the fragment goes away.
     */
    private Menu menu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called for this fragment, and the done item
        // would never be shown.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_edit_session, container, false);
        aboutUserText = (EditText) view.findViewById(R.id.aboutUserText);
        recyclerLocations = (RecyclerView) view.findViewById(R.id.recyclerLocations);
        locationsLoading = (ProgressWheel) view.findViewById(R.id.locationsLoading);
        // Must run before setGalleryData, which copies the fields that setGallery fills into
        // arrays; setLocationsRecyclerView likewise needs recyclerLocations and locationsLoading
        // bound just above.
        setGallery(view);
        setGalleryData();
        setLocationsRecyclerView();
        setAbout();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the listener; a failed cast is rethrown with the activity's
            // name in the message.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The host's menu must already contain these three items, or findItem returns null and
        // this throws.
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_report).setVisible(false);
        menu.findItem(R.id.action_done).setVisible(true);
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                // The favourite id is sent as a decimal string, so a stored -1 is passed as "-1".
                mListener.saveEditedProfile(
                        aboutUserText.getText().toString(),
                        Integer.toString(mListener.fakeDbGetInt("favouriteLocationId")));
                getFragmentManager().beginTransaction().remove(this).commit();
                break;
        }
        // Reports every item as handled, not only action_done.
        return true;
    }

    @Override
    public void elementHasBeenClicked(int position, int id) {
        // Stores the chosen id and requests the locations again, so the host's reply rebuilds the
        // adapter with the new favourite id.
        mListener.fakeDbPutInt("favouriteLocationId", id);
        mListener.getLocations();
    }

    private void setLocationsRecyclerView() {
        // The list stays hidden and the spinner shows until setLocationsRecyclerViewData is called
        // back.
        recyclerLocations.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerLocations.setLayoutManager(llm);
        recyclerLocations.setVisibility(View.GONE);
        locationsLoading.setVisibility(View.VISIBLE);
        mListener.getLocations();
    }

    /**
     * Called by the host with the loaded locations; on null the spinner is still hidden and the
     * list shown, but no adapter is set, so an earlier one stays.
     */
    public void setLocationsRecyclerViewData(ArrayList<Location> locations) {
        locationsLoading.setVisibility(View.GONE);
        recyclerLocations.setVisibility(View.VISIBLE);

        if (locations != null) {
            //ADAPTER
            if (mListener.fakeDbGetInt("favouriteLocationId") != -1) {
                locationsAdapter = new RecyclerLocationsAdapter(
                        getActivity(),
                        this,
                        locations,
                        mListener.fakeDbGetInt("favouriteLocationId"));
            } else {
                locationsAdapter = new RecyclerLocationsAdapter(
                        getActivity(),
                        this,
                        locations,
                        -1);
            }
            recyclerLocations.setAdapter(locationsAdapter);
        }
    }

    public void setAbout() {
        String aboutText = mListener.fakeDbGetString("about");
        // The literal text "null", in any case and with surrounding spaces (for example " NULL "),
        // counts as no text, so the hint is shown.
        if (aboutText == null || aboutText.trim().toLowerCase().equals("null")) {
            aboutUserText.setHint(getResources().getString(R.string.write_something_about_you));
        } else {
            aboutUserText.setText(aboutText);
        }
    }

    public void setGalleryData() {
        // The arrays let slot index i reach its matching picture, spinner, delete button and drop
        // container inside the loop and the Picasso callbacks.
        final ImageView[] pics = {picture0, picture1, picture2, picture3, picture4, picture5};
        final ProgressWheel[] loading = {pictureLoading0, pictureLoading1, pictureLoading2, pictureLoading3, pictureLoading4, pictureLoading5};
        final ImageView[] deletions = {actionPic0, actionPic1, actionPic2, actionPic3, actionPic4, actionPic5};
        final LinearLayout[] containers = {dropContainer0, dropContainer1, dropContainer2, dropContainer3, dropContainer4, dropContainer5};

        try {
            // Pending fragment transactions are flushed first; an IllegalStateException is only
            // printed and the slots are still filled.
            getFragmentManager().executePendingTransactions();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        for (int i = 0; i <= 5; i++) {

            // Each slot's URL is read from the key that is its index, "0" to "5".
            final String url = mListener.fakeDbGetString(i + "");

            if (url != null) {
                final int finalI = i;


                // Picasso loads asynchronously, so the callback can run after the fragment has
                // been removed, which is why both branches check state before touching views.
                Picasso.with(getActivity()).load(url).into(pics[i], new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {

                        try {
                            // A removed fragment has no activity any more.
                            if (getActivity() != null)
                                getActivity().getFragmentManager().executePendingTransactions();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }

                        // Views are only changed while the fragment is added, not detached and not
                        // hidden; otherwise the loaded image is left as is.
                        if (isAdded() && !isDetached() && !isHidden()) {

                            pics[finalI].invalidate();
                            pics[finalI].animate().alpha(1f);
                            pics[finalI].setVisibility(View.VISIBLE);
                            loading[finalI].setVisibility(View.GONE);

                            // Slots 1 to 5 get a delete button that asks for confirmation and no
                            // click action; slot 0 hides its delete button and opens image
                            // selection on click. Both kinds accept drops and start a drag on long
                            // press.
                            if (finalI != 0) {

                                deletions[finalI].setBackgroundResource(R.mipmap.profile_edit_2_remove);
                                pics[finalI].setOnClickListener(null);
                                deletions[finalI].setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        askForDeletion(pics[finalI], finalI);
                                    }
                                });
                                containers[finalI].setOnDragListener(new DragListener(getResources(), ProfileEditFragment.this, finalI));
                                pics[finalI].setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        ClipData data = ClipData.newPlainText("", "");
                                        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                                        // The dragged view itself is the drag's local state, and
                                        // it is hidden while the drag runs.
                                        v.startDrag(data, shadowBuilder, v, 0);
                                        v.setVisibility(View.INVISIBLE);
                                        return false;
                                    }
                                });

                            } else {

                                deletions[finalI].setVisibility(View.GONE);
                                pics[finalI].setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mListener.selectImage(finalI);
                                    }
                                });
                                containers[finalI].setOnDragListener(new DragListener(getResources(), ProfileEditFragment.this, finalI));
                                pics[finalI].setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        ClipData data = ClipData.newPlainText("", "");
                                        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                                        v.startDrag(data, shadowBuilder, v, 0);
                                        v.setVisibility(View.INVISIBLE);
                                        return false;
                                    }
                                });

                            }
                        }
                    }

                    @Override
                    public void onError() {

                        try {
                            // A removed fragment has no fragment manager any more.
                            if (getFragmentManager() != null)
                                getFragmentManager().executePendingTransactions();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }

                        // A failed load only hides that slot's spinner; the picture view and its
                        // listeners are left unchanged.
                        if (isAdded() && !isDetached() && !isHidden()) {
                            loading[finalI].setVisibility(View.GONE);
                        }
                    }
                });

            } else {

                // An empty slot shows the add-picture bitmap sampled to 100 by 100 dp, drops its
                // delete icon and opens image selection on click.
                loading[i].setVisibility(View.GONE);
                ImageUtility.setBackground(getResources(), deletions[i], null);
                pics[i].animate().alpha(0f);
                pics[i].setVisibility(View.GONE);
                pics[i].setImageBitmap(ImageUtility.sampleMyBitmapFromResource(
                        getResources(),
                        R.mipmap.add_picture,
                        ImageUtility.dpToPx(getActivity(), 100),
                        ImageUtility.dpToPx(getActivity(), 100)));
                pics[i].animate().alpha(1f);
                pics[i].setVisibility(View.VISIBLE);
                // A slot emptied since the last call keeps no delete, drag or drop listener.
                deletions[i].setOnClickListener(null);
                containers[i].setOnDragListener(null);
                pics[i].setOnLongClickListener(null);
                final int finalI1 = i;
                pics[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.selectImage(finalI1);
                    }
                });

            }
            // The key is deleted for every slot, loaded or empty, so a second call sees all six
            // slots as empty unless the host stores the URLs again in between.
            mListener.fakeDbRemoveKey(i + "");
        }
    }

    private void setGallery(View view) {
        picture0 = (ImageView) view.findViewById(R.id.picture0);
        picture1 = (ImageView) view.findViewById(R.id.picture1);
        picture2 = (ImageView) view.findViewById(R.id.picture2);
        picture3 = (ImageView) view.findViewById(R.id.picture3);
        picture4 = (ImageView) view.findViewById(R.id.picture4);
        picture5 = (ImageView) view.findViewById(R.id.picture5);
        pictureLoading0 = (ProgressWheel) view.findViewById(R.id.pictureLoading0);
        pictureLoading1 = (ProgressWheel) view.findViewById(R.id.pictureLoading1);
        pictureLoading2 = (ProgressWheel) view.findViewById(R.id.pictureLoading2);
        pictureLoading3 = (ProgressWheel) view.findViewById(R.id.pictureLoading3);
        pictureLoading4 = (ProgressWheel) view.findViewById(R.id.pictureLoading4);
        pictureLoading5 = (ProgressWheel) view.findViewById(R.id.pictureLoading5);
        actionPic0 = (ImageView) view.findViewById(R.id.actionPic0);
        actionPic1 = (ImageView) view.findViewById(R.id.actionPic1);
        actionPic2 = (ImageView) view.findViewById(R.id.actionPic2);
        actionPic3 = (ImageView) view.findViewById(R.id.actionPic3);
        actionPic4 = (ImageView) view.findViewById(R.id.actionPic4);
        actionPic5 = (ImageView) view.findViewById(R.id.actionPic5);
        dropContainer0 = (LinearLayout) view.findViewById(R.id.dropContainer0);
        dropContainer1 = (LinearLayout) view.findViewById(R.id.dropContainer1);
        dropContainer2 = (LinearLayout) view.findViewById(R.id.dropContainer2);
        dropContainer3 = (LinearLayout) view.findViewById(R.id.dropContainer3);
        dropContainer4 = (LinearLayout) view.findViewById(R.id.dropContainer4);
        dropContainer5 = (LinearLayout) view.findViewById(R.id.dropContainer5);
    }

    /**
     * Shows a yes/no dialog; only the yes button asks the host to delete the picture at position,
     * and both buttons dismiss it.
     */
    private void askForDeletion(ImageView imageView, final int position) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getResources().getString(R.string.delete_pic));
        alertDialog.setMessage(getResources().getString(R.string.delete_pic_text));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.deletePicture(position);
                        dialog.dismiss();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getResources().getString(R.string.no_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Logs the two indices and passes them unchanged to the host.
     */
    public void swapImages(int imgPosition, int dropContainer) {
        Log.d("swapImages", imgPosition+" - "+dropContainer);
        mListener.swapImages(imgPosition, dropContainer);
    }

    /**
     * Shows the spinner of one slot; any position outside 0 to 5 is ignored.
     */
    public void loadingPicture(int position) {
        switch (position) {
            case 0:
                pictureLoading0.setVisibility(View.VISIBLE);
                break;
            case 1:
                pictureLoading1.setVisibility(View.VISIBLE);
                break;
            case 2:
                pictureLoading2.setVisibility(View.VISIBLE);
                break;
            case 3:
                pictureLoading3.setVisibility(View.VISIBLE);
                break;
            case 4:
                pictureLoading4.setVisibility(View.VISIBLE);
                break;
            case 5:
                pictureLoading5.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deletes the URL keys "0" to "5" so none stay in the store after the fragment is
        // destroyed, even those setGalleryData did not reach.
        for (int i = 0; i <= 5; i++) {
            mListener.fakeDbRemoveKey(i + "");
        }
        if (menu != null) {
            menu.findItem(R.id.action_done).setVisible(false);
        }
        Log.d("onDestroy", "Removed cached url in FakeDb");
    }


    /**
     * Must be implemented by the host activity; the string/int key methods back the picture URLs,
     * the about text and the favourite location id used above.
     */
    public interface OnFragmentInteractionListener {
        void updateProfile();

        void selectImage(int position);

        void getLocations();

        void deletePicture(int position);

        void fakeDbPutInt(String key, int value);

        String fakeDbGetString(String key);

        int fakeDbGetInt(String key);

        void saveEditedProfile(String about, String favouriteLocationId);

        void swapImages(int imgPosition, int dropContainer);

        void fakeDbRemoveKey(String key);
    }
}
