/*
 * Binds a list of string maps, one per book, to list rows and reuses recycled row views through a
 * holder kept as the view's tag. Each getView call copies the row's map values into the holder's
 * public fields, so a view's tag describes the book last bound to it. It then fills the texts and
 * the added marker, and loads the cover through Glide, except for the add-book entry, which shows
 * a fixed drawable.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 单词书列表的行：封面、书名、单词数、来源或进度，已加入书架的书显示“已添加”。
 * 行视图的 tag 是 BookHolder，点击时调用者从中读取这本书的信息。
 */
public class BookTableAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    /**
     * The caller's list itself, read by index on each bind; a null list gives zero rows, and
     * getView then binds nothing.
     */
    private ArrayList<HashMap<String, String>> arrDataList;

    public BookTableAdapter(Context context, ArrayList<HashMap<String, String>> list) {
        this.mContext = context;
        this.arrDataList = list;
        this.inflater = LayoutInflater.from(this.mContext);
    }

    public class BookHolder {
        ImageView iv_bookface;
        TextView tv_bookname;
        TextView tv_wordnum;
        TextView tv_bookfrom;
        TextView tv_haveadd;

        /**
         * Overwritten on every bind, so a click handler reading these gets the book this row view
         * currently shows.
         */
        public String mstr_bookname;
        public String mstr_bookid = "";
        public String mstr_bookface;
        public String mstr_bookfrom;
        public String mstr_wordnum;
        public String mstr_booktype;

        public BookHolder(View base) {
            this.iv_bookface = (ImageView) base.findViewById(R.id.iv_book_face);
            this.tv_bookname = (TextView) base.findViewById(R.id.tv_book_name);
            this.tv_wordnum = (TextView) base.findViewById(R.id.tv_book_wordnum);
            this.tv_bookfrom = (TextView) base.findViewById(R.id.tv_book_from);
            this.tv_haveadd = (TextView) base.findViewById(R.id.tv_book_haveadd);
        }
    }

    @Override
    public int getCount() {
        if (arrDataList != null) {
            return arrDataList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the row map; row data is read from the view's
        // BookHolder tag.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_booktable, parent, false);
            holder = new BookHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BookHolder) convertView.getTag();
        }
        // An out-of-range position or a missing list returns the view unbound, and a recycled
        // holder keeps what it last showed.
        if (mContext == null || arrDataList == null || position < 0 || position >= arrDataList.size()) {
            return convertView;
        }
        HashMap<String, String> map = arrDataList.get(position);
        holder.mstr_bookname = map.get("bookname");
        // A missing bookid becomes the empty string, so readers of the holder need no null check.
        holder.mstr_bookid = map.get("bookid") != null ? map.get("bookid") : "";
        holder.mstr_bookface = map.get("bookface");
        holder.mstr_bookfrom = map.get("bookfrom");
        holder.mstr_wordnum = map.get("wordnum");
        holder.mstr_booktype = map.get("booktype");

        holder.tv_bookname.setText(holder.mstr_bookname);
        holder.tv_wordnum.setText("单词数：" + holder.mstr_wordnum);
        holder.tv_bookfrom.setText(holder.mstr_bookfrom);
        // The marker shows only when showtype is exactly HAVEADD; any other value, or none, hides
        // it without reserving space.
        holder.tv_haveadd.setVisibility("HAVEADD".equals(map.get("showtype")) ? View.VISIBLE : View.GONE);

        if ("ADDBOOK".equals(holder.mstr_booktype)) {
            // Cancelling any pending Glide load on this recycled view keeps a late cover from an
            // earlier row from replacing the add-book icon.
            Glide.clear(holder.iv_bookface);
            holder.iv_bookface.setImageResource(R.drawable.mc_add_book);
        } else {
            Glide.with(mContext)
                    .load(holder.mstr_bookface)
                    .asBitmap()
                    .fitCenter()
                    .placeholder(R.drawable.load_book)
                    .error(R.drawable.load_book)
                    .into(holder.iv_bookface);
        }
        return convertView;
    }
}
