/*
 * Adapter that shows each word of a list as a row with its name and an HTML-formatted description.
 * It reads the map keys "wordname" and "worddesc" from each entry of a list it shares with its
 * caller, so changes to that list show after notifyDataSetChanged.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SysWordTableAdapter extends BaseAdapter
{

    private ArrayList<HashMap<String, String>> arrDataList;
    private Context mContext;
    private LayoutInflater inflater;

    public SysWordTableAdapter(Context context, ArrayList<HashMap<String, String>> arrData)
    {
        this.mContext = context;
        arrDataList = arrData;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount()
    {
        if (arrDataList != null)
            return arrDataList.size();
        else
            return 0;
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the position itself, not the row's map.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SysWordHolder holder;
        // A new row view is inflated only when there is none to reuse; a reused view already
        // carries its holder as its tag.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.item_sysword, null);
            holder = new SysWordHolder(convertView);
            convertView.setTag(holder);
        } else
        {
            holder = (SysWordHolder) convertView.getTag();
        }
        // For a bad position or missing data the row view is returned without being filled.
        if (mContext == null || arrDataList == null || position < 0 || position >= arrDataList.size())
        {
            return convertView;
        } else
        {
            HashMap<String, String> dataitem = arrDataList.get(position);
            try
            {
                String strWordName = dataitem.get("wordname");
                holder.mstr_title = strWordName;
                holder.tv_title.setText(strWordName);
                String strWordDesc = dataitem.get("worddesc");
                holder.mstr_desc = strWordDesc;
                // The description is rendered as HTML, and a missing description shows as empty
                // text.
                holder.tv_desc.setText(Html.fromHtml(strWordDesc == null ? "" : strWordDesc));
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return convertView;
    }

    /**
     * Holds a row's two text views, found once, plus the raw strings last shown in them.
     */
    class SysWordHolder
    {
        TextView tv_title;
        TextView tv_desc;
        String mstr_title;
        String mstr_desc;

        public SysWordHolder(View view)
        {
            tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_desc = (TextView) view.findViewById(R.id.tv_desc);
        }
    }
}
