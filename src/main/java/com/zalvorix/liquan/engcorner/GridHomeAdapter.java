/*
 * Supplies grid cells that each show one book-type string. The cell at the selected index gets a
 * light-green background and every other cell a dark background. A view-holder tag lets recycled
 * cells skip findViewById.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class GridHomeAdapter extends BaseAdapter{
    private LayoutInflater inflater;
    private Context mContext;

    private ArrayList<String> marr_BookTypes;
    /**
     * Index of the highlighted cell, starting at 0. setSelType does not notify the grid, so the
     * new highlight appears on the next getView pass.
     */
    private int mi_SelTypeIdx;

    public GridHomeAdapter(Context context, ArrayList<String> bookTypes) {
        this.mContext = context;
        try {
            this.inflater = LayoutInflater.from(mContext);
            this.marr_BookTypes = bookTypes;
            mi_SelTypeIdx =0;
        }catch (Exception e ){
            e.printStackTrace();
        }
    }
    public void setSelType(int s_index){
        mi_SelTypeIdx =s_index;
    }

    @Override
    public int getCount() {
        if(marr_BookTypes != null)
            return marr_BookTypes.size();
        return 0;
    }

    /**
     * Returns the position itself, not the type string.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    class MyGridHolderViewer{
        TextView tv_type;
        public  MyGridHolderViewer(View v){
            tv_type = (TextView)v.findViewById(R.id.tv_type);
        }
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View mView = convertView;
        MyGridHolderViewer myholder;
        // Only a newly inflated view gets a holder, and recycled views reuse the holder stored in
        // their tag.
        if (mView == null) {
            mView = inflater.inflate(R.layout.item_booktype, null);
            myholder = new MyGridHolderViewer(mView);
            mView.setTag(myholder);
        }
        else {
            myholder = (MyGridHolderViewer) mView.getTag();
        }

        if (mContext != null && myholder.tv_type != null) {
            String stype = marr_BookTypes.get(position);
            myholder.tv_type.setText(stype);
            // Both branches set a color, because a recycled view may still carry the highlight
            // from the cell it showed before.
            if(mi_SelTypeIdx == position)
                myholder.tv_type.setBackgroundColor(mContext.getResources().getColor(R.color.colorGreenLight));
             else
                myholder.tv_type.setBackgroundColor(mContext.getResources().getColor(R.color.colorDarkLight));
        }
        return mView;
    }
}
