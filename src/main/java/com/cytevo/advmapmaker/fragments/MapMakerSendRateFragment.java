/*
 * Shows a bottom sheet where the user picks a star rating and sends it to a registered listener.
 * The starting rating comes from saved instance state if present, otherwise from the "ratingValue"
 * argument, and it is kept in ratingValue so recreation restores it. Pressing send packs the bar's
 * current rating under "Rate" into a Bundle, hands it to the listener if one was set, then
 * dismisses.
 */
package com.cytevo.advmapmaker.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import androidx.annotation.NonNull;

import com.cytevo.advmapmaker.R;
import com.cytevo.framework.listeners.OnFragmentDataExchange;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class MapMakerSendRateFragment extends BottomSheetDialogFragment {
    private OnFragmentDataExchange listener;

    private RatingBar rating;
    private View send;
    private float ratingValue = 0f;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialog);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.adv_map_maker_fragment_send_rate, container, false);

        // Saved state wins over arguments, so a rating the user changed survives recreation
        // instead of resetting to the caller's value; with neither source present it stays 0.
        if (savedInstanceState != null) {
            ratingValue = savedInstanceState.getFloat("ratingValue");
        } else if (getArguments() != null) {
            ratingValue = getArguments().getFloat("ratingValue");
        }

        view.findViewById(R.id.adv_map_maker_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        send = view.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns without sending if the rating bar has not been bound yet.
                if (rating == null) {
                    return;
                }
                Bundle data = new Bundle();
                data.putFloat("Rate", rating.getRating());
                // The sheet still dismisses when no listener is registered, and the rating is then
                // discarded.
                if (listener != null) {
                    listener.onFragmentData(data);
                }
                dismiss();
            }
        });

        rating = view.findViewById(R.id.adv_map_maker_rating);
        rating.setRating(ratingValue);
        // The listener is attached after the initial setRating, so the restored value does not
        // pass through it. Only later changes update ratingValue and the send button, which is
        // disabled whenever the rating is 0.
        rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                ratingValue = rating;
                send.setEnabled(rating != 0);
            }
        });

        return view;
    }

    public void setOnFragmentDataExchange(final OnFragmentDataExchange listener) {
        this.listener = listener;
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        // Written under the same key that onCreateView checks first.
        outState.putFloat("ratingValue", ratingValue);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDismiss(@NonNull final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(@NonNull final DialogInterface dialog) {
    }
}
