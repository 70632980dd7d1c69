/*
 * Backs a list of receipts, showing each receipt's date, humanized amount and an image per row.
 * addEntries extends the constructor's list in place and triggers a redraw. Each row bind resets
 * the image to a fixed drawable. When a web API is set, it then loads a 128 by 128 thumbnail of
 * the first photo with Picasso.
 */
package com.quabelix.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabelix.android.R;
import com.quabelix.android.data.PhotoRecord;
import com.quabelix.android.data.Receipt;
import com.quabelix.android.services.ServerTalk;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MiscExpensesAdapter extends BaseAdapter {

    private List<Receipt> list;
    private ServerTalk.WebApi mApi;

    public MiscExpensesAdapter(List<Receipt> list, final ServerTalk.WebApi api) {
        mApi = api;
        this.list = list;
    }

    /**
     * Adds to the same list object passed to the constructor. notifyDataSetChanged makes the view
     * re-query getCount and rebind its rows.
     */
    public void addEntries(List<Receipt> list) {
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Receipt expenseItem = (Receipt) getItem(i);
        View v = view;
        // Inflates a new row only when none is offered for reuse; a recycled row has every field
        // below overwritten.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) viewGroup.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.misc_list_entry, null);
        }

        TextView expDescription = (TextView) v
                .findViewById(R.id.expense_row_description);
        TextView expDate = (TextView) v.findViewById(R.id.expense_row_date);
        TextView expPrice = (TextView) v.findViewById(R.id.expense_row_price);
        ImageView image = (ImageView) v.findViewById(R.id.expense_image);
        // A recycled row may still have a pending load for an earlier receipt, so cancelling it
        // stops that old photo from appearing here.
        Picasso.with(viewGroup.getContext()).cancelRequest(image);
        image.setImageResource(R.drawable.main_menu_misc_ex);

        if(mApi != null) {
            PhotoRecord[] photos = expenseItem.getPhotos();
            if(photos.length > 0)
            {
                String thumbUrl = mApi.buildPhotoUrl(photos[0], 128, 128);
                Picasso.with(viewGroup.getContext())
                        .load(thumbUrl)
                        .placeholder(R.color.ltgrayt)
                        .error(R.color.dark_gray)
                        .fit()
                        .into(image);
            }
        }

        expDate.setText(expenseItem.getDate());
        expPrice.setText(expenseItem.getAmount().getAmountHumanizedString());

        return v;
    }

    /**
     * Does not redraw, so only rows bound afterward use the new API.
     */
    public void setWebApi(ServerTalk.WebApi api) {
        mApi = api;
    }
}
