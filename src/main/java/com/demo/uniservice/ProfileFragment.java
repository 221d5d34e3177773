/*
 * Inflates the profile layout and fills its four text views from the static user fields in
 * Utilities; the fields are read once per view creation, so later changes show only after the view
 * is recreated.
 */
package com.demo.uniservice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class ProfileFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_fragment, container, false);

        // USER DATA
        ((TextView)view.findViewById(R.id.profile_name)).setText(Utilities.NOME);
        ((TextView)view.findViewById(R.id.profile_surname)).setText(Utilities.COGNOME);
        ((TextView)view.findViewById(R.id.profile_CF)).setText(Utilities.CODICE_FISCALE);
        ((TextView)view.findViewById(R.id.profile_CE)).setText(Utilities.CODICE_ENTE);

        return view;
    }
}
