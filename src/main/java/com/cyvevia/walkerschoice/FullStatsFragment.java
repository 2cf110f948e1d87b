package com.cyvevia.walkerschoice;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FullStatsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FullStatsFragment extends Fragment {
    /**
     * Argument keys for the stat values; newInstance and onViewCreated must use the same keys.
     */
    private static final String ARG_MANA = "mana";
    private static final String ARG_LIFE = "life";
    private static final String ARG_MORALE = "morale";
    private static final String ARG_GOLD = "gold";

    private TextView txtMorale;
    private TextView txtLife;
    private TextView txtMana;
    private TextView txtGold;

    private OnFragmentInteractionListener mListener;

    /**
     * The framework recreates fragments through this constructor, so the values travel in the
     * arguments bundle instead of constructor parameters.
     */
    public FullStatsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param mana initial mana value.
     * @param life initial life value.
     * @param morale initial morale value.
     * @param gold initial gold value.
     * @return A new instance of fragment FullStatsFragment.
     */
    public static FullStatsFragment newInstance(int mana, int life, int morale, int gold) {
        // Values put in the arguments survive recreation of the fragment, unlike plain fields.
        FullStatsFragment fragment = new FullStatsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MANA, mana);
        args.putInt(ARG_LIFE, life);
        args.putInt(ARG_MORALE, morale);
        args.putInt(ARG_GOLD, gold);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
         return inflater.inflate(R.layout.fragment_full_stats, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The view fields are only set here, so setValues must not be called before the view
        // exists.
        txtMana = (TextView) getView().findViewById(R.id.txtManaValue);
        txtLife = (TextView) getView().findViewById(R.id.txtLifeValue);
        txtMorale = (TextView) getView().findViewById(R.id.txtMoraleValue);
        txtGold = (TextView) getView().findViewById(R.id.txtGoldValue);

        // Without arguments, the text views keep whatever the layout defines.
        if (getArguments() != null) {
            txtMana.setText(Integer.toString(getArguments().getInt(ARG_MANA)));
            txtLife.setText(Integer.toString(getArguments().getInt(ARG_LIFE)));
            txtMorale.setText(Integer.toString(getArguments().getInt(ARG_MORALE)));
            txtGold.setText(Integer.toString(getArguments().getInt(ARG_GOLD)));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host has to implement the listener; attaching to any other context fails at once.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so a detached fragment does not keep the activity.
        mListener = null;
    }

    /**
     * Updates the shown stats in place without replacing the fragment's arguments, so recreation
     * shows the original values.
     */
    public void setValues(int mana, int life, int morale, int gold){
        txtMana.setText(Integer.toString(mana));
        txtLife.setText(Integer.toString(life));
        txtMorale.setText(Integer.toString(morale));
        txtGold.setText(Integer.toString(gold));
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
