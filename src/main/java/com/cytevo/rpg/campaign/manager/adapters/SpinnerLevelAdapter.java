/*
 * Spinner adapter over dungeon levels that shows each level's name, in white text on the closed
 * spinner and in black text in the drop-down list. Both paths inflate the same text layout and
 * reuse views through a ViewHolder stored in the view's tag, so the text color is applied again on
 * every bind.
 */
package com.cytevo.rpg.campaign.manager.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cytevo.advmapmaker.items.MapMakerDungeonLevel;
import com.cytevo.rpg.campaign.manager.R;

import java.util.ArrayList;
import java.util.List;

public class SpinnerLevelAdapter extends ArrayAdapter<MapMakerDungeonLevel> {

    private Context mContext;
    private ArrayList<MapMakerDungeonLevel> list;
    private LayoutInflater layoutInflator;

    public SpinnerLevelAdapter(Context context, final int textViewResourceId,
                               final List<MapMakerDungeonLevel> list) {
        super(context, textViewResourceId, list);
        mContext = context;
        // The caller must pass an ArrayList, since any other List implementation makes this cast
        // throw ClassCastException.
        this.list = (ArrayList<MapMakerDungeonLevel>) list;
        layoutInflator = LayoutInflater.from(mContext);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomViewClosed(position, convertView, parent);
    }

    /**
     * Builds a drop-down row: black text, with the level itself also kept on the holder.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        final ViewHolder mViewHolder;
        View mView = convertView;

        if (mView == null) {
            mView = layoutInflator.inflate(R.layout.simple_fontable_view, null);
            mViewHolder = new ViewHolder();
            mViewHolder.mTextView =
                    (TextView) mView.findViewById(R.id.text);
            mView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) mView.getTag();
        }


        // Positions index the same list handed to super, so they stay within getCount.
        mViewHolder.mTextView.setText(list.get(position).name);
        mViewHolder.mTextView.setTextColor(Color.BLACK);
        mViewHolder.item = (list.get(position));

        return mView;
    }

    /**
     * Builds the closed spinner's face for the selected level, in white text.
     */
    public View getCustomViewClosed(final int position, final View convertView, ViewGroup parent) {

        final ViewHolder mViewHolder;
        View mView = convertView;

        if (mView == null) {
            mView = layoutInflator.inflate(R.layout.simple_fontable_view, null);
            mViewHolder = new ViewHolder();
            mViewHolder.mTextView =
                    (TextView) mView.findViewById(R.id.text);
            mView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) mView.getTag();
        }


        mViewHolder.mTextView.setText(list.get(position).name);
        // Set on every call rather than only at inflation, because a reused convertView keeps
        // whatever color it was last given.
        mViewHolder.mTextView.setTextColor(Color.WHITE);

        return mView;
    }

    private class ViewHolder {
        private TextView mTextView;
        private MapMakerDungeonLevel item;
    }
}
