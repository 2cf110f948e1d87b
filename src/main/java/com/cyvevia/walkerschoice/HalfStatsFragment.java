/*
 * Shows only mana and life on the choice screen, in its own layout. onViewCreated looks up the two
 * value views after inflation, and setValues writes numbers into them. Because the fields are set
 * only in onViewCreated, setValues must not run before the view exists.
 */
package com.cyvevia.walkerschoice;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The stats panel of the choice screen: only mana and life. Its host implements the
 * OnFragmentInteractionListener that it inherits from FullStatsFragment.
 */
public class HalfStatsFragment extends FullStatsFragment {

    private TextView txtMana;
    private TextView txtLife;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_half_stats, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Runs the inherited setup on the new view before the two fields are bound.
        super.onViewCreated(view, savedInstanceState);
        txtMana = (TextView) view.findViewById(R.id.txtManaValue);
        txtLife = (TextView) view.findViewById(R.id.txtLifeValue);
    }

    /**
     * Writes each number as plain decimal text, so 14 and 12 show as "14" and "12"; both fields
     * are null until onViewCreated has run.
     */
    public void setValues(int mana, int life) {
        txtMana.setText(Integer.toString(mana));
        txtLife.setText(Integer.toString(life));
    }
}
